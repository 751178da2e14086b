/*
 * Checks that file downloads reach a FileDownloadHandler under the file name the server sends, and
 * that the call wrappers return parsed data, raw text, per-item batch answers or a cancellation
 * error. Each download is captured in an insertion-ordered map from file name to text, so the
 * assertions can check names, order and content together.
 */
package net.galsazo.restapiclient.calls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.StandInTest;
import net.galsazo.restapiclient.api.GeneralApi;
import net.galsazo.restapiclient.api.QuoteApi;
import net.galsazo.restapiclient.calls.general.FetchToFile;
import net.galsazo.restapiclient.client.FileDownloadHandler;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.restapiclient.model.BaseRequest;
import net.galsazo.restapiclient.model.BatchRequest;

import org.junit.jupiter.api.Test;

/** File downloads and the call wrappers. */
class CallsTest extends StandInTest {

    /**
     * Insertion order matters: the assertion that follows the downloads compares the key order
     * with the order of the two calls.
     */
    private final Map<String, String> files = new LinkedHashMap<>();
    /**
     * Reads each whole stream as UTF-8, so only text files can be checked here.
     */
    private final FileDownloadHandler handler = (name, in) -> files.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));

    @Test
    void downloadsGoToTheHandler() throws Exception {
        String quote = QuoteApi.save(client, map("label", "Q")).get(0).getStringValue("uniqueName");
        // Drops the two-character prefix of the quote's unique name, leaving the id that the file
        // call takes.
        String quoteId = quote.substring(2);
        GeneralApi.fetchToFile(client, "quotemanager", quoteId, "Offer", "xlsx", handler);
        String list = add("PL", "label", "L").get("id").toString();
        new FetchToFile(client, ApiManager.PRICELISTMANAGER, list, "Plain", OutputType.PDF).execute(handler);

        // The quote was requested as "xlsx" but is expected under ".xls", so the type is mapped
        // before the request is sent.
        assertEquals(List.of(quote + ".xls", list + ".pdf"), List.copyOf(files.keySet()));
        assertTrue(files.get(quote + ".xls").startsWith("Template: Offer\n"), files.toString());
        assertTrue(files.get(list + ".pdf").contains("\"label\" : \"L\""), files.toString());

        // A plain JSON reply is parsed and returned even when a handler is given; the unchanged
        // file count shows the handler was not called.
        BaseMap parsed = client.post(client.newCall("fetch/PL", new BaseMap()), handler);
        assertEquals(1, parsed.getListValue("data").size());
        assertEquals(2, files.size());

        // An IOException thrown by the handler comes back as a PfxClientException whose cause is
        // that exception.
        PfxClientException unsaved = fails(() -> GeneralApi.fetchToFile(client, "quotemanager", quoteId, "Offer", "xlsx", (name, in) -> {
            throw new IOException("disk full");
        }));
        assertEquals("disk full", unsaved.getCause().getMessage());

        assertThrows(IllegalArgumentException.class, () -> GeneralApi.fetchToFile(client, "nomanager", quoteId, "Offer", "pdf", handler));
        // An unsupported output type is rejected when the object is built, before execute is
        // called.
        assertThrows(IllegalArgumentException.class, () -> new FetchToFile(client, "quotemanager", quoteId, "Offer", "txt"));
    }

    @Test
    void callWrappersReturnDataTextOrBatches() throws Exception {
        add("P", "sku", "A");
        List<BaseMap> data = new CallWrapper(client, "fetch/P", new BaseMap()).execute();
        assertEquals("A", data.get(0).get("sku"));

        CallWrapper cancelled = new CallWrapper(client, "fetch/P", new BaseMap());
        // Cancelling before execute makes execute fail with the message below rather than return
        // data.
        cancelled.cancel();
        assertEquals("Cancelled by the user, but the job is still running on the server!", fails(cancelled::execute).getMessage());

        assertEquals("C", GeneralApi.getResponseObjectSingle(client.post("add/P", "{\"data\":{\"sku\":\"C\"}}")).get("sku"));
        assertTrue(client.postReturningString(client.newCall("fetch/P", new BaseMap()), null).startsWith("{\"response\":{\"status\":0,"));

        BatchRequest batch = new BatchRequest();
        batch.add(new BaseRequest(map("sku", "B")));
        batch.add(new BaseRequest(map("label", "no sku")));
        List<?> results = client.postBatch("integrate/P/batch", batch);
        assertEquals(2, results.size());
        // The second item has no sku, so it gets its own answer with status -4 while the first
        // still succeeds.
        assertEquals(-4, ((Map<?, ?>) ((Map<?, ?>) results.get(1)).get("response")).get("status"));
    }
}
