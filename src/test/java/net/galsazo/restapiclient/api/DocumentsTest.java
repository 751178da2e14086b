/*
 * Exercises the quote and contract services against the test server inherited from StandInTest,
 * covering saving, fetching by unique name, adding line items, submitting and deleting. It also
 * runs add, fetch, update and delete round trips for their type and metadata records through one
 * shared helper. The four small functional interfaces let method references from QuoteApi and
 * ContractApi be passed into that helper, so one sequence checks each group of services. The last
 * test seeds records with the inherited add helper for the admin, preference, business role and
 * e-mail template services, then checks them through GeneralApi.fetch.
 */
package net.galsazo.restapiclient.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.StandInTest;
import net.galsazo.restapiclient.criteria.Criterion;
import net.galsazo.restapiclient.model.BaseMap;

import org.junit.jupiter.api.Test;

/** Quotes, contracts, their types and metadata, and the admin, preference, role and e-mail template services. */
class DocumentsTest extends StandInTest {

    /**
     * Generic add shape, used with T bound to Map<String, Object>, so an add method that takes a
     * map of values and returns the stored record fits as a method reference.
     */
    private interface Call<T> {
        T run(PfxClient client, T value) throws PfxClientException;
    }

    /**
     * Fetch shape with a criterion and a list of sort fields; the round-trip helper passes null
     * for both.
     */
    private interface Fetch {
        List<BaseMap> run(PfxClient client, Criterion criterion, List<String> sortBy) throws PfxClientException;
    }

    /**
     * Update shape that takes the stored record as old and only the changed fields as values, and
     * returns the record after the update.
     */
    private interface Update {
        BaseMap run(PfxClient client, Map<String, Object> old, Map<String, Object> values) throws PfxClientException;
    }

    /**
     * Delete shape keyed by the record's typedId string.
     */
    private interface Delete {
        BaseMap run(PfxClient client, String typedId) throws PfxClientException;
    }

    /**
     * Reads the document's lineItems list and projects one field from each item in item order, so
     * a document with items A, B, C and field "sku" gives [A, B, C].
     */
    private static List<Object> lineItems(BaseMap document, String field) {
        return field((List<BaseMap>) document.get("lineItems"), field);
    }

    /** Adds, fetches, updates and deletes one record through the four helpers of a type. */
    private void addFetchUpdateDelete(Call<Map<String, Object>> add, Fetch fetch, Update update, Delete delete) throws PfxClientException {
        // The cast assumes the add method returns a BaseMap at runtime, and it throws
        // ClassCastException if it does not. The record is later compared by equality with fetched
        // results, so the server-assigned id and typedId are part of that check.
        BaseMap added = (BaseMap) add.run(client, map("uniqueName", "Standard"));
        // Expects the type to hold exactly the one record just added, so any leftover record of
        // the same type fails this line.
        assertEquals(List.of(added), fetch.run(client, null, null));
        assertEquals("Renamed", update.run(client, added, map("label", "Renamed")).get("label"));
        // The record is deleted by typedId, and the returned record must carry the same numeric id
        // as the one that was added.
        assertEquals(added.get("id"), delete.run(client, added.getStringValue("typedId")).get("id"));
        assertTrue(fetch.run(client, null, null).isEmpty());
    }

    @Test
    void quotesAreSavedExtendedSubmittedAndDeleted() throws Exception {
        // No uniqueName is sent, so this creates a new quote and the server assigns the name that
        // the rest of the test reads back.
        BaseMap quote = QuoteApi.save(client, map("label", "Offer")).get(0);
        String name = quote.getStringValue("uniqueName");
        assertEquals("DRAFT", quote.get("status"));
        assertEquals("Offer", QuoteApi.fetch(client, name).get("label"));
        // An unknown name yields null instead of an exception.
        assertNull(QuoteApi.fetch(client, "P-999"));

        // Adds SKU A with a quantity input and a null parent, which is why its parent reads back
        // as null below.
        QuoteApi.addProduct(client, quote, "A", List.of(map("name", "quantity", "value", 2)), null);
        // Adds B and C under parent "folder". The expected items A, B, C show that the earlier A
        // survives even though the quote object from before that call is passed in.
        BaseMap extended = QuoteApi.addProducts(client, quote, List.of(map("sku", "B"), map("sku", "C")), "folder").get(0);
        assertEquals(List.of("A", "B", "C"), lineItems(extended, "sku"));
        // Arrays.asList is used because List.of rejects null elements, and A has no parent.
        assertEquals(java.util.Arrays.asList(null, "folder", "folder"), lineItems(extended, "parent"));

        // Saving with an existing uniqueName updates that quote in place, so the id stays the
        // same.
        assertEquals(quote.get("id"), QuoteApi.save(client, map("uniqueName", name, "label", "Renamed")).get(0).get("id"));
        // QuoteApi.submit only needs the uniqueName, while ContractApi.submit below takes the
        // whole contract record.
        assertEquals("SUBMITTED", QuoteApi.submit(client, map("uniqueName", name)).get(0).get("status"));
        QuoteApi.delete(client, quote.getStringValue("typedId"));
        assertNull(QuoteApi.fetch(client, name));
    }

    @Test
    void quoteTypesAndMetadata() throws Exception {
        addFetchUpdateDelete(QuoteApi::addQuoteType, QuoteApi::fetchQuoteTypes, QuoteApi::updateQuoteType, QuoteApi::deleteQuoteType);
        addFetchUpdateDelete(QuoteApi::addQuoteTypeMetadata, QuoteApi::fetchQuoteTypeMetadata, QuoteApi::updateQuoteTypeMetadata,
                QuoteApi::deleteQuoteTypeMetadata);
        addFetchUpdateDelete(QuoteApi::addQuoteMetadata, QuoteApi::fetchQuoteMetadata, QuoteApi::updateQuoteMetadata, QuoteApi::deleteQuoteMetadata);
    }

    @Test
    void contractsAreSavedExtendedSubmittedAndDeleted() throws Exception {
        BaseMap contract = ContractApi.save(client, map("label", "Deal")).get(0);
        String name = contract.getStringValue("uniqueName");
        assertEquals("Deal", ContractApi.fetch(client, name).get("label"));
        assertNull(ContractApi.fetch(client, "C-999"));

        // Each term type name becomes one line item, in the given order, and every item gets
        // "root" as its parent.
        BaseMap extended = ContractApi.addItems(client, contract, List.of("Rebate", "Discount"), "root").get(0);
        assertEquals(List.of("Rebate", "Discount"), lineItems(extended, "contractTermType"));
        assertEquals(List.of("root", "root"), lineItems(extended, "parent"));
        assertEquals("SUBMITTED", ContractApi.submit(client, contract).get(0).get("status"));
        ContractApi.delete(client, contract.getStringValue("typedId"));
        assertNull(ContractApi.fetch(client, name));
    }

    @Test
    void contractTermTypesAndMetadata() throws Exception {
        addFetchUpdateDelete(ContractApi::addContractTermType, ContractApi::fetchContractTermTypes, ContractApi::updateContractTermType,
                ContractApi::deleteContractTermType);
        addFetchUpdateDelete(ContractApi::addContractTermTypeMetadata, ContractApi::fetchContractTermTypeMetadata,
                ContractApi::updateContractTermTypeMetadata, ContractApi::deleteContractTermTypeMetadata);
        addFetchUpdateDelete(ContractApi::addContractMetadata, ContractApi::fetchContractMetadata, ContractApi::updateContractMetadata,
                ContractApi::deleteContractMetadata);
    }

    @Test
    void adminPreferenceRoleAndEmailTemplateServices() throws Exception {
        // A job status record is seeded as RUNNING, and cancelJob addresses it by its numeric id.
        long job = add("JST", "status", "RUNNING").getLongValue("id");
        // The cancel response wraps the affected job in a "data" list, and its first entry must
        // now be CANCELLED.
        assertEquals("CANCELLED", ((Map<?, ?>) AdminApi.cancelJob(client, job).getListValue("data").get(0)).get("status"));

        // Both preferences share the name "mine" and differ only by type, so the delete below must
        // pick one by type.
        add("PREF", "type", "grid", "name", "mine");
        add("PREF", "type", "list", "name", "mine");
        assertEquals("grid", PreferenceApi.deletePreference(client, "grid", map("name", "mine")).get("type"));
        // Only the grid preference is removed, and the list preference with the same name stays.
        assertEquals(List.of("list"), field(GeneralApi.fetch(client, "PREF"), "type"));

        add("BR", "uniqueName", "Approver");
        BusinessRoleApi.deleteBusinessRole(client, map("uniqueName", "Approver"));
        assertTrue(GeneralApi.fetch(client, "BR").isEmpty());

        // A stored quote is needed so testexec has an approvable to resolve from this typedId.
        String quote = QuoteApi.save(client, map("label", "Offer")).get(0).getStringValue("typedId");
        BaseMap config = EmailTemplateApi.testexec(client, "approval", "QUOTE", quote, "APPROVED", List.of("trace")).get(0);
        assertEquals("approval", config.get(EmailTemplateApi.TEMPLATE_KEY));
        assertEquals("Offer", config.getMapValue("approvable").get("label"));
        // An unknown typedId with null status and trace arguments makes the call fail with HTTP
        // 404.
        assertEquals(404, fails(() -> EmailTemplateApi.testexec(client, "approval", "QUOTE", "999.Q", null, null)).getHttpStatus());
    }
}
