/*
 * Deletes the object with the given typed id by putting the id in the delete endpoint path with no
 * request body. The raw response then goes to GeneralApi.getResponseObjectSingle, which produces
 * the returned map.
 */
package net.galsazo.restapiclient.api;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.model.BaseMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowBuilderApi {

    private static final Logger log = LoggerFactory.getLogger(WorkflowBuilderApi.class);

    public static BaseMap delete(PfxClient client, String typedId) throws PfxClientException {
        BaseMap responseMap = client.post("workflowbuildermanager.delete/" + typedId, null);
        return GeneralApi.getResponseObjectSingle(responseMap);
    }
}
