package net.galsazo.restapiclient.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.criteria.Criterion;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.restapiclient.model.BaseRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class PriceGridApi {

    private static final Logger log = LoggerFactory.getLogger(PriceGridApi.class);

    private static final String FIELD_ELEMENTNAME = "elementName";
    private static final String FIELD_ELEMENTNAMES = "elementNames";
    private static final String FIELD_HIDDENELEMENTNAMES = "hiddenElementNames";
    /**
     * The constant's name differs from its JSON key; the key is "hiddenDefaultFields", the same
     * literal getHiddenDefaultElementNames reads.
     */
    private static final String FIELD_HIDDENDEFAULTELEMENTNAMES = "hiddenDefaultFields";
    private static final String FIELD_PRICEGRIDID = "priceGridId";


    /**
     * Static entry points only; no instances.
     */
    private PriceGridApi() {
    }

    /**
     * Load one price grid that meets the criteria.
     *
     * @param fetchCriteria Criteria for loading the price grid
     * @return loaded price grid
     * @throws PfxClientException when fetching from server fails
     */
    public static BaseMap fetchPriceGrid(PfxClient client, Criterion fetchCriteria) throws PfxClientException {
        return GeneralApi.fetchOne(client, "PG", fetchCriteria);
    }

    /**
     * Load price grids that meet the criteria.
     *
     * @param fetchCriteria Criteria for loading price grids
     * @return loaded price grids
     * @throws PfxClientException when fetching from server fails
     */
    public static List<BaseMap> fetchPriceGrids(PfxClient client, Criterion fetchCriteria) throws PfxClientException {
        return GeneralApi.fetch(client, "PG", fetchCriteria);
    }

    /**
     * Fetch price grid items (PriceGridMapEntries) using criteria.
     *
     * @param priceGridId used to fetch items from
     * @param fetchCriteria where to find the entries for the grid
     * @return list of PriceGridMapEntries that meet the criteria plus an additional filter specified by the price grid
     *         id (PriceGridMapEntries belonging to priceGridId grid with additional filtering)
     * @throws PfxClientException when fetching from server fails
     */
    public static List<BaseMap> fetchPriceGridItems(PfxClient client, long priceGridId, Criterion fetchCriteria, List<String> sortBy) throws PfxClientException {
        BaseRequest priceGridItemsRequest = new BaseRequest(fetchCriteria);
        // sortBy is put as given, including null, which fetchPriceGridItem always passes.
        priceGridItemsRequest.put("sortBy", sortBy);

        // The grid id goes into the path, so the criteria only filter entries within that one
        // grid.
        BaseMap responseMap = client.post("pricegridmanager.fetch/" + priceGridId, priceGridItemsRequest);
        return responseMap.getListValue("data");
    }

    /**
     * Like {@link #fetchPriceGridItems} but expect only one item. Will return null if no item is found. Returns only first item if there were more.
     */
    public static BaseMap fetchPriceGridItem(PfxClient client, long priceGridId, Criterion fetchCriteria) throws PfxClientException {
        List<BaseMap> priceGridItems = fetchPriceGridItems(client, priceGridId, fetchCriteria, null);
        // An empty result gives null; with several matches, all but the first are dropped, and no
        // sortBy decides which comes first.
        return priceGridItems.isEmpty() ? null : priceGridItems.get(0);
    }

    /**
     * Load price grid item metadata - a list of PriceGridItemMetadata that meet the criteria.
     *
     * @param fetchCriteria Criteria for loading PriceGridItemMetadata, typically only by priceGridId
     * @return loaded price grid item metadata
     * @throws PfxClientException when fetching from server fails
     */
    public static List<BaseMap> fetchPriceGridMetas(PfxClient client, Criterion fetchCriteria) throws PfxClientException {
        return GeneralApi.fetch(client, "PGIM", fetchCriteria);
    }

    /**
     * Groups metadata by priceGridId, then by elementName. Example: entries (1,"a"), (1,"b"),
     * (2,"a") give {1:{a,b}, 2:{a}}. A repeated elementName within one grid keeps the later entry,
     * and a missing priceGridId groups under the null key.
     */
    public static Map<Long, HashMap<String, Object>> createPriceGridMetaCache(List<BaseMap> priceGridMetas) {
        Map<Long, HashMap<String, Object>> priceGridMetaCache = new HashMap<>();
        for (BaseMap priceGridMeta: priceGridMetas) {
            Long priceGridId = priceGridMeta.getLongValue(FIELD_PRICEGRIDID);
            HashMap<String, Object> map;
            // Creates the inner map on the first entry for a grid and reuses it afterwards.
            if (!priceGridMetaCache.containsKey(priceGridId)) {
                map = new BaseMap();
                priceGridMetaCache.put(priceGridId, map);
            } else {
                map = priceGridMetaCache.get(priceGridId);
            }

            String elementName = priceGridMeta.getStringValue(FIELD_ELEMENTNAME);
            map.put(elementName, priceGridMeta);
        }
        return priceGridMetaCache;
    }

    public static BaseMap updatePriceGrid(PfxClient client, Map<String, Object> oldPriceGrid, Map<String, Object> newPriceGrid) throws PfxClientException {
        return GeneralApi.update(client, "update/PG", oldPriceGrid, newPriceGrid);
    }

    public static BaseMap deletePriceGrid(PfxClient client, Map<String, Object> priceGrid) throws PfxClientException {
        return GeneralApi.delete(client, "delete/PG", priceGrid);
    }

    /**
     * Deserialize PG configuration JSON to BaseMap for easier manipulation.
     */
    public static BaseMap deserializeConfiguration(BaseMap priceGrid) throws PfxClientException {
        // A null grid or a missing configuration string returns null rather than throwing.
        if (priceGrid == null)
            return null;
        String configurationString = priceGrid.getStringValue("configuration");
        if (configurationString == null)
            return null;

        BaseMap configuration;
        try {
            configuration = PfxClient.DEFAULT_OBJECT_MAPPER.readValue(configurationString, BaseMap.class);
        } catch (IOException e) {
            // Every parse failure reaches the caller as PfxClientException.
            throw new PfxClientException("Couldn't deserialize PG configuration, invalid configuration format");
        }

        return configuration;
    }

    public static String serializeConfiguration(BaseMap configuration) throws PfxClientException {
        if (configuration == null)
            return null;

        List<String> elements = configuration.getListValue(FIELD_ELEMENTNAMES);
        // The element limit is checked before writing, so an over-limit configuration is never
        // turned into a string.
        checkElementsCount(elements);

        String configurationString;
        try {
            configurationString = PfxClient.DEFAULT_OBJECT_MAPPER.writeValueAsString(configuration);
        } catch (IOException e) {
            throw new PfxClientException("Couldn't serialize PG configuration, invalid configuration format");
        }

        return configurationString;
    }

    /**
     * Adds or removes elements from the PG output (adds or removes columns of the
     * table). PG's configuration is altered, so PG must be saved after calling
     * one (or more of) these methods.
     *
     * @return true if the element list was changed
     */
    public static boolean addOrDeleteOutputElements(BaseMap priceGrid, List<String> addElementNames, List<String> deleteElementNames) throws PfxClientException {
        // Works on a freshly parsed copy; the grid changes only when the new string is written
        // back at the end.
        BaseMap configuration = deserializeConfiguration(priceGrid);
        boolean changed = false;

        List<String> elementNames = configuration.getListValue(PriceGridApi.FIELD_ELEMENTNAMES);

        if (addElementNames != null) {
            for (String addElementName : addElementNames) {
                // The contains check keeps names unique, even when addElementNames repeats a name.
                if (!elementNames.contains(addElementName)) {
                    elementNames.add(addElementName);
                    changed = true;
                }
            }

        }

        // Deletes run after adds, so a name in both lists ends up absent. Example: existing [a],
        // add [b], delete [b] gives [a] with changed = true.
        if (deleteElementNames != null) {
            for (String deleteElementName : deleteElementNames) {
                if (elementNames.contains(deleteElementName)) {
                    // remove(Object) drops only the first occurrence.
                    elementNames.remove(deleteElementName);
                    changed = true;
                }
            }
        }

        // Throws before the write-back, so an over-limit edit leaves priceGrid's configuration
        // untouched.
        checkElementsCount(elementNames);

        String configStr = serializeConfiguration(configuration);
        // Only the in-memory map changes; the grid still has to be saved, e.g. through
        // updatePriceGrid.
        priceGrid.put("configuration", configStr);

        return changed;
    }

    /**
     * Checks maximum number of PG get request elements (at most 100).
     */
    private static void checkElementsCount(List<String> elements) throws PfxClientException {
        // The limit is inclusive: 100 elements pass, 101 throw. The message is logged and also
        // thrown.
        if (elements.size() > 100) {
            String msg = String.format("Too many elements: %d", elements.size());
            log.error(msg);
            throw new PfxClientException(msg);
        }
    }

    /**
     * Get list of optional field names of PG from configuration.
     */
    public static List<String> getElementNames(BaseMap priceGrid) throws PfxClientException {
        // Each getter parses the configuration again, so changing the returned list does not
        // change the grid.
        BaseMap configuration = deserializeConfiguration(priceGrid);
        return configuration.getListValue("elementNames");
    }

    /**
     * Get list of hidden element names of PG from configuration.
     */
    public static List<String> getHiddenElementNames(BaseMap priceGrid) throws PfxClientException {
        BaseMap configuration = deserializeConfiguration(priceGrid);
        return configuration.getListValue("hiddenElementNames");
    }

    /**
     * Get list of hidden default element names of PG from configuration.
     */
    public static List<String> getHiddenDefaultElementNames(BaseMap priceGrid) throws PfxClientException {
        BaseMap configuration = deserializeConfiguration(priceGrid);
        return configuration.getListValue("hiddenDefaultFields");
    }
}
