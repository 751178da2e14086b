package net.galsazo.restapiclient.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.criteria.And;
import net.galsazo.restapiclient.criteria.CommonCriterias;
import net.galsazo.restapiclient.criteria.Criterion;
import net.galsazo.restapiclient.criteria.FieldCriteria;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.restapiclient.model.BaseRequest;
import net.galsazo.restapiclient.model.BatchRequest;
import net.galsazo.restapiclient.model.MassEditItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for Lookup Tables ("LT"), their values and matrix metadata ("MLTVM"). All methods are
 * static and the constructor is private.
 */
public class LookupTableApi {
    private static final Logger log = LoggerFactory.getLogger(LookupTableApi.class);

    public static final String STATUS_ACTIVE = "ACTIVE";
    public static final String STATUS_INACTIVE = "INACTIVE";

    private LookupTableApi() {
    }

    /**
     * @see #fetchLookupTable(PfxClient, Criterion)
     */
    public static List<BaseMap> fetchLookupTables(PfxClient client, Criterion criterion) throws PfxClientException {
        // Results are sorted by uniqueName.
        return GeneralApi.fetch(client, "LT", criterion, Arrays.asList("uniqueName"));
    }

    /**
     * @see #fetchLookupTables(PfxClient, Criterion)
     */
    public static BaseMap fetchLookupTable(PfxClient client, Criterion criterion) throws PfxClientException {
        // Throws unless exactly one Lookup Table matches.
        return GeneralApi.fetchOne(client, "LT", criterion);
    }

    /**
     * Fetch Lookup Table by its ID.
     *
     * @see  #fetchLookupTable(PfxClient, Criterion)
     * @param client PfxClient instance
     * @param lookupTableId ID of the Lookup Table to fetch
     * @return BaseMap containing Lookup Table
     * @throws PfxClientException This exception is thrown, when the API Call fails.
     */
    public static BaseMap fetchLookupTableById(PfxClient client, long lookupTableId) throws PfxClientException {
        return GeneralApi.fetchOne(client, "LT", FieldCriteria.equal("id", lookupTableId));
    }

    /**
     * Fetches the current active Lookup Table with the name specified.
     *
     * @param client PfxClient instance
     * @param lookupTableName uniqueName of the Lookup Table to fetch
     * @throws PfxClientException This exception is thrown, when the API Call fails or no single Lookup Table is found.
     * @return Map containing the Lookup Table
     */
    public static BaseMap fetchLookupTableByName(PfxClient client, String lookupTableName) throws PfxClientException {
        // Throws unless exactly one active current table with that name is found, so the result is
        // never null.
        return fetchLookupTable(client, CommonCriterias.lookupTableActiveCurrent(lookupTableName, null));
    }

    public static String deleteLookupTableValues(PfxClient client, Long lookupTableId, Criterion criterion) throws PfxClientException {
        BaseMap data = new BaseMap();
        // A null criterion is put as it is here, unlike massUpdate, which substitutes an empty
        // And.
        data.put("filterCriteria", criterion);

        BaseRequest request = new BaseRequest(data);
        BaseMap responseMap = client.post("lookuptablemanager.delete/" + lookupTableId + "/batch", request);
        // The deleted count is returned as the String from the first element of "data" and is not
        // parsed to a number.
        List<String> content = responseMap.getListValue("data");
        String count = content.get(0);
        log.info(String.format("%s: %s BaseMap values was deleted", client.getPartition(), count));
        return count;
    }
    /**
     * Fetch the LT values from Galsazo system using the "lookuptablemanager.fetch" API service.
     *
     * @param client          PfxClient instance
     * @param lookupTableId   ID of the Lookup Table to fetch
     * @param criterion       Criterion
     * @param sortBy          Sorting rules
     * @return List containing the values as BaseMaps
     * @throws PfxClientException This exception is thrown, when the API Call fails.
     */
    public static List<BaseMap> fetchLookupTableValues(PfxClient client, long lookupTableId, Criterion criterion, List<String> sortBy) throws PfxClientException {
        // A null criterion is replaced by CommonCriterias.criteriaEmpty(). sortBy is always put,
        // even when null.
        BaseRequest request = new BaseRequest(criterion == null ? CommonCriterias.criteriaEmpty() : criterion);
        request.put("sortBy", sortBy);

        BaseMap responseMap = client.post("lookuptablemanager.fetch/" + lookupTableId, request);
        return (List<BaseMap>) responseMap.get("data");
    }

    /**
     * Inserts a collection of Lookup Table values into Galsazo system using LOOKUPTABLEMANAGER API service.
     *
     * @param client        PfxClient instance
     * @param lookupTableId ID of the Lookup Table
     * @param values        List containing the values to integrate.
     * @throws PfxClientException This exception is thrown, when the API Call fails.
     */
    public static void integrateLookupTableValues(PfxClient client, long lookupTableId, List<Object> values) throws PfxClientException {
        // Batches the same way as GeneralApi.integrate: full batches of GeneralApi.BATCH_SIZE,
        // then one final partial batch. Nothing is sent for an empty list.
        int i = 0;
        int rowsIntegrated = 0;
        BatchRequest batchRequest = new BatchRequest();
        for (Object value : values) {
            BaseRequest integrateRequest = new BaseRequest(value);
            batchRequest.add(integrateRequest);
            i++;

            if (batchRequest.size() == GeneralApi.BATCH_SIZE || values.size() == i) {
                client.postBatch("lookuptablemanager.integrate/" + lookupTableId + "/batch", batchRequest);
                // Holds the size of the batch just sent, not a running total.
                rowsIntegrated = batchRequest.size();
                batchRequest.clear();

                log.info(String.format("%s: %d lookup table values were integrated", client.getPartition(), rowsIntegrated));
            }
        }
    }

    /**
     * @see #integrateLookupTableValues
     */
    public static void integrateLookupTableValue(PfxClient client, long lookupTableId, Object value) throws PfxClientException {
        // Wraps one value in a list, so it goes through the batch path as a single one-row batch.
        ArrayList<Object> values = new ArrayList<Object>();
        values.add(value);
        integrateLookupTableValues(client, lookupTableId, values);
    }

    /**
     * Transfers selected values from a source LT in one environment to a destination LT in another environment.
     * <p>
     * The private attributes and null values of the value Objects are removed before the values are integrated.
     *
     * @param srcClient         PfxClient instance
     * @param destClient        PfxClient instance
     * @param srcLookupTableId  ID of the source Lookup Table
     * @param destLookupTableId ID of the destination Lookup Table
     * @param criterion         Criterion
     * @throws PfxClientException This exception is thrown, when the API Call fails.
     */
    public static void copyValuesToEnvironment(PfxClient srcClient, PfxClient destClient, long srcLookupTableId, long destLookupTableId, Criterion criterion) throws PfxClientException {
        // The fetched maps are edited in place before integration, and nothing is written back to
        // the source environment.
        List<BaseMap> srcValues = fetchLookupTableValues(srcClient, srcLookupTableId, criterion, null);

        // Remove private fields from the Objects
        for (BaseMap srcValue : srcValues) {
            // These fields belong to the source record and table. They are removed so that only
            // the value's own data is sent to the destination table.
            srcValue.remove("lookupTableTypedId");
            srcValue.remove("typedId");
            srcValue.remove("version");
            srcValue.remove("lastUpdateDate");
            srcValue.remove("createDate");
            srcValue.remove("type");
            srcValue.remove("valueType");

            // Remove entries with null values
            Iterator<Map.Entry<String, Object>> it = srcValue.entrySet().iterator();
            // Entries are removed through the iterator, because removing through the map while
            // iterating its entry set would throw ConcurrentModificationException.
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                if (entry.getValue() == null)
                    it.remove();
            }
        }

        // The raw List cast passes a List<BaseMap> where a List<Object> is expected. The maps
        // themselves are sent unchanged.
        integrateLookupTableValues(destClient, destLookupTableId, (List)srcValues);
    }


    /**
     * @see #fetchMatrixLookupTableMetas(PfxClient, long)
     */
    public static List<BaseMap> fetchMatrixLookupTableMetas(PfxClient client, Criterion criterion) throws PfxClientException {
        return GeneralApi.fetch(client, "MLTVM", criterion);
    }

    /**
     * Fetch the attributes metadata in Galsazo system using the "fetch/MLTVM" API service.
     *
     * @param client        PfxClient instance
     * @param lookupTableId ID of the Lookup Table to fetch
     * @throws PfxClientException This exception is thrown, when the API Call fails.
     */
    public static List<BaseMap> fetchMatrixLookupTableMetas(PfxClient client, long lookupTableId) throws PfxClientException {
        return fetchMatrixLookupTableMetas(client, CommonCriterias.lookupTableEqual(lookupTableId));
    }

    /**
     * Fetch attribute metadata in Galsazo system using the fetch/MLTVM API service.
     *
     * @param client        PfxClient instance
     * @param lookupTableId ID of the Lookup Table to fetch
     * @param fieldName     Technical name of the field.
     * @throws PfxClientException This exception is thrown, when the API Call fails.
     */
    public static BaseMap fetchMatrixLookupTableMeta(PfxClient client, long lookupTableId, String fieldName) throws PfxClientException {
        // Unlike fetchOne, no match returns null here, and only more than one match throws.
        List<BaseMap> metas = fetchMatrixLookupTableMetas(client, CommonCriterias.lookupTableFieldNameEqual(lookupTableId, fieldName));

        if (metas.isEmpty())
            return null;
        if (metas.size() > 1) {
            final String msg = String.format("%s: 1 attribute meta expected for fieldName '%s', but %d returned", client.getPartition(), fieldName, metas.size());
            log.error(msg);
            throw new PfxClientException(msg);
        }
        return metas.get(0);
    }

    /**
     * Performs mass update on the specified LT.
     *
     * @param client            PfxClient instance
     * @param lookupTableId     Id of the Lookup Table
     * @param massEditRecords   List of the MassEditRecord
     * @param criterion         Criteria for the filter
     * @throws PfxClientException This exception is thrown, when the API Call fails.
     */
    public static void massUpdate(PfxClient client, Long lookupTableId, List<MassEditItem> massEditRecords, Criterion criterion) throws PfxClientException {
        BaseMap data = new BaseMap();
        data.put("massEditRecords", massEditRecords);
        // A null criterion becomes an empty And, so filterCriteria is never null.
        data.put("filterCriteria", criterion == null ? new And() : criterion);

        BaseRequest request = new BaseRequest(data);
        BaseMap responseMap = client.post("lookuptablemanager.massedit/" + lookupTableId, request);
        List responseData = responseMap == null ? null : responseMap.getListValue("data");
        // The count is kept as the String from the response and is only logged, since this method
        // returns nothing.
        String count = responseData != null ? (String)responseData.get(0) : "0";
        log.info(String.format("%s: BaseMap '%d' - %s records were updated", client.getPartition(), lookupTableId, count));
    }

    /**
     * @see #massUpdate(PfxClient, Long, List, Criterion)
     */
    public static void massUpdate(PfxClient client, String lookupTableName, List<MassEditItem> massEditRecords, Criterion criterion) throws PfxClientException {
        // fetchLookupTableByName throws unless exactly one table matches. The id of that table is
        // then passed to the id-based massUpdate.
        BaseMap lookupTable = fetchLookupTableByName(client, lookupTableName);
        if (lookupTable == null) {
            final String msg = String.format("%s: Destination table '%s' does not exist", client.getPartition(), lookupTableName);
            log.error(msg);
            throw new PfxClientException(msg);
        }
        massUpdate(client, lookupTable.getLongValue("id"), massEditRecords, criterion);
    }

    /**
     * Runs Delete Lookup Table service for the provided object.
     *
     * @param client PfxClient instance
     * @param value BaseMap containing at least one field like "uniqueName"
     * @return AppServer response containing the deleted object.
     * @throws PfxClientException This Exception is thrown, if the called API service fails or returns wrong data.
     */
    public static BaseMap deleteLookupTable(PfxClient client, Map<String, Object> value) throws PfxClientException {
        final BaseMap request = new BaseMap();
        // Unlike GeneralApi.delete, the value goes under "data" instead of being wrapped by
        // BaseRequest.
        request.put("data", value);
        request.put("operationType", "remove");

        BaseMap responseMap = client.post("lookuptablemanager.delete", request);
        return GeneralApi.getResponseObjectSingle(responseMap);
    }

    /**
     * Updates Lookup Table using update/LT.
     *
     * @see #deleteLookupTable(PfxClient, Map)
     * @param client PfxClient instance
     * @param oldLT BaseMap before edit. Sent as "oldValues".
     * @param newLT BaseMap with the new values.
     * @return AppServer response containing the updated object.
     * @throws PfxClientException This Exception is thrown, if the called API service fails or returns wrong data.
     */
    public static BaseMap updateLookupTable(PfxClient client, Map<String, Object> oldLT, Map<String, Object> newLT) throws PfxClientException {
        // GeneralApi.update copies the String typedId of oldLT into newLT, so newLT is changed by
        // this call.
        return GeneralApi.update(client, "update/LT", oldLT, newLT);
    }
}
