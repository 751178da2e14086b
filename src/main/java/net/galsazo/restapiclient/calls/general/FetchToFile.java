/*
 * Builds a download call for an object rendered through a template, taking the fetch path from the
 * manager and the output format.
 */
package net.galsazo.restapiclient.calls.general;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.calls.ApiManager;
import net.galsazo.restapiclient.calls.CallWrapperTemplateDownload;
import net.galsazo.restapiclient.calls.OutputType;

public class FetchToFile extends CallWrapperTemplateDownload
{
    public FetchToFile(PfxClient client, String apiManager, String objectId, String templateName, String fileExtension)
    {
        // "quoteManager" with "xlsx" becomes QUOTEMANAGER and XLS. An unknown manager name makes
        // valueOf throw.
        this(client, ApiManager.valueOf(apiManager.toUpperCase()), objectId, templateName, OutputType.fromFileExtension(fileExtension));
    }

    public FetchToFile(PfxClient client, ApiManager apiManager, String objectId, String templateName, OutputType outputType)
    {
        super(client, getApiPath(apiManager, outputType), objectId, templateName);
    }

    private static String getApiPath(ApiManager apiManager, OutputType outputType)
    {
        // E.g. QUOTEMANAGER and PDF give "quotemanager.fetchpdf".
        return String.format("%s.fetch%s", apiManager.name().toLowerCase(), outputType.name().toLowerCase());
    }
}
