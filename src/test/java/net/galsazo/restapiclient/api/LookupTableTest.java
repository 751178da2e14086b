/*
 * Tests LookupTableApi on the inherited test server: finding tables by name, id and criteria;
 * integrating, filtering, deleting and mass-updating values; copying values to a second client;
 * reading matrix metadata; and updating or deleting a table together with its values. The table
 * helper seeds one current table and returns its id. The values helper renders a table's values as
 * name=value strings sorted by name, so assertions compare plain string lists. The copy test
 * builds a second PfxClient on the same server URL and records each request body it sends through
 * an OkHttp interceptor.
 */
package net.galsazo.restapiclient.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.StandInTest;
import net.galsazo.restapiclient.criteria.FieldCriteria;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.restapiclient.model.MassEditItem;

import okio.Buffer;

import org.junit.jupiter.api.Test;

/** LookupTableApi: tables, their values and matrix metadata. */
class LookupTableTest extends StandInTest {

    /**
     * Seeds an ACTIVE table whose validAfter is in the past, without a simulation set, so name
     * lookups treat it as the current version.
     */
    private long table(String name) throws PfxClientException {
        return add("LT", "uniqueName", name, "status", "ACTIVE", "validAfter", "2020-01-01").getLongValue("id");
    }

    /**
     * No criterion is used, and results are sorted by name, so values b=2 and a=10 give ["a=10",
     * "b=2"].
     */
    private List<String> values(long table) throws PfxClientException {
        return LookupTableApi.fetchLookupTableValues(client, table, null, List.of("name")).stream()
                .map(v -> v.get("name") + "=" + v.get("value")).collect(Collectors.toList());
    }

    @Test
    void tablesAreFoundByCriteriaIdAndCurrentName() throws Exception {
        long current = table("Rates");
        // Three decoys share the name Rates but are inactive, valid only far in the future, or
        // belong to simulation set S1. The name lookup below must skip all three and return the
        // first table.
        add("LT", "uniqueName", "Rates", "status", "INACTIVE", "validAfter", "2020-01-01");
        add("LT", "uniqueName", "Rates", "status", "ACTIVE", "validAfter", "2999-01-01");
        add("LT", "uniqueName", "Rates", "status", "ACTIVE", "validAfter", "2020-01-01", "simulationSet", "S1");
        long other = table("Discounts");

        assertEquals(current, LookupTableApi.fetchLookupTableByName(client, "Rates").getLongValue("id"));
        assertEquals("Discounts", LookupTableApi.fetchLookupTableById(client, other).get("uniqueName"));
        // Only the decoys are filtered out here. The expected order puts Discounts before Rates
        // even though Rates was added first.
        assertEquals(List.of(other, current), LookupTableApi.fetchLookupTables(client, FieldCriteria.lessOrEqual("validAfter", "2020-01-01"))
                .stream().filter(t -> "ACTIVE".equals(t.get("status")) && t.get("simulationSet") == null)
                .map(t -> t.getLongValue("id")).collect(Collectors.toList()));
        assertEquals(other, LookupTableApi.fetchLookupTable(client, FieldCriteria.equal("uniqueName", "Discounts")).getLongValue("id"));
    }

    @Test
    void valuesAreIntegratedFetchedDeletedAndMassUpdated() throws Exception {
        long table = table("Rates");
        LookupTableApi.integrateLookupTableValues(client, table, List.of(map("name", "b", "value", 2), map("name", "a", "value", 1)));
        LookupTableApi.integrateLookupTableValue(client, table, map("name", "c", "value", 3));
        // Integrating an existing name overwrites its value instead of adding a row, so values end
        // up as a=10, b=2, c=3 with three entries.
        LookupTableApi.integrateLookupTableValue(client, table, map("name", "a", "value", 10));
        assertEquals(List.of("a=10", "b=2", "c=3"), values(table));
        // Values over 2 are c=3 and a=10, and sorting by value gives c before a.
        assertEquals(List.of("c", "a"),
                field(LookupTableApi.fetchLookupTableValues(client, table, FieldCriteria.greaterThan("value", 2), List.of("value")), "name"));

        // The delete reports the number of removed rows as the string "1", not as a number.
        assertEquals("1", LookupTableApi.deleteLookupTableValues(client, table, FieldCriteria.equal("name", "b")));
        LookupTableApi.massUpdate(client, table, List.of(new MassEditItem("value", 0)), FieldCriteria.equal("name", "a"));
        assertEquals(List.of("a=0", "c=3"), values(table));
        // This overload addresses the table by name, and a null criterion updates every remaining
        // value, so both a and c become 7.
        LookupTableApi.massUpdate(client, "Rates", List.of(new MassEditItem("value", 7)), null);
        assertEquals(List.of("a=7", "c=7"), values(table));
        assertEquals(404, fails(() -> LookupTableApi.fetchLookupTableValues(client, 999, null, null)).getHttpStatus());
    }

    @Test
    void valuesAreCopiedWithoutTheSourceRecordFields() throws Exception {
        long source = table("Rates");
        LookupTableApi.integrateLookupTableValues(client, source, List.of(map("name", "a", "value", 1), map("name", "b", "value", 2)));
        // The destination client talks to the same server, and try-with-resources closes it when
        // the block ends.
        try (PfxClient destination = newClient(standIn.url())) {
            List<String> sent = new ArrayList<>();
            // body() is written without a null check, so this interceptor works only while every
            // request the destination client sends carries a body.
            destination.getBuilder().addInterceptor(chain -> {
                Buffer body = new Buffer();
                chain.request().body().writeTo(body);
                sent.add(body.readUtf8());
                return chain.proceed(chain.request());
            });
            // This add is the first recorded request body, which makes index 1 below the body sent
            // by the copy.
            long target = GeneralApi.add(destination, "LT", map("uniqueName", "Copy")).getLongValue("id");
            // The criterion limits the copy to the value named b, so exactly one row arrives in
            // the target table.
            LookupTableApi.copyValuesToEnvironment(client, destination, source, target, FieldCriteria.equal("name", "b"));

            List<BaseMap> copies = LookupTableApi.fetchLookupTableValues(destination, target, null, null);
            assertEquals(1, copies.size());
            assertEquals(2, copies.get(0).get("value"));
            // The copied row is attached to the target table, not the source table.
            assertEquals(target, copies.get(0).getLongValue("lookupTableId"));
            // The copy request must not carry the source row's identity, parent link, version or
            // timestamp fields.
            for (String field : List.of("typedId", "lookupTableTypedId", "version", "createDate", "lastUpdateDate")) {
                assertFalse(sent.get(1).contains(field), sent.get(1));
            }
        }
    }

    @Test
    void matrixMetadataIsOneNoneOrTooMany() throws Exception {
        long table = table("Matrix");
        // attribute1 gets one metadata row, attribute2 gets two and attribute3 none, which covers
        // the single, too-many and missing cases below.
        add("MLTVM", "lookupTableId", table, "fieldName", "attribute1", "label", "Size");
        add("MLTVM", "lookupTableId", table, "fieldName", "attribute2", "label", "A");
        add("MLTVM", "lookupTableId", table, "fieldName", "attribute2", "label", "B");
        assertEquals("Size", LookupTableApi.fetchMatrixLookupTableMeta(client, table, "attribute1").get("label"));
        assertNull(LookupTableApi.fetchMatrixLookupTableMeta(client, table, "attribute3"));
        // Two rows match attribute2, so the single-row lookup fails instead of choosing one.
        fails(() -> LookupTableApi.fetchMatrixLookupTableMeta(client, table, "attribute2"));
        assertEquals(3, LookupTableApi.fetchMatrixLookupTableMetas(client, table).size());
    }

    @Test
    void tablesAreUpdatedAndDeletedWithTheirValues() throws Exception {
        long table = table("Rates");
        LookupTableApi.integrateLookupTableValue(client, table, map("name", "a", "value", 1));
        // The stored record is fetched so the update receives the current record as its old
        // argument.
        BaseMap old = LookupTableApi.fetchLookupTableById(client, table);
        assertEquals("Renamed", LookupTableApi.updateLookupTable(client, old, map("label", "Renamed")).get("label"));

        // Deleting by uniqueName alone returns the deleted table, whose id must match.
        assertEquals(table, LookupTableApi.deleteLookupTable(client, map("uniqueName", "Rates")).getLongValue("id"));
        // The table's values go with it: fetching them gives 404, and no LTV records remain.
        assertEquals(404, fails(() -> LookupTableApi.fetchLookupTableValues(client, table, null, null)).getHttpStatus());
        assertTrue(GeneralApi.fetch(client, "LTV").isEmpty());
    }
}
