/*
 * Tests GeneralApi's generic fetch, fetchOne, add, update, delete, integrate, loadData, mass
 * update and mass delete. It also checks that each typed fetch wrapper of the other APIs queries
 * its own type code. The products helper seeds one P record per SKU with the label "L" plus the
 * SKU. The wrapper check maps each type code to a Fetcher, adds one record with that code and
 * expects the wrapper to find exactly that record by uniqueName. The last test checks that product
 * and customer extension mass edits and deletes refuse a missing criterion or one without a name
 * condition.
 */
package net.galsazo.restapiclient.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.StandInTest;
import net.galsazo.restapiclient.criteria.And;
import net.galsazo.restapiclient.criteria.CommonCriterias;
import net.galsazo.restapiclient.criteria.Criterion;
import net.galsazo.restapiclient.criteria.FieldCriteria;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.restapiclient.model.MassEditItem;

import org.junit.jupiter.api.Test;

/** The generic record services of GeneralApi and the helpers that wrap them. */
class RecordsTest extends StandInTest {

    /**
     * Common shape for fetch wrappers with different parameter lists; lambdas fill any extra
     * arguments with null.
     */
    private interface Fetcher {
        List<BaseMap> fetch(PfxClient client, Criterion criterion) throws PfxClientException;
    }

    /**
     * Each SKU becomes one product whose label is "L" plus the SKU, so "A" gets label "LA".
     */
    private void products(String... skus) throws PfxClientException {
        for (String sku : skus) {
            add("P", "sku", sku, "label", "L" + sku);
        }
    }

    @Test
    void fetchFiltersSortsPagesAndProjects() throws Exception {
        products("C", "A", "D", "B");
        // lessThan "D" keeps A, B and C, and sorting by sku puts them in that order even though
        // they were added as C, A, D, B.
        assertEquals(List.of("A", "B", "C"), field(GeneralApi.fetch(client, "P", FieldCriteria.lessThan("sku", "D"), List.of("sku")), "sku"));
        // Sorted A, B, C, D, the rows from index 1 up to but not including 3 are B and C.
        assertEquals(List.of("B", "C"), field(GeneralApi.fetch(client, "P", null, List.of("sku"), null, 1L, 3L), "sku"));
        // A projection on sku alone returns maps with only that key, for the two SKUs in the set.
        assertEquals(List.of(Map.of("sku", "A"), Map.of("sku", "B")),
                GeneralApi.fetch(client, "P", FieldCriteria.inSet("sku", List.of("A", "B")), List.of("sku"), List.of("sku"), null, null));
        assertEquals(List.of(Map.of("sku", "D", "label", "LD")),
                GeneralApi.fetch(client, "P", CommonCriterias.skuEqual("D"), null, List.of("sku", "label"), null, null));

        // LinkedHashMap runs the wrappers in the listed order.
        Map<String, Fetcher> wrappers = new LinkedHashMap<>();
        wrappers.put("P", (c, cr) -> ProductApi.fetchProducts(c, cr, null));
        wrappers.put("PAM", ProductApi::fetchProductMetas);
        wrappers.put("PXAM", ProductApi::fetchProductExtensionMetas);
        wrappers.put("C", (c, cr) -> CustomerApi.fetchCustomers(c, cr, null));
        wrappers.put("CAM", CustomerApi::fetchCustomerMetas);
        wrappers.put("CXAM", CustomerApi::fetchCustomerExtensionMetas);
        wrappers.put("UG", (c, cr) -> UserGroupApi.fetchUserGroups(c));
        wrappers.put("Q", (c, cr) -> QuoteApi.fetch(c, cr, null));
        wrappers.put("QTT", (c, cr) -> QuoteApi.fetchQuoteTypes(c, cr, null));
        wrappers.put("QTTAM", (c, cr) -> QuoteApi.fetchQuoteTypeMetadata(c, cr, null));
        wrappers.put("QAM", (c, cr) -> QuoteApi.fetchQuoteMetadata(c, cr, null));
        wrappers.put("CT", (c, cr) -> ContractApi.fetch(c, cr, null));
        wrappers.put("CTT", (c, cr) -> ContractApi.fetchContractTermTypes(c, cr, null));
        wrappers.put("CTTAM", (c, cr) -> ContractApi.fetchContractTermTypeMetadata(c, cr, null));
        wrappers.put("CTAM", (c, cr) -> ContractApi.fetchContractMetadata(c, cr, null));
        wrappers.put("PG", PriceGridApi::fetchPriceGrids);
        wrappers.put("PGIM", PriceGridApi::fetchPriceGridMetas);
        wrappers.put("PL", PriceListApi::fetchPriceLists);
        wrappers.put("PLIM", PriceListApi::fetchPriceListMetas);
        wrappers.put("MPL", ManualPriceListApi::fetchManualPriceLists);
        wrappers.put("MPLAM", ManualPriceListApi::fetchManualPriceListMetas);
        wrappers.put("MLTVM", LookupTableApi::fetchMatrixLookupTableMetas);
        wrappers.put("CFS", CalculatedFieldSetApi::fetchCFSes);
        for (Map.Entry<String, Fetcher> wrapper : wrappers.entrySet()) {
            String typeCode = wrapper.getKey();
            // Every record gets the same sku and customerId and a uniqueName equal to its type
            // code, so the criterion below matches only the record of the current type.
            BaseMap record = add(typeCode, "sku", "W", "customerId", "W", "uniqueName", typeCode);
            // The type code is the assertion message, so a failure names the wrapper that returned
            // the wrong records.
            assertEquals(List.of(record.get("typedId")), field(wrapper.getValue().fetch(client, FieldCriteria.equal("uniqueName", typeCode)), "typedId"), typeCode);
        }
    }

    @Test
    void fetchOneWantsExactlyOneRecord() throws Exception {
        products("A", "B");
        assertEquals("LA", GeneralApi.fetchOne(client, "P", CommonCriterias.skuEqual("A")).get("label"));
        // Zero matches and two matches each fail, with messages that include the type code and the
        // count.
        assertEquals("No P record found!", fails(() -> GeneralApi.fetchOne(client, "P", CommonCriterias.skuEqual("X"))).getMessage());
        assertEquals("Single P record expected, but 2 returned!", fails(() -> GeneralApi.fetchOne(client, "P", null)).getMessage());
    }

    @Test
    void addUpdateAndDeleteRecords() throws Exception {
        BaseMap added = add("P", "sku", "A", "label", "old");
        BaseMap newValues = map("label", "new");
        // The update goes to the "update/P" path with the stored record and only the changed
        // label.
        BaseMap updated = GeneralApi.update(client, "update/P", added, newValues);
        // update writes the old record's typedId into the caller's newValues map.
        assertEquals(added.get("typedId"), newValues.get("typedId"));
        assertEquals("new", updated.get("label"));
        // The stored version becomes 1 after this single update.
        assertEquals(1, updated.get("version"));
        // An empty map of new values is rejected before any change is made.
        assertEquals("Nothing to update", fails(() -> GeneralApi.update(client, "update/P", added, map())).getMessage());

        products("B", "C", "D", "E");
        String b = GeneralApi.fetchOne(client, "P", CommonCriterias.skuEqual("B")).getStringValue("typedId");
        // The four delete variants address a record by type code and typedId, by path and key map,
        // as a batch by path, and by typedId alone.
        assertEquals(b, GeneralApi.delete(client, "P", b).get("typedId"));
        assertEquals("C", GeneralApi.delete(client, "delete/P", map("sku", "C")).get("sku"));
        // Each batch entry reports its own result: status 0 for D, which existed, and -1 for X,
        // which matched nothing.
        List<?> results = GeneralApi.deleteList(client, "delete/P/batch", List.of(map("sku", "D"), map("sku", "X")));
        assertEquals(0, ((Map<?, ?>) ((Map<?, ?>) results.get(0)).get("response")).get("status"));
        assertEquals(-1, ((Map<?, ?>) ((Map<?, ?>) results.get(1)).get("response")).get("status"));
        String e = GeneralApi.fetchOne(client, "P", CommonCriterias.skuEqual("E")).getStringValue("typedId");
        assertEquals("E", GeneralApi.deleteId(client, e).get("sku"));
        assertEquals(List.of("A"), field(GeneralApi.fetch(client, "P"), "sku"));
    }

    @Test
    void integrateAndLoadDataUpsertByKey() throws Exception {
        BaseMap a = add("P", "sku", "A", "label", "old");
        // Integrate upserts by sku: A keeps its id and gets the new label, while B is added.
        GeneralApi.integrate(client, "P", List.of(map("sku", "A", "label", "new"), map("sku", "B", "label", "b")));
        List<BaseMap> products = GeneralApi.fetch(client, "P", null, List.of("sku"));
        assertEquals(List.of("new", "b"), field(products, "label"));
        assertEquals(a.get("id"), products.get(0).get("id"));

        // Rows are keyed by name and sku, so the third row (Size, A) overwrites the first. A ends
        // with L and B with M, and one result is returned per input row, three in all.
        List<Integer> loaded = GeneralApi.loadData(client, "PX", List.of(List.of("Size", "A", "S"), List.of("Size", "B", "M"),
                List.of("Size", "A", "L")), List.of("name", "sku", "attribute1"), false, List.of("name", "sku"));
        assertEquals(3, loaded.size());
        assertEquals(List.of("L", "M"), field(GeneralApi.fetch(client, "PX", null, List.of("sku")), "attribute1"));
    }

    @Test
    void massUpdateAndMassDeleteWorkOnTheMatches() throws Exception {
        products("A", "B", "C");
        // lessThan "C" matches A and B, so two records change and the count is returned as a long.
        assertEquals(2L, GeneralApi.massUpdate(client, "P", List.of(new MassEditItem("label", "mass")), FieldCriteria.lessThan("sku", "C")));
        assertEquals(List.of("mass", "mass", "LC"), field(GeneralApi.fetch(client, "P", null, List.of("sku")), "label"));
        assertEquals(1L, GeneralApi.massDelete(client, "P", CommonCriterias.skuEqual("A")));
        // A null criterion with false deletes the two products still left, B and C.
        assertEquals(2L, GeneralApi.massDelete(client, "P", null, false));
        assertTrue(GeneralApi.fetch(client, "P").isEmpty());
    }

    @Test
    void extensionMassEditsNeedANameCriterion() throws Exception {
        add("PX", "name", "Size", "sku", "A");
        add("PX", "name", "Color", "sku", "A");
        add("CX", "name", "Region", "customerId", "C1");
        List<MassEditItem> edit = List.of(new MassEditItem("attribute1", "x"));
        And noName = new And(CommonCriterias.skuEqual("A"));
        And named = new And(FieldCriteria.equal("name", "Size"));
        And region = new And(FieldCriteria.equal("name", "Region"));

        // A null criterion on the product edit and delete and on the customer edit is rejected
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ProductApi.massEditProductExtension(client, edit, null));
        assertThrows(IllegalArgumentException.class, () -> ProductApi.massDeleteProductExtension(client, null));
        assertThrows(IllegalArgumentException.class, () -> CustomerApi.massEditCustomerExtension(client, edit, null));
        fails(() -> CustomerApi.massDeleteCustomerExtension(client, null));
        // A criterion with only a sku condition and no name condition also fails for both
        // extension kinds.
        fails(() -> ProductApi.massEditProductExtension(client, edit, noName));
        fails(() -> ProductApi.massDeleteProductExtension(client, noName));
        fails(() -> CustomerApi.massEditCustomerExtension(client, edit, noName));
        fails(() -> CustomerApi.massDeleteCustomerExtension(client, noName));

        // The name condition narrows the edit to the Size row, so the Color row for the same SKU
        // is untouched.
        assertEquals(1L, ProductApi.massEditProductExtension(client, edit, named));
        assertEquals("x", GeneralApi.fetchOne(client, "PX", named).get("attribute1"));
        assertEquals(1L, ProductApi.massDeleteProductExtension(client, named));
        assertEquals(1L, CustomerApi.massEditCustomerExtension(client, edit, region));
        assertEquals(1L, CustomerApi.massDeleteCustomerExtension(client, region));
        // Only the Color extension row survives, and the single customer extension row is gone.
        assertEquals(List.of("Color"), field(GeneralApi.fetch(client, "PX"), "name"));
        assertTrue(GeneralApi.fetch(client, "CX").isEmpty());
    }
}
