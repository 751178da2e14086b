package net.galsazo.restapiclient.api;

import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.model.BaseMap;

public class PreferenceApi {

    /**
     * Runs delete service for the provided preference type and object.
     *
     * @param client PfxClient instance
     * @param type String representing the type of the preference
     * @param value BaseMap containing at least one field like "uniqueName"
     * @return AppServer response containing the deleted object.
     * @throws PfxClientException This Exception is thrown, if the called API service fails or returns wrong data.
     */
    public static BaseMap deletePreference(PfxClient client, String type, Map<String, Object> value) throws PfxClientException {
        // Posts to "prefmanager.delete/" plus the type. GeneralApi.delete wraps the value as a
        // request with operationType "remove".
        return GeneralApi.delete(client, "prefmanager.delete/" + type, value);
    }
}
