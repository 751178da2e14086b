package net.galsazo.restapiclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.calls.general.FetchToFile;
import net.galsazo.restapiclient.client.FileDownloadHandler;
import net.galsazo.restapiclient.criteria.And;
import net.galsazo.restapiclient.criteria.Criterion;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.restapiclient.model.BaseRequest;
import net.galsazo.restapiclient.model.BatchRequest;
import net.galsazo.restapiclient.model.MassEditItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements often used Galsazo REST API services which are not related to any specific Galsazo Manager (e.g. calculation manager, price list manager, etc.).
 */
public class GeneralApi {
    /**
     * Shared by the batched loaders in GeneralApi, KVApi and LookupTableApi, so changing it
     * changes how many rows each of their requests carries.
     */
    public static final int BATCH_SIZE=10000;

    private static final Logger log = LoggerFactory.getLogger(GeneralApi.class);

    /**
     * Fetch the records from Galsazo system using the "fetch" Galsazo REST API
     * service.
     *
     * @param client       PfxClient instance
     * @param typeCode     Code of the Galsazo elements to fetch (e.g. "P" for
     *                     products, "SKU" for SKUs, "CU" for customers, etc.)
     * @param criterion    Criterion
     * @param sortBy       Column names used for sorting
     * @param valueFields  Column names to be fetched
     * @param startRow     Index of first row to fetch
     * @param endRow       Index of last row to fetch
     * @return A List of BaseMaps containing the records.
     * @throws PfxClientException This exception is thrown, when the API Call fails.
     */
    @SuppressWarnings({"unchecked"})
    public static List<BaseMap> fetch(PfxClient client, String typeCode, Criterion criterion, List<String> sortBy, List<String> valueFields, Long startRow, Long endRow) throws PfxClientException {
        // Each optional argument that is null is left out of the request entirely rather than sent
        // as a null value, so any combination of them may be passed.
        BaseMap request = new BaseMap();

        if (criterion != null)
            request.put("data", criterion);
        if (sortBy != null)
            request.put("sortBy", sortBy);
        if (valueFields != null)
            request.put("valueFields", valueFields);
        if (startRow != null)
            request.put("startRow", startRow);
        if (endRow != null)
            request.put("endRow", endRow);

        log.info("Start fetching {}", typeCode);
        BaseMap responseMap = client.post("fetch/" + typeCode, request);
        // A null response gives null rows, which are returned as they are when valueFields is
        // null.
        List<BaseMap> rows = responseMap == null ? null : responseMap.getListValue("data");
        // When valueFields is given, the rows are treated as positional values and are turned into
        // maps keyed by those field names.
        if (valueFields != null)
            rows = convertValueFields(rows, valueFields);
        int size = rows == null ? 0 : rows.size();
        log.info("Done fetching {} with size {}, start {} and end {}", typeCode, size, responseMap == null ? null : responseMap.getLongValue("startRow"), responseMap == null ? null : responseMap.getLongValue("endRow"));
        return rows;
    }

    /**
     * Converts the records given as List of rows into a List of Maps.
     *
     * @param rows        List of rows, which will be converted.
     * @param valueFields The names of the fields, which will be converted.
     * @return A List of Maps.
     */
    private static List<BaseMap> convertValueFields(List rows, List<String> valueFields) {
        // With exactly one field, each row is taken as a bare value rather than a one-element
        // list. With two or more fields, each row must be a List in the same order as valueFields.
        // Example: fields [sku] and row "A1" give {sku=A1}.
        if (valueFields.size() == 1)
            return convertValueFieldsSingle(rows, valueFields);
        else
            return convertValueFieldsList(rows, valueFields);
    }

    /**
     * Converts the records, which have just only one single field.
     *
     * @param rows        List of single values, which will be converted.
     * @param valueFields The name of the field, which will be converted.
     * @return A List of BaseMaps.
     */
    private static List<BaseMap> convertValueFieldsSingle(List<Object> rows, List<String> valueFields) {
        List<BaseMap> newRows = new ArrayList<>(rows.size());
        for (Object row: rows) {
            BaseMap rowMap = new BaseMap();
            rowMap.put(valueFields.get(0), row);
            newRows.add(rowMap);
        }
        return newRows;
    }

    /**
     * Converts the Records, which contain multiple Fields.
     *
     * @param rows        List of rows, each given as a List of field values.
     * @param valueFields The names of the Fields.
     * @return A List of BaseMaps.
     */
    @SuppressWarnings("unchecked")
	private static List<BaseMap> convertValueFieldsList(List<List> rows, List<String> valueFields) {
        ArrayList<BaseMap> newRows = new ArrayList<>(rows.size());
        for (List fields: rows) {
            BaseMap rowMap = new BaseMap();
            // Names and values are paired by position, up to the shorter of the two. Example:
            // fields [sku, label, price] and row [A1, Box] give {sku=A1, label=Box}. Here price is
            // left out rather than set to null, and any values beyond the names are dropped.
            for (int i = 0; i < valueFields.size() && i < fields.size(); i++)
                rowMap.put(valueFields.get(i), fields.get(i));
            newRows.add(rowMap);
        }
        return newRows;
    }

    /**
     * @see #fetch(PfxClient, String, Criterion, List, List, Long, Long)
     */
    public static List<BaseMap> fetch(PfxClient client, String typeCode, Criterion criterion, List<String> sortBy) throws PfxClientException {
        return fetch(client, typeCode, criterion, sortBy, null, null, null);
    }

    /**
     * @see #fetch(PfxClient, String, Criterion, List, List, Long, Long)
     */
    public static List<BaseMap> fetch(PfxClient client, String typeCode, Criterion criterion) throws PfxClientException {
        return fetch(client, typeCode, criterion, null);
    }

    /**
     * @see #fetch(PfxClient, String, net.galsazo.restapiclient.criteria.Criterion)
     */
    public static List<BaseMap> fetch(PfxClient client, String typeCode) throws PfxClientException {
        return fetch(client, typeCode, null);
    }

    /**
     * Fetch only a single record.
     * If more than one or no records were fetched, the Exception's thrown.
     *
     * @param client    PfxClient instance
     * @param typeCode  Code of the Galsazo elements to fetch
     * @param criterion Criterion
     * @return BaseMap containing the values
     * @throws PfxClientException This Exception is thrown, if the called "fetch" API service fails or returns wrong data.
     */
    public static BaseMap fetchOne(PfxClient client, String typeCode, Criterion criterion) throws PfxClientException {
        // Exactly one record is accepted. A null or empty result and a result with more than one
        // record both throw, so callers never get null from here.
        List<BaseMap> records = fetch(client, typeCode, criterion);
        if (records != null && !records.isEmpty()) {
            if (records.size() > 1)
                throw new PfxClientException(String.format("Single %s record expected, but %d returned!", typeCode, records.size()));
            return records.get(0);
        }
        throw new PfxClientException(String.format("No %s record found!", typeCode));
    }

    /**
     * Get the returned object from the Response Map.
     *
     * @param responseMap BaseMap containing the answer of the called API service.
     * @return BaseMap containing the data.
     * @throws PfxClientException This Exception is thrown, if the response contains no data or data of an unknown type.
     */
    public static BaseMap getResponseObject(BaseMap responseMap) throws PfxClientException {
        // A null response and a data field that is missing, null or not a BaseMap all raise the
        // same exception.
        Object dataField = responseMap != null ? responseMap.get("data") : null;
        if (!(dataField instanceof BaseMap))
            throw new PfxClientException("No data or unknown data type returned!");
        return (BaseMap)dataField;
    }

    /**
     * Gets the returned object-array from the Response Map.
     *
     * @param responseMap BaseMap containing the answer of the called API service.
     * @return List containing the data.
     * @throws PfxClientException This Exception is thrown, if the response contains no data or data of an unknown type.
     */
    public static List getResponseArray(BaseMap responseMap) throws PfxClientException {
        // Same check as getResponseObject, except that data must be a List. An empty list passes
        // and is returned.
        Object dataField = responseMap == null ? null : responseMap.get("data");
        if (!(dataField instanceof List))
            throw new PfxClientException("No data or unknown data type returned!");
        return (List)dataField;
    }

    /**
     * Gets the single object of the returned object-array, or null if that object is not a BaseMap.
     * An empty array or an array with more than one record throws an exception.
     *
     * @param responseMap BaseMap containing the answer of the called API service.
     * @return BaseMap containing the data.
     * @exception PfxClientException This Exception is thrown, if the response contains no record or more than one record.
     */
    public static BaseMap getResponseObjectSingle(BaseMap responseMap) throws PfxClientException {
        // getResponseArray already throws unless data is a List, so only the size is checked here.
        List data = getResponseArray(responseMap);
        if (data != null)
            switch (data.size()) {
                case 0: throw new PfxClientException("No data returned!");
                case 1: {
                    Object val = data.get(0);
                    // A single element of another type yields null rather than an exception, so
                    // callers must handle null.
                    return val instanceof BaseMap ? (BaseMap)val : null;
                }
                default: throw new PfxClientException("More than one record returned!");
            }
        return null;
    }

    /**
     * Adds a single record using the "add" API service.
     *
     * @param client   PfxClient instance
     * @param typeCode Code of the Galsazo object type
     * @param value    Values of the new record
     * @return AppServer response containing the added object.
     * @throws PfxClientException This Exception is thrown, if the called API service fails or returns wrong data.
     */
    public static BaseMap add(PfxClient client, String typeCode, Map<String, Object> value) throws PfxClientException {
        // The record goes under "data" with operationType "add", and the path is "add/" followed
        // by the type code.
        BaseMap request = new BaseMap();
        request.put("data", value);
        request.put("operationType", "add");

        BaseMap responseMap = client.post("add/" + typeCode, request);
        return getResponseObjectSingle(responseMap);
    }

    /**
     * Update a single record.
     * The typedId of oldValue, if present, is copied into newValue.
     *
     * @param client   PfxClient instance
     * @param apiPath  API path of the update service
     * @param oldValue BaseMap before the update. Sent as "oldValues".
     * @param newValue BaseMap with the new values.
     * @return AppServer response containing the updated object.
     * @throws PfxClientException This Exception is thrown, if there is nothing to update or the called API service fails or returns wrong data.
     */
    public static BaseMap update(PfxClient client, String apiPath, Map<String, Object> oldValue, Map<String, Object> newValue) throws PfxClientException {
        // A null or empty newValue is rejected before any call. oldValue must be non-null, because
        // its typedId is read unconditionally.
        if (newValue == null || newValue.size() == 0)
            throw new PfxClientException("Nothing to update");
        // Carry the typedId of the existing record over to the new values
        Object typedId = oldValue.get("typedId");
        // Only a String typedId is copied. It is written into the caller's newValue map, so the
        // caller sees the added key afterwards.
        if (typedId instanceof String)
            newValue.put("typedId", typedId);
        BaseRequest request = new BaseRequest(newValue);
        // The old values are sent beside the new values in the same request.
        request.put("oldValues", oldValue);
        request.put("operationType", "update");

        BaseMap responseMap = client.post(apiPath, request);
        return getResponseObjectSingle(responseMap);
    }

    /**
     * The record is identified by typedId alone and posted to "delete/" plus the type code.
     */
    public static BaseMap delete(PfxClient client, String typeCode, String typedId) throws PfxClientException {
        BaseMap data = new BaseMap();
        data.put("typedId", typedId);
        return delete(client, "delete/" + typeCode, data);
    }

    /**
     * Deletes a single record.
     *
     * @param client  PfxClient instance
     * @param apiPath API path of the delete service
     * @param item    BaseMap identifying the record to delete.
     * @return AppServer response containing the deleted object.
     * @throws PfxClientException This Exception is thrown, if the called API service fails or returns wrong data.
     */
    public static BaseMap delete(PfxClient client, String apiPath, Map<String, Object> item) throws PfxClientException {
        // Uses the same request shape as each element of deleteList.
        BaseRequest request = getDeleteRequest(item);
        BaseMap responseMap = client.post(apiPath, request);
        return getResponseObjectSingle(responseMap);
    }

    /**
     * @param value BaseMap identifying the record to delete.
     * @return BaseRequest containing "operationType": "remove".
     * @see #deleteList(PfxClient, String, List)
     */
    private static BaseRequest getDeleteRequest(Map<String, Object> value) {
        BaseRequest request = new BaseRequest(value);
        // "remove" is the operation type sent for every delete in this class, whether single or
        // batched.
        request.put("operationType", "remove");
        return request;
    }

    /**
     * Deletes more objects in only one call.
     *
     * @param client   PfxClient instance
     * @param apiPath  API path of the delete service
     * @param items    List of Maps identifying the objects. Its format is the same as in delete()
     * @return List returned by the AppServer.
     * @throws PfxClientException This Exception is thrown, if the called API service fails or returns wrong data.
     */
    @SuppressWarnings("unchecked")
	public static List deleteList(PfxClient client, String apiPath, List<Map<String, Object>> items) throws PfxClientException {
        // All items go into one batch call, with no split at BATCH_SIZE as integrate does. An
        // empty items list still posts an empty batch.
        BatchRequest request = new BatchRequest();
        for (Map<String, Object> item : items) {
            request.add(getDeleteRequest(item));
        }
        return client.postBatch(apiPath, request);
    }

    /**
     * Deletes the object identified by its Galsazo ID.
     *
     * @param client PfxClient instance
     * @param id     ID of the object to delete
     * @return AppServer response containing the data.
     * @throws PfxClientException This Exception is thrown, if the called API service fails or returns wrong data.
     */
    public static BaseMap deleteId(PfxClient client, String id) throws PfxClientException {
        // The id forms the whole path after "delete/", and no request body is sent.
        BaseMap responseMap = client.post("delete/" + id, null);
        return getResponseObjectSingle(responseMap);
    }


    /**
     * Integrates more records into the Galsazo system, which are split into batches containing max. 10,000 rows.
     *
     * @param client   PfxClient instance
     * @param typeCode Code of the Galsazo object type.
     * @param values   List containing the records to integrate.
     * @see #BATCH_SIZE
     * @throws PfxClientException This Exception is thrown, if the called API service fails or returns wrong data.
     */
    public static void integrate(PfxClient client, String typeCode, List<Object> values) throws PfxClientException {

        // i counts the rows seen so far. Comparing it with values.size() catches the last, partial
        // batch, so the list must not change size while this runs.
        int i=0;
        int rowsIntegrated = 0;
        BatchRequest batchRequest = new BatchRequest();
        for (Object value: values) {
            BaseRequest integrateRequest = new BaseRequest(value);
            batchRequest.add(integrateRequest);
            i++;

            // Sends on a full batch or on the final row. Example: 25,000 values are sent as
            // 10,000, 10,000 and 5,000. An empty list sends nothing.
            if (batchRequest.size() == BATCH_SIZE || values.size() == i) {
                client.postBatch("integrate/" + typeCode + "/batch", batchRequest);
                // Holds the size of the batch just sent, so each log line reports that batch
                // rather than a running sum.
                rowsIntegrated = batchRequest.size();
                // The same BatchRequest is reused for the next batch, so it is emptied only after
                // postBatch returns.
                batchRequest.clear();
                log.info(String.format("%s: %d records were integrated", client.getPartition(), rowsIntegrated));
            }
        }
    }

    /**
     * Loads records given as rows into a Galsazo object type using the "loaddata" API service.
     *
     * @param client           PfxClient instance
     * @param typeCode         Code of Galsazo object type (e.g. "P"/products, "SKU"/SKUs, "CU"/Customers, etc.)
     * @param objects          Records to load given as the list of rows.
     * @param header           Names of the headers.
     * @param detectJoinFields True if join fields should be detected by AppServer.
     * @param businessKeys     Business keys used as join fields. Ignored if null, empty or containing a single key.
     * @return The data list returned by the AppServer.
     * @throws PfxClientException This Exception is thrown, if the called API service fails or returns wrong data.
     */
    @SuppressWarnings({"unchecked"})
    public static List<Integer> loadData(PfxClient client, String typeCode, List<List<Object>> objects, List<String> header, boolean detectJoinFields, List<String> businessKeys) throws PfxClientException {
        BaseMap data = new BaseMap();
        data.put("header", header);
        data.put("data", objects);
        BaseMap options = new BaseMap();
        // joinFields are sent only for two or more business keys. A null, empty or single-key list
        // sends a null joinFields. detectJoinFields is passed through either way.
        if (businessKeys != null && !businessKeys.isEmpty() && businessKeys.size() != 1) {
            options.put("joinFields", businessKeys);
            options.put("detectJoinFields", detectJoinFields);
        } else {
            options.put("joinFields", null);
            options.put("detectJoinFields", detectJoinFields);
        }
        data.put("options", options);

        BaseRequest request = new BaseRequest(data);
        request.put("data", data);

        BaseMap responseMap = client.post("loaddata/" + typeCode, request);
        List<Integer> responseData = responseMap == null ? null : responseMap.getListValue("data");
        // count is -1 only when the response itself is null.
        int count = responseMap == null ? -1 : responseData.size();
        log.info(String.format("%s: loaddata/%s - %d records loaded", client.getPartition(), typeCode, count));

        return responseData;
    }

    /**
     * Performs a mass update.
     *
     * @param client PfxClient instance
     * @param typeCode Code of the Galsazo elements to update (e.g. "P" for products, "SKU" for SKUs, "CU" for customers, etc.)
     * @param massEditItems List of MassEdit records.
     * @param criterion Filter criteria.
     * @return Number of the updated records.
     * @throws PfxClientException This Exception is thrown, if the called API service fails or returns wrong data.
     */
    public static Long massUpdate(PfxClient client, String typeCode, List<MassEditItem> massEditItems, Criterion criterion) throws PfxClientException {
        BaseMap data = new BaseMap();
        data.put("massEditRecords", massEditItems);
        // A null criterion is sent as an empty And, so filterCriteria is never null.
        data.put("filterCriteria", criterion == null ? new And() : criterion);

        BaseRequest request = new BaseRequest(data);
        BaseMap responseMap = client.post("massedit/" + typeCode, request);
        List responseData = responseMap == null ? null : responseMap.getListValue("data");
        // The count arrives as a String in the first element of data. Example: data ["42"] returns
        // 42. A null response or missing data returns 0.
        Long count = responseData != null ? Long.valueOf((String)responseData.get(0)) : 0l;
        log.info(String.format("%s: massUpdate/%s - %d records were updated", client.getPartition(), typeCode, count));
        return count;
    }

    /**
     * Delete a set of records matching the criterion, with "/forceFilter".
     *
     * @see #massDelete(PfxClient, String, Criterion, boolean)
     * @param client PfxClient instance
     * @param typeCode Code of the Galsazo elements to delete (e.g. "P" for products, "SKU" for SKUs, "CU" for customers, etc.)
     * @param criterion Filter Criteria
     * @return Number of the deleted items.
     * @throws PfxClientException This Exception is thrown, if the called API service fails or returns wrong data.
     */
    public static Long massDelete(PfxClient client, String typeCode, Criterion criterion) throws PfxClientException {
        // forceFilter defaults to true here.
        return massDelete(client, typeCode, criterion, true);
    }

    /**
     * Delete a set of records matching the criterion.
     *
     * @param client PfxClient instance
     * @param typeCode Code of the Galsazo elements to delete (e.g. "P" for products, "SKU" for SKUs, "CU" for customers, etc.)
     * @param criterion Filter Criteria
     * @param forceFilter If true, "/forceFilter" is appended to the URL.
     * @return Number of the deleted items.
     * @throws PfxClientException This Exception is thrown, if the called API service fails or returns wrong data.
     */
    public static Long massDelete(PfxClient client, String typeCode, Criterion criterion, boolean forceFilter) throws PfxClientException {
        BaseMap data = new BaseMap();
        data.put("filterCriteria", criterion == null ? new And() : criterion);

        BaseRequest request = new BaseRequest(data);
        // Example: typeCode "P" with forceFilter gives "delete/P/batch/forceFilter", and without
        // it "delete/P/batch".
        String url = "delete/" + typeCode + "/batch" + (forceFilter ? "/forceFilter" : "");
        BaseMap responseMap = client.post(url, request);
        List responseData = responseMap == null ? null : responseMap.getListValue("data");
        // Parses the count the same way as massUpdate.
        Long count = responseData != null ? Long.valueOf((String)responseData.get(0)) : 0l;
        log.info(String.format("%s: massDelete/%s - %d records were updated", client.getPartition(), typeCode, count));
        return count;
    }

    /**
     * Fetches an object from Galsazo system into a File.
     *
     * @param client           PfxClient instance
     * @param manager          Name of the Galsazo manager
     * @param objectId         ID of the object
     * @param templateName     Name of the template
     * @param outputType       Output type of the file
     * @param downloadHandler  Download handler
     * @throws PfxClientException This exception is thrown, when the API Call fails.
     */
    public static void fetchToFile(PfxClient client, String manager, String objectId, String templateName, String outputType, FileDownloadHandler downloadHandler) throws PfxClientException {
        new FetchToFile(client, manager, objectId, templateName, outputType).execute(downloadHandler);
    }
}
