/*
 * Cancels a job: cancelJob builds a request with null data, logs the id and posts to
 * admin.canceljst with the id appended, returning the client's response map.
 */
package net.galsazo.restapiclient.api;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.restapiclient.model.BaseRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminApi {
    private static final Logger log = LoggerFactory.getLogger(AdminApi.class);

    /**
     * Cancels an asynchronous Job
     */
    public static BaseMap cancelJob(PfxClient client, long id) throws PfxClientException {

        BaseRequest request = new BaseRequest(null);
        log.info("Cancelling Job {}", id);
        // For example, id 42 posts to "admin.canceljst/42".
        return client.post("admin.canceljst/" + id, request);
    }

}
