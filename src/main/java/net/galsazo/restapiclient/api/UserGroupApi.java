/*
 * Fetches user groups through GeneralApi by the "UG" type code, passing no criteria or sorting.
 */
package net.galsazo.restapiclient.api;

import java.util.List;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.model.BaseMap;

public class UserGroupApi {
    
    public static List<BaseMap> fetchUserGroups(PfxClient client) throws PfxClientException {
        return GeneralApi.fetch(client, "UG");
    }
}
