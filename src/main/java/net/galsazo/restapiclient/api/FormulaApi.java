package net.galsazo.restapiclient.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.restapiclient.model.BaseRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class FormulaApi {
    private static final Logger log = LoggerFactory.getLogger(FormulaApi.class);

    /**
     * Calls executeFormula method on specified pfx instance. Allows to execute any formula with appropriate script logic.
     * @return List of maps with key-values.
     * @throws PfxClientException
     */
    public static List<Map<String, Object>> executeFormula(PfxClient client, String formulaName, Map<String, Object> data) throws PfxClientException {
        // The given data map forms the request body as it is. The response must be non-null, since
        // its "data" list is read directly.
        BaseRequest request = new BaseRequest(data);
        BaseMap response = client.post("formulamanager.executeformula/" + formulaName, request);
        return response.getListValue("data");
    }

    /**
     * Calls debug method on specified pfx instance. Allows to debug custom pricing api functions.
     * @param methodName name of the api function to debug
     * @param item optional item, sent only when not empty
     * @return the "data" value of the response
     * @throws PfxClientException
     */
    public static Object debugApiFunction(PfxClient client, String methodName, List<Object> parameters, String item, String targetDate) throws PfxClientException {
        Map<String, Object> formulaDebug = new HashMap<>();
        formulaDebug.put("parameters", parameters);
        // targetDate is sent even when null, while item is left out when null or empty.
        formulaDebug.put("targetDate", targetDate);
        if (!StringUtils.isEmpty(item)) {
            formulaDebug.put("item", item);
        }
        BaseRequest request = new BaseRequest(formulaDebug);
        BaseMap response = client.post("formulamanager.debug/" + methodName, request);
        return response.getObjectValue("data");
    }

    /**
     * Deletes through the formula manager endpoint rather than GeneralApi.delete, and returns the
     * single object taken from the response.
     */
    public static BaseMap delete(PfxClient client, String typedId) throws PfxClientException {
        BaseMap responseMap = client.post("formulamanager.delete/" + typedId, null);
        return GeneralApi.getResponseObjectSingle(responseMap);
    }
}
