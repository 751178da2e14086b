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

/**
 * Static entry points for price lists ("PL") and their items and metadata.
 */
public class PriceListApi {

    private static final Logger log = LoggerFactory.getLogger(PriceListApi.class);

    private PriceListApi() {
    }

    /**
     * Fetch one PriceList.
     * @see GeneralApi#fetchOne(PfxClient, String, Criterion)
     */
    public static BaseMap fetchPriceList(PfxClient client, Criterion criteria) throws PfxClientException {
        return GeneralApi.fetchOne(client, "PL", criteria);
    }

    /**
     * Fetch all PriceLists.
     * @see GeneralApi#fetch(PfxClient, String, Criterion)
     */
    public static List<BaseMap> fetchPriceLists(PfxClient client, Criterion criteria) throws PfxClientException {
        return GeneralApi.fetch(client, "PL", criteria);
    }

    /**
     * Fetch PriceListItems of the given price list.
     * @param criteria Criteria for loading PriceListItems
     * @param resultFields null for default
     * @return items of pricelist (filtered by criteria)
     * @throws PfxClientException when fetching from server fails
     */
    public static List<BaseMap> fetchPriceListItems(PfxClient client, long priceListId, Criterion criteria, List<String> sortBy, List<String> resultFields) throws PfxClientException {
        BaseRequest request = new BaseRequest(criteria);
        // sortBy and resultFields are put as given; a null resultFields leaves the server default.
        request.put("sortBy", sortBy);
        request.put("resultFields", resultFields);
        // The list id goes into the path, so the criteria filter only that list's items.
        BaseMap responseMap = client.post("pricelistmanager.fetch/"+priceListId, request);
        return responseMap.getListValue("data");
    }

    /**
     * Same fetch with default result fields.
     */
    public static List<BaseMap> fetchPriceListItems(PfxClient client, long priceListId, Criterion criteria, List<String> sortBy) throws PfxClientException {
        return fetchPriceListItems(client, priceListId, criteria, sortBy, null);
    }

    /**
     * Like {@link #fetchPriceListItems} but expect only one item. Will return null if no item is found. Returns only first item if there were more.
     */
    public static BaseMap fetchPriceListItem(PfxClient client, long priceListId, Criterion fetchCriteria) throws PfxClientException {
        List<BaseMap> priceListItems = fetchPriceListItems(client, priceListId, fetchCriteria, null);
        // An empty result gives null; otherwise only the first item is returned.
        return priceListItems.isEmpty() ? null : priceListItems.get(0);
    }

    /**
     * Fetch PriceList item metadata.
     * @see GeneralApi#fetch(PfxClient, String, Criterion)
     */
    public static List<BaseMap> fetchPriceListMetas(PfxClient client, Criterion criteria) throws PfxClientException {
        return GeneralApi.fetch(client, "PLIM", criteria);
    }

    /**
     * Add a new PriceList.
     */
    public static List<BaseMap> addPriceList(PfxClient client, Map<String, Object> data) throws PfxClientException {
        // The whole data map becomes the request body; the created rows come back in "data".
        BaseRequest request = new BaseRequest(data);
        BaseMap responseMap = client.post("pricelistmanager.add", request);
        return responseMap.getListValue("data");
    }

    /** Submit the PL */
    public static List<BaseMap> submitPriceList(PfxClient client, Long pricelistId) throws PfxClientException {
        // Submit takes its target from the id in the path and sends an empty body.
        BaseRequest request = new BaseRequest(new BaseMap());
        BaseMap responseMap = client.post("pricelistmanager.submit/" + pricelistId, request);
        return responseMap.getListValue("data");
    }

}
