/*
 * Builds template download calls whose path is the command, the object id and a templateName
 * query, with no request body.
 */
package net.galsazo.restapiclient.calls;

import net.galsazo.restapiclient.PfxClient;

public abstract class CallWrapperTemplateDownload extends CallWrapper
{
    protected CallWrapperTemplateDownload(PfxClient client, String apiPath, Object request)
    {
        super(client, apiPath, request);
    }

    public CallWrapperTemplateDownload(PfxClient client, String urlCommand, String id, String templateName)
    {
        // E.g. "quotemanager.fetchpdf", "Q1" and "Default" give
        // "quotemanager.fetchpdf/Q1?templateName=Default".
        this(client, String.format("%s/%s?templateName=%s", urlCommand, id, templateName), null);
    }

    public CallWrapperTemplateDownload(PfxClient client, String urlCommand, long id, String templateName)
    {
        this(client, String.format("%s/%d?templateName=%s", urlCommand, id, templateName), null);
    }
}
