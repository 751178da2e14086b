package net.galsazo.restapiclient.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.restapiclient.model.BaseRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationApi {
    private static final Logger log = LoggerFactory.getLogger(ConfigurationApi.class);

    /**
     * Known configuration setting names
     */
    public static final String SETTINGNAME_PRODUCT_EXTENSION = "productextension";
    public static final String SETTINGNAME_CUSTOMER_EXTENSION = "customerextension";

    public static final String FIELD_CONTENT = "content";
    public static final String NUMBER_OF_ATTRIBUTES = "numberOfAttributes";

    private ConfigurationApi() {
    }

    /**
     * Fetch one configuration setting as a String
     * @param settingName Setting name
     * @return Configuration setting string, or null if no setting is returned
     * @throws PfxClientException if the request is invalid or returns invalid JSON with error
     */
    public static String fetchSettingAsString(PfxClient client, String settingName) throws PfxClientException  {
        // /configurationmanager.get/ POST:
        BaseMap responseMap = client.post("configurationmanager.get/" + settingName, null);
        // A null response, or a missing or empty "data" list, counts as no setting. A warning
        // naming the partition is logged and null is returned, not an exception.
        List responseData = responseMap == null ? null : responseMap.getListValue("data");
        if (responseData == null || responseData.isEmpty()) {
            String msg = String.format("%s: Couldn't fetch setting '%s', no setting returned",
                    client.getPartition(), settingName);
            log.warn(msg);
            return null;
        }
        // Only the first element is used. A non-String element fails here with ClassCastException.
        return (String) responseData.get(0);
    }

    /**
     * Fetch one configuration setting as a Map
     * @param settingName Setting name
     * @return Configuration setting parsed to a Map
     * @throws PfxClientException if the request is invalid or returns invalid JSON with error
     */
    public static <T extends Map> T fetchSettingAsMap(PfxClient client, String settingName) throws PfxClientException  {
        // /configurationmanager.get/ POST:
        String settingValue = fetchSettingAsString(client, settingName);
        try {
            // A null setting gives null without parsing. The type argument is erased at runtime,
            // so Jackson, not T, picks the concrete map class.
            return settingValue == null ? null : PfxClient.DEFAULT_OBJECT_MAPPER.readValue(settingValue, new TypeReference<T>() {});
        } catch (IOException e) {
            throw new PfxClientException("Cannot parse setting " + settingName + " to Map");
        }
    }

    /**
     * Updates a setting by name, using content wrapped in a Map.
     * Simple usage example:
     * <pre>
     *     ConfigurationApi.setSetting(pfxClient, "setting_name", "setting_value");
     * </pre>
     * @param client PfxClient instance to use
     * @param settingName Setting name to set
     * @param settingValue content to save as a single string in setting
     * @return Saved setting represented in map
     */

    public static BaseMap setSetting(PfxClient client, String settingName, String settingValue) throws PfxClientException  {
        // /configurationmanager.set/ POST:
        BaseMap data = new BaseMap();
        // Wraps the value as {"content": value}; a null value is still sent.
        data.put(FIELD_CONTENT, settingValue);
        BaseRequest request = new BaseRequest(data);
        // The setting name is appended to the path as given.
        return client.post("configurationmanager.set/" + settingName, request);
    }

    /**
     * Updates a setting by name, using content wrapped in a Map.
     * If map cannot be converted to a JSON string, PfxClientException is thrown.
     * Simple usage example:
     * <pre>
     *     Map<String, String> settingValue = new HashMap<String, String>();
     *     settingValue.put("element1", "value1"); settingValue.put("element2", "value2");
     *     ConfigurationApi.setSetting(pfxClient, "setting_name", settingValue);
     * </pre>
     * @param client PfxClient instance to use
     * @param settingName setting name
     * @param settingValue Map with setting value
     */
    public static void setSetting(PfxClient client, String settingName, Map<String, String> settingValue) throws PfxClientException {
        try {
            // The map is stored as JSON text inside the string setting, e.g.
            // {"element1":"value1"}, which fetchSettingAsMap can read back.
            String stringValue = PfxClient.DEFAULT_OBJECT_MAPPER.writeValueAsString(settingValue);
            setSetting(client, settingName, stringValue);
        } catch (JsonProcessingException e) {
            throw new PfxClientException("Cannot parse setting " + settingName + " to Map");
        }
    }
}
