/*
 * Wraps one OkHttp call that the client prepares from an API path and a request body, built in the
 * constructor so its URL is known before anything is sent. Callers can post it for the response
 * map, read only its "data" entry, or stream a file to a download handler, and can also inspect or
 * cancel the call.
 */
package net.galsazo.restapiclient.calls;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.client.FileDownloadHandler;
import net.galsazo.restapiclient.model.BaseMap;

import okhttp3.Call;
import okhttp3.HttpUrl;

public class CallWrapper
{
    protected PfxClient client;
    protected Call call;

    public CallWrapper(PfxClient client, String apiPath, Object request)
    {
        this.client = client;
        call = client.newCall(apiPath, request);
    }

    public BaseMap post() throws PfxClientException {
        return client.post(call, null);
    }

    public <T> T execute() throws PfxClientException
    {
        // The "data" value is cast without a check, so the caller's target type must match what
        // the response holds.
        return (T) post().getListValue("data");
    }

    public void execute(FileDownloadHandler downloadHandler) throws PfxClientException
    {
        client.post(call, downloadHandler);
    }

    public void cancel() {call.cancel();}

    public boolean isExecuted()
    {
        return call.isExecuted();
    }

    public boolean isCanceled()
    {
        return call.isCanceled();
    }

    public HttpUrl getUrl()
    {
        return call.request().url();
    }
}
