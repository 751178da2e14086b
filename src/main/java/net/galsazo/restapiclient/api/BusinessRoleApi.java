package net.galsazo.restapiclient.api;

import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.model.BaseMap;

public class BusinessRoleApi{ 

    /**
     * Deletes one specified Business Role instance
     *
     * @param value the record to delete
     * @return     a <code>{@link BaseMap}</code> object containing data from the http response
     * @throws PfxClientException if the request is invalid
     */
    public static BaseMap deleteBusinessRole(PfxClient client, Map<String, Object> value) throws PfxClientException {
        // Uses a named accountmanager endpoint, not "delete/" plus a type code; value is passed
        // through unchanged.
        return GeneralApi.delete(client, "accountmanager.deletebusinessrole", value);
    } 
}
