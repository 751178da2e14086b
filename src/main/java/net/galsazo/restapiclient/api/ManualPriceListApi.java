package net.galsazo.restapiclient.api;

import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.criteria.Criterion;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.restapiclient.model.BaseRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManualPriceListApi {
    private static final Logger log = LoggerFactory.getLogger(ManualPriceListApi.class);
    private ManualPriceListApi() {
    }


    /**
     * @see #fetchManualPriceLists(PfxClient, Criterion)
     */
    public static BaseMap fetchManualPriceList(PfxClient client, Criterion criteria) throws PfxClientException {
        // Throws unless exactly one Manual Price List matches.
        return GeneralApi.fetchOne(client, "MPL", criteria);
    }

    /**
     * @see #fetchManualPriceList(PfxClient, Criterion)
     */
    public static List<BaseMap> fetchManualPriceLists(PfxClient client, Criterion criteria) throws PfxClientException {
        return GeneralApi.fetch(client, "MPL", criteria);
    }

    /**
     * Fetch items of a manual price list using the "manualpricelistmanager.fetch" Galsazo REST API service.
     *
     * @param client    PfxClient instance
     * @param priceListId Id of the Manual Price List
     * @param criteria  Criterion
     * @param sortBy    Sorting rules
     * @param resultFields Fields to return.
     * @return List containing the BaseMaps
     * @throws PfxClientException This Exception is thrown, if the called "fetch" API service fails or returns wrong data.
     */
    @SuppressWarnings("unchecked")
    public static List<BaseMap> fetchManualPriceListItems(PfxClient client, long priceListId, Criterion criteria, List<String> sortBy, List<String> resultFields) throws PfxClientException {
        BaseRequest request = new BaseRequest(criteria);
        // sortBy and resultFields are always put, even when null.
        request.put("sortBy", sortBy);
        request.put("resultFields", resultFields);

        BaseMap responseMap = client.post("manualpricelistmanager.fetch/" + priceListId, request);
        return responseMap.getListValue("data");
    }

    /**
     * Fetch items of a manual price list using the "manualpricelistmanager.fetch" Galsazo REST API service.
     *
     * @param client    PfxClient instance
     * @param priceListId Id of the Manual Price List
     * @param criteria  Criterion
     * @param sortBy    Sorting rules
     * @return List containing the BaseMaps
     * @throws PfxClientException This Exception is thrown, if the called "fetch" API service fails or returns wrong data.
     */
    public static List<BaseMap> fetchManualPriceListItems(PfxClient client, long priceListId, Criterion criteria, List<String> sortBy) throws PfxClientException {
        // Passes null resultFields, so the request carries "resultFields" as null.
        return fetchManualPriceListItems(client, priceListId, criteria, sortBy, null);
    }

    /**
     * @see #fetchManualPriceListItems(PfxClient, long, Criterion, List)
     */
    public static BaseMap fetchManualPriceListItem(PfxClient client, long priceListId, Criterion criterion) throws PfxClientException {
        // Returns the first item when several match and null when none do. GeneralApi.fetchOne, by
        // contrast, throws in both cases.
        List<BaseMap> priceListItems = fetchManualPriceListItems(client, priceListId, criterion, null);
        return priceListItems.isEmpty() ? null : priceListItems.get(0);
    }

    /**
     * Fetch attribute metadata of Manual Price Lists using the fetching rules.
     *
     * @param client    PfxClient
     * @param criteria     Fetching rules
     * @return List containing the attributes as BaseMaps
     * @throws PfxClientException This Exception is thrown, if the called "fetch" API service fails or returns wrong data.
     */
    public static List<BaseMap> fetchManualPriceListMetas(PfxClient client, Criterion criteria) throws PfxClientException  {
        return GeneralApi.fetch(client, "MPLAM", criteria);
    }

    /**
     * Puts a new Manual Price List to PF.
     *
     * @param data BaseMap with the values.
     * @return AppServer response containing the new data.
     * @throws PfxClientException This Exception is thrown, if the called API service fails or returns wrong data.
     */
    public static List<BaseMap> addPriceList(PfxClient client, Map<String, Object> data) throws PfxClientException {
        // The data map is sent directly as the request content. The result is the "data" list of
        // the response, not a single map.
        BaseRequest request = new BaseRequest(data);
        BaseMap responseMap = client.post("manualpricelistmanager.add", request);
        return responseMap.getListValue("data");
    }
}
