/*
 * Covers KVApi tables, ConfigurationApi settings and the product and customer extension maps read
 * from them, price grids with their items, metadata and JSON output-element configuration, price
 * lists, manual price lists, and calculated field sets. Most tests seed records with the inherited
 * add helper under a type code, then read them back through the typed API wrappers. The
 * output-element test works only on an in-memory price grid map and never calls the client. Grid
 * items, metadata and list items are linked to their parent through the priceGridId or pricelistId
 * fields set when seeding.
 */
package net.galsazo.restapiclient.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.galsazo.restapiclient.StandInTest;
import net.galsazo.restapiclient.criteria.CommonCriterias;
import net.galsazo.restapiclient.criteria.FieldCriteria;
import net.galsazo.restapiclient.model.BaseMap;

import org.junit.jupiter.api.Test;

/** KV tables, settings, price grids, price lists, manual price lists and calculated field sets. */
class ManagersTest extends StandInTest {

    @Test
    void kvTablesAreCreatedLoadedListedAndDropped() throws Exception {
        // Creates the table from a list of column definitions. loadData then maps each row
        // positionally onto the field names, so ["A", 1] becomes sku A, price 1.
        KVApi.createTable(client, "prices", List.of(map("name", "sku")));
        KVApi.loadData(client, "prices", List.of(List.of("A", 1), List.of("B", 2)), List.of("sku", "price"));
        assertEquals(List.of("prices"), KVApi.listTables(client));
        // Creating a table name that already exists is rejected with HTTP 400.
        assertEquals(400, fails(() -> KVApi.createTable(client, "prices", List.of())).getHttpStatus());
        KVApi.dropTable(client, "prices");
        assertTrue(KVApi.listTables(client).isEmpty());
        // Once the table is dropped, loading into it fails with HTTP 404.
        assertEquals(404, fails(() -> KVApi.loadData(client, "prices", List.of(List.of("A", 1)), List.of("sku", "price"))).getHttpStatus());
    }

    @Test
    void settingsAreStringsOrMaps() throws Exception {
        // A missing setting yields null from both the string getter and the map getter, with no
        // exception.
        assertNull(ConfigurationApi.fetchSettingAsString(client, "missing"));
        assertNull(ConfigurationApi.fetchSettingAsMap(client, "missing"));
        ConfigurationApi.setSetting(client, "greeting", "hello");
        assertEquals("hello", ConfigurationApi.fetchSettingAsString(client, "greeting"));
        ConfigurationApi.setSetting(client, "colors", Map.of("red", "#f00"));
        assertEquals(Map.of("red", "#f00"), ConfigurationApi.fetchSettingAsMap(client, "colors"));
        // A plain string setting cannot be read as a map, and the call fails with this exact
        // message.
        assertEquals("Cannot parse setting greeting to Map", fails(() -> ConfigurationApi.fetchSettingAsMap(client, "greeting")).getMessage());

        // Extension settings are stored as JSON strings. The extension fetchers parse them into a
        // map keyed by extension name, so "Size" reads back with 3 attributes.
        ConfigurationApi.setSetting(client, ConfigurationApi.SETTINGNAME_PRODUCT_EXTENSION, "{\"Size\":{\"numberOfAttributes\":3}}");
        ConfigurationApi.setSetting(client, ConfigurationApi.SETTINGNAME_CUSTOMER_EXTENSION, "{\"Region\":{\"numberOfAttributes\":6}}");
        assertEquals(3, ProductApi.fetchProductExtensions(client).get("Size").get(ConfigurationApi.NUMBER_OF_ATTRIBUTES));
        assertEquals(6, CustomerApi.fetchCustomerExtensions(client).get("Region").get(ConfigurationApi.NUMBER_OF_ATTRIBUTES));
    }

    @Test
    void priceGridsTheirItemsAndMetadata() throws Exception {
        long grid = add("PG", "uniqueName", "Grid").getLongValue("id");
        long other = add("PG", "uniqueName", "Other").getLongValue("id");
        // Grid gets items B and A, and Other gets item C, so the item queries below show whether
        // results stay inside one grid.
        add("PGI", "priceGridId", grid, "sku", "B");
        add("PGI", "priceGridId", grid, "sku", "A");
        add("PGI", "priceGridId", other, "sku", "C");
        add("PGIM", "priceGridId", grid, "elementName", "price");
        add("PGIM", "priceGridId", grid, "elementName", "cost");
        add("PGIM", "priceGridId", other, "elementName", "price");

        assertEquals(2, PriceGridApi.fetchPriceGrids(client, null).size());
        // Only this grid's items are returned, sorted by sku, and C from the other grid is
        // excluded.
        assertEquals(List.of("A", "B"), field(PriceGridApi.fetchPriceGridItems(client, grid, null, List.of("sku")), "sku"));
        assertEquals("B", PriceGridApi.fetchPriceGridItem(client, grid, CommonCriterias.skuEqual("B")).get("sku"));
        // SKU C exists only in the other grid, so the lookup within this grid returns null.
        assertNull(PriceGridApi.fetchPriceGridItem(client, grid, CommonCriterias.skuEqual("C")));

        // The cache groups metadata by priceGridId and keys each group by elementName. Grid keeps
        // insertion order price then cost, and Other has only price.
        Map<Long, ? extends Map<String, Object>> cache = PriceGridApi.createPriceGridMetaCache(PriceGridApi.fetchPriceGridMetas(client, null));
        assertEquals(List.of("price", "cost"), new ArrayList<>(cache.get(grid).keySet()));
        assertEquals(List.of("price"), new ArrayList<>(cache.get(other).keySet()));

        BaseMap old = PriceGridApi.fetchPriceGrid(client, FieldCriteria.equal("uniqueName", "Grid"));
        assertEquals("Main", PriceGridApi.updatePriceGrid(client, old, map("label", "Main")).get("label"));
        // The grid is fetched again after the update so the delete receives the record as it now
        // stands.
        BaseMap current = PriceGridApi.fetchPriceGrid(client, FieldCriteria.equal("uniqueName", "Grid"));
        assertEquals(grid, PriceGridApi.deletePriceGrid(client, current).getLongValue("id"));
        assertEquals(1, PriceGridApi.fetchPriceGrids(client, null).size());
    }

    @Test
    void priceGridOutputElementsLiveInItsConfiguration() throws Exception {
        // The configuration is a JSON string holding the visible element names and the two hidden
        // lists.
        BaseMap grid = map("configuration", "{\"elementNames\":[\"a\"],\"hiddenElementNames\":[\"h\"],\"hiddenDefaultFields\":[\"d\"]}");
        // Adding b, c, b and deleting a, c leaves [b]: a is removed, c is added and then removed,
        // and the duplicate b is kept once. The hidden lists are unchanged and the call returns
        // true because the list changed.
        assertTrue(PriceGridApi.addOrDeleteOutputElements(grid, List.of("b", "c", "b"), List.of("a", "c")));
        assertEquals(List.of("b"), PriceGridApi.getElementNames(grid));
        assertEquals(List.of("h"), PriceGridApi.getHiddenElementNames(grid));
        assertEquals(List.of("d"), PriceGridApi.getHiddenDefaultElementNames(grid));
        // b is already present and x is absent, so nothing changes and the call returns false.
        assertFalse(PriceGridApi.addOrDeleteOutputElements(grid, List.of("b"), List.of("x")));

        // With b already present, the 100 names e0 to e99 would make 101 elements. The call fails
        // and leaves the configuration string unchanged, while the 99 names e1 to e99 make exactly
        // 100 and are accepted.
        List<String> many = IntStream.range(0, 100).mapToObj(i -> "e" + i).collect(Collectors.toList());
        String before = grid.getStringValue("configuration");
        assertEquals("Too many elements: 101", fails(() -> PriceGridApi.addOrDeleteOutputElements(grid, many, null)).getMessage());
        assertEquals(before, grid.getStringValue("configuration"));
        assertTrue(PriceGridApi.addOrDeleteOutputElements(grid, many.subList(1, 100), null));

        fails(() -> PriceGridApi.getElementNames(map("configuration", "not json")));
        // A map with no configuration entry deserializes to null, and a non-JSON configuration
        // fails instead.
        assertNull(PriceGridApi.deserializeConfiguration(map()));
    }

    @Test
    void priceListsAreAddedFetchedAndSubmitted() throws Exception {
        // addPriceList returns a list whose first entry is the new price list with its assigned
        // id.
        BaseMap list = PriceListApi.addPriceList(client, map("label", "2025")).get(0);
        long id = list.getLongValue("id");
        add("PLI", "pricelistId", id, "sku", "B", "price", 2);
        add("PLI", "pricelistId", id, "sku", "A", "price", 1);
        add("PLIM", "fieldName", "price");

        assertEquals(id, PriceListApi.fetchPriceList(client, FieldCriteria.equal("label", "2025")).getLongValue("id"));
        // A null criterion, sorting by sku and projecting only sku give one single-key map per
        // item, A before B.
        assertEquals(List.of(Map.of("sku", "A"), Map.of("sku", "B")), PriceListApi.fetchPriceListItems(client, id, null, List.of("sku"), List.of("sku")));
        assertEquals(2, PriceListApi.fetchPriceListItem(client, id, CommonCriterias.skuEqual("B")).get("price"));
        assertNull(PriceListApi.fetchPriceListItem(client, id, CommonCriterias.skuEqual("X")));
        assertEquals(List.of("price"), field(PriceListApi.fetchPriceListMetas(client, null), "fieldName"));
        // Submission is addressed by numeric id, and the returned list's first entry carries the
        // new status.
        assertEquals("SUBMITTED", PriceListApi.submitPriceList(client, id).get(0).get("status"));
    }

    @Test
    void manualPriceListsAreAddedAndFetched() throws Exception {
        // A second manual list is added so the unfiltered count below is 2 and the name criterion
        // has something to exclude.
        long id = ManualPriceListApi.addPriceList(client, map("uniqueName", "Manual")).get(0).getLongValue("id");
        ManualPriceListApi.addPriceList(client, map("uniqueName", "Other"));
        add("MPLI", "pricelistId", id, "sku", "B", "price", 2);
        add("MPLI", "pricelistId", id, "sku", "A", "price", 1);
        add("MPLAM", "fieldName", "price");

        assertEquals(id, ManualPriceListApi.fetchManualPriceList(client, FieldCriteria.equal("uniqueName", "Manual")).getLongValue("id"));
        assertEquals(2, ManualPriceListApi.fetchManualPriceLists(client, null).size());
        // The arguments follow the same order as the price list version: criterion, sort fields,
        // then projected fields.
        assertEquals(List.of(Map.of("sku", "A"), Map.of("sku", "B")),
                ManualPriceListApi.fetchManualPriceListItems(client, id, null, List.of("sku"), List.of("sku")));
        assertEquals(1, ManualPriceListApi.fetchManualPriceListItem(client, id, CommonCriterias.skuEqual("A")).get("price"));
        assertNull(ManualPriceListApi.fetchManualPriceListItem(client, id, CommonCriterias.skuEqual("X")));
        assertEquals(List.of("price"), field(ManualPriceListApi.fetchManualPriceListMetas(client, null), "fieldName"));
    }

    @Test
    void calculatedFieldSetsAndTheirConfiguration() throws Exception {
        // Only Costs gets a configuration, a JSON object with one from/to mapping.
        add("CFS", "uniqueName", "Costs", "configuration", "{\"mappings\":[{\"fromEntry\":\"a\",\"toEntry\":\"b\"}]}");
        add("CFS", "uniqueName", "Other");
        assertEquals(2, CalculatedFieldSetApi.fetchCFSes(client, null).size());
        BaseMap cfs = CalculatedFieldSetApi.fetchCFS(client, FieldCriteria.equal("uniqueName", "Costs"));

        BaseMap configuration = CalculatedFieldSetApi.deserializeConfiguration(cfs);
        // The mappings list is tied to the deserialized configuration: adding to it changes what
        // setConfiguration writes, so the count becomes 2.
        List<BaseMap> mappings = CalculatedFieldSetApi.getMappings(configuration);
        assertEquals(List.of(Map.of("fromEntry", "a", "toEntry", "b")), mappings);
        mappings.add(CalculatedFieldSetApi.mappingEntry("c", "d"));
        // The configuration is written into a fresh BaseMap, which is then used as the new values
        // for the update.
        BaseMap changed = CalculatedFieldSetApi.setConfiguration(new BaseMap(), configuration);
        assertEquals(2, CalculatedFieldSetApi.getMappings(CalculatedFieldSetApi.deserializeConfiguration(changed)).size());
        // A mapping entry needs both ends, and a null fromEntry is rejected with this message.
        assertEquals("FromEntry or ToEntry not defined", fails(() -> CalculatedFieldSetApi.mappingEntry(null, "d")).getMessage());

        BaseMap updated = CalculatedFieldSetApi.updateCalculatedFieldSet(client, cfs, changed);
        assertEquals(changed.get("configuration"), updated.get("configuration"));
        // The set is fetched again after the update so the delete works on its current state.
        BaseMap current = CalculatedFieldSetApi.fetchCFS(client, FieldCriteria.equal("uniqueName", "Costs"));
        assertEquals("Costs", CalculatedFieldSetApi.deleteCalculatedFieldSet(client, current).get("uniqueName"));
        assertEquals(1, CalculatedFieldSetApi.fetchCFSes(client, null).size());
    }
}
