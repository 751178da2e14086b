/*
 * Runs a test execution of an email template. The template key, source, approvable typed id,
 * result and trace messages go into a "config" map, which is wrapped as {"config": ...} in a
 * BaseRequest and posted to "emailtemplatemanager.testexec". The response's "data" entry is
 * returned as a list.
 */
package net.galsazo.restapiclient.api;

import java.util.List;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.restapiclient.model.BaseRequest;

@SuppressWarnings("unchecked")
public class EmailTemplateApi {

    /**
     * Public so callers can use the same key names that testexec puts into the config map.
     */
    public static final String TEMPLATE_KEY = "templateKey";

    public static final String TRACE_MESSAGES = "traceMessages";

    public static List<BaseMap> testexec(PfxClient client, String templateKey, String source, String approvableTypedId, String result, List<Object> traceMessages) throws PfxClientException {
        BaseMap config = new BaseMap();
        config.put(TEMPLATE_KEY, templateKey);
        config.put("source", source);
        config.put("approvableTypedId", approvableTypedId);
        config.put("result", result);
        config.put(TRACE_MESSAGES, traceMessages);

        BaseMap data = new BaseMap();
        data.put("config", config);

        BaseRequest request = new BaseRequest(data);
        BaseMap responseMap = client.post("emailtemplatemanager.testexec", request);
        // The "data" entry is cast without conversion, and the response is read directly rather
        // than first being checked for null as DatamartApi does.
        return (List<BaseMap>) responseMap.get("data");
    }
}
