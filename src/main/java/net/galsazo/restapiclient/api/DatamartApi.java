/*
 * Static helpers for datamart endpoints: row fetches (parsed or as a raw string),
 * field-collection, rollup and dataload listings, column-value queries, multipart file import,
 * batched data loading and row deletion. Most methods post a body with client.post and return the
 * response's "data" list, or null when the response itself is null. The two raw-string calls build
 * their own call or request and use postReturningString. loaddata reuses one request body,
 * replacing its "data" entry with each batch before posting it.
 */
package net.galsazo.restapiclient.api;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.criteria.Criterion;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.restapiclient.model.BaseRequest;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class DatamartApi {

    /**
     * Maximum number of rows loaddata sends per post. For example, 250,001 rows go out as chunks 1
     * and 2 with 100,000 rows each and chunk 3 with 50,001.
     */
    public static final int BATCH_SIZE = 100_000;

    private static final Logger log = LoggerFactory.getLogger(DatamartApi.class);

    /**
     * Get data from DM or Guide Items. Data might be limited by sortBy and criteria or specified by startRow and endRow.
     *
     * @param typeId The id of the Guide in the format "X109" or the name of the datamart
     * @param startRow The first row we should retrieve.
     * @param endRow The last row we should retrieve.
     * @param sortBy optional Sort order of result
     * @return Result data
     */
    public static List<BaseMap> fetchDatamart(PfxClient client, String typeId, int startRow, int endRow,
            List sortBy, List resultFields, Criterion criterion) throws PfxClientException {
        // The criterion becomes the base of the request, and the paging, sort and field keys are
        // added to it; null sortBy or resultFields are put in as null.
        BaseRequest request = new BaseRequest(criterion);
        request.put("startRow", startRow);
        request.put("endRow", endRow);
        request.put("sortBy", sortBy);
        request.put("resultFields", resultFields);
        BaseMap responseMap = client.post("datamart.fetch/"+typeId, request);
        return responseMap == null ? null : responseMap.getListValue("data");
    }

    /**
     * With an output value the path gains "?output=<output>&stream" and the raw response text is
     * returned. With null output the plain fetch path is posted, still as a string.
     */
    public static String fetchDatamart(PfxClient client, String typeId, int startRow, int endRow,
            List sortBy, List resultFields, Criterion criterion, String output) throws PfxClientException {
        BaseRequest request = new BaseRequest(criterion);
        request.put("startRow", startRow);
        request.put("endRow", endRow);
        request.put("sortBy", sortBy);
        request.put("resultFields", resultFields);
        String url = "datamart.fetch/" + typeId;
        if (output != null) {
            url = url + "?output=" + output + "&stream";
        }
        return client.postReturningString(client.newCall(url, request), null);
    }

    /**
     * Posts with no body; the type code selects the collection in the path.
     */
    public static List<BaseMap> getFcs(PfxClient client, String typeCode) throws PfxClientException {
        BaseMap responseMap = client.post("datamart.getfcs/" + typeCode, null);
        return responseMap == null ? null : responseMap.getListValue("data");
    }

    /**
     * The file is read through UploadApi.readFile and sent as one form part named by `name`, with
     * the file's base name as its filename. The response is returned as the raw string.
     */
    public static String importFile(PfxClient client, String slotId, String typedId, String name, MediaType mediaType, Path path) throws PfxClientException, IOException {
        RequestBody part = RequestBody.create(mediaType, UploadApi.readFile(path));
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(name, path.getFileName().toString(), part)
                .build();
        Request request = client.newRequest("datamart.importfile/" + slotId + "/" + typedId)
                .post(body)
                .build();
        return client.postReturningString(client.newCall(request), null);
    }

    public static List<BaseMap> getRollups(PfxClient client) throws PfxClientException {
        BaseMap responseMap = client.post("datamart.getrollups/", null);
        return responseMap == null ? null : responseMap.getListValue("data");
    }

    /**
     * Builds a query that projects the single field onto itself, sorts by it and filters with the
     * criterion against the source "typeCode.datamartName". The same sortBy list is also placed at
     * the top level.
     */
    public static List<BaseMap> datamartColumnValueFetch(PfxClient client, String typeCode, String datamartName, 
                String fieldName, List<String> valueFields, Criterion criterion, long startRow, long endRow) throws PfxClientException {
        List sortBy = new ArrayList();
        sortBy.add(fieldName);

        BaseMap  projections = new BaseMap();
        projections.put(fieldName, fieldName);

        BaseMap query = new BaseMap();
        query.put("source", typeCode + "." + datamartName);
        query.put("projections", projections);
        query.put("sortBy", sortBy);
        query.put("filter", criterion);

        BaseMap data = new BaseMap();
        data.put("query", query);

        BaseRequest  request = new BaseRequest(data);
        request.put("sortBy", sortBy);
        request.put("valueFields", valueFields);
        // endRow is sent unchanged as "limit", not as an end index. For example, startRow 200 and
        // endRow 300 send start=200 and limit=300.
        request.put("start", startRow);
        request.put("limit", endRow);

        BaseMap responseMap =  client.post("datamart.query", request);
        return responseMap == null ? null : responseMap.getListValue("data");
    }    

    public static List<BaseMap> fetchDataloads(PfxClient client) throws PfxClientException {
        BaseMap responseMap = client.post("datamart.getdataloads/", null);
        return responseMap == null ? null : responseMap.getListValue("data");
    }

    /**
     * The header and the direct2ds option are set once and repeated in every chunk. An empty rows
     * list posts nothing.
     */
    public static void loaddata(PfxClient client, final String datasource, final List<List<Object>> rows, 
                                final List<String> header, final boolean direct2ds) throws PfxClientException {
        BaseMap data = new BaseMap();
        BaseMap options = new BaseMap();
        options.put("direct2ds", direct2ds);

        data.put("options", options);
        data.put("header", header);
        // The loop below puts each batch into data, the map wrapped here, and posts this same
        // request object, so every post carries the current batch under "data".
        final BaseMap request = new BaseRequest(data);
        List<List<Object>> batch = new ArrayList<>();
        int chunk = 1;
        int i = 0;
        for (List<Object> row : rows) {
            batch.add(row);
            i++;
            // send a chunk when the batch is full or the last row has been added
            if (batch.size() == BATCH_SIZE || rows.size() == i) {
                data.put("data", batch);
                client.post("datamart.loaddata/"+datasource + "/"+chunk, request);
                // Easier to id the chunks for monitoring and fault identification
                chunk++;
                // The count is logged before clear(), so it reflects the rows just posted. The
                // batch list is then emptied and reused for the next chunk.
                log.info(String.format("%s: %d records were loaded", client.getPartition(), batch.size()));
                batch.clear();
            }
        }
    }

    /**
    * @param client PfxClient instance
    * @param typeCode optional. Code of Datamart   
    * @param value Object to be deleted 
    * 
    * @throws net.galsazo.restapiclient.PfxClientException
    * @return the single response object
    */
    public static BaseMap deleteDMDS(PfxClient client, String typeCode, Map<String, Object> value) throws PfxClientException {
        // A plain BaseMap is used here instead of a BaseRequest. The body pairs the value under
        // "data" with operationType "remove", and the single response object is pulled out through
        // GeneralApi.getResponseObjectSingle.
        BaseMap request =  new BaseMap();
        request.put("data", value);
        request.put("operationType", "remove");
        
        BaseMap responseMap = client.post("datamart.deletefc/" + typeCode, request);
        return GeneralApi.getResponseObjectSingle(responseMap);
    }  
}
