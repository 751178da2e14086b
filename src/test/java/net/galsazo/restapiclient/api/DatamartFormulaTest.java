/*
 * Integration tests of the datamart, upload and formula APIs, each test on its own fresh
 * partition. Rows loaded through DatamartApi are read back by paging, sorting, filtering and CSV
 * export, and CSV files reach a datamart through an upload slot. Formulas, test executions and
 * workflows are run, debugged and deleted by typed id. Records come back as maps and are compared
 * with Map.of values or through the field helper.
 */
package net.galsazo.restapiclient.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.StandInTest;
import net.galsazo.restapiclient.calls.formulamanager.ExecuteFormula;
import net.galsazo.restapiclient.calls.formulamanager.TestExecute;
import net.galsazo.restapiclient.calls.formulamanager.TestParams;
import net.galsazo.restapiclient.calls.formulamanager.WorkflowTestExecute;
import net.galsazo.restapiclient.criteria.FieldCriteria;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.stub.PfxStandIn;

import okhttp3.MediaType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Datamarts, formulas and uploads. */
class DatamartFormulaTest extends StandInTest {

    @Test
    void datamartsLoadFetchQueryAndDelete() throws Exception {
        // Each row is a list matched position by position to the field-name list.
        DatamartApi.loaddata(client, "Sales", List.of(List.of("A", 10), List.of("B", 20), List.of("A", 30), List.of("C", 5)),
                List.of("sku", "amount"), false);
        List<String> fields = List.of("sku", "amount");
        // The two numbers act as start and end row. Sorted by amount the rows are C 5, A 10, B 20
        // and A 30, so rows 1 to 3, end excluded, are A 10 and B 20.
        assertEquals(List.of(Map.of("sku", "A", "amount", 10), Map.of("sku", "B", "amount", 20)),
                DatamartApi.fetchDatamart(client, "Sales", 1, 3, List.of("amount"), fields, null));
        // With no sort or field list, the equals filter returns the two A rows in load order, 10
        // then 30.
        assertEquals(List.of(10, 30), field(DatamartApi.fetchDatamart(client, "Sales", 0, 10, null, null, FieldCriteria.equal("sku", "A")), "amount"));
        // With "csv" the call returns text: a header line, then rows 0 and 1 by amount, each
        // ending in \n.
        assertEquals("sku,amount\nC,5\nA,10\n", DatamartApi.fetchDatamart(client, "Sales", 0, 2, List.of("amount"), fields, null, "csv"));

        // loaddata also created a DMDS entry named after the datamart.
        BaseMap source = DatamartApi.getFcs(client, "DMDS").get(0);
        assertEquals("Sales", source.get("uniqueName"));
        // These are the distinct sku values among rows with amount above 6: C is filtered out, and
        // A appears once although two of its rows match.
        assertEquals(List.of(Map.of("sku", "A"), Map.of("sku", "B")),
                DatamartApi.datamartColumnValueFetch(client, "DMDS", "Sales", "sku", null, FieldCriteria.greaterThan("amount", 6), 0, 10));

        // Rollups and dataloads are added as plain records of their type codes, then read back
        // through their own getters.
        add(PfxStandIn.ROLLUP_TYPE_CODE, "uniqueName", "Monthly");
        add("DMDL", "uniqueName", "Nightly");
        assertEquals(List.of("Monthly"), field(DatamartApi.getRollups(client), "uniqueName"));
        assertEquals(List.of("Nightly"), field(DatamartApi.fetchDataloads(client), "uniqueName"));

        // Deleting the source by uniqueName removes the datamart too, so a later fetch gives 404.
        assertEquals("Sales", DatamartApi.deleteDMDS(client, "DMDS", map("uniqueName", "Sales")).get("uniqueName"));
        assertEquals(404, fails(() -> DatamartApi.fetchDatamart(client, "Sales", 0, 10, null, null, null)).getHttpStatus());
    }

    @Test
    void csvFilesAreImportedThroughAnUploadSlot(@TempDir Path dir) throws Exception {
        DatamartApi.loaddata(client, "Sales", List.of(List.of("A", "10")), List.of("sku", "amount"), false);
        // The typed id of the source that loaddata created is the import target.
        String source = DatamartApi.getFcs(client, "DMDS").get(0).getStringValue("typedId");
        // The file has CRLF line ends and no final newline; its two rows are appended after the
        // existing A.
        Path file = Files.write(dir.resolve("more.csv"), "sku,amount\r\nB,20\r\nC,30".getBytes(StandardCharsets.UTF_8));
        String slot = UploadApi.newUploadSlot(client);

        // The answer is raw JSON text, checked by substring for the imported row count.
        String answer = DatamartApi.importFile(client, slot, source, "file", MediaType.parse("text/csv"), file);
        assertTrue(answer.contains("\"importedRows\":2"), answer);
        assertEquals(List.of("A", "B", "C"), field(DatamartApi.fetchDatamart(client, "Sales", 0, 10, List.of("sku"), null, null), "sku"));
    }

    @Test
    void uploadSlotsAndFileReading(@TempDir Path dir) throws Exception {
        String slot = UploadApi.newUploadSlot(client);
        assertNotNull(slot);
        UploadApi.deleteSlot(client, slot);
        assertEquals(404, fails(() -> UploadApi.deleteSlot(client, slot)).getHttpStatus());
        // readFile turns CRLF into LF and ends the last line with LF.
        assertEquals("a\nb\n", UploadApi.readFile(Files.write(dir.resolve("f.csv"), "a\r\nb".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void formulasAreExecutedAndDebugged() throws Exception {
        add("F", "uniqueName", "Margin");
        Map<String, Object> inputs = map("price", 10);
        List<Map<String, Object>> expected = List.of(Map.of("resultName", "price", "result", 10));
        // Executing Margin returns each input as a resultName and result pair.
        assertEquals(expected, FormulaApi.executeFormula(client, "Margin", inputs));
        assertEquals(404, fails(() -> FormulaApi.executeFormula(client, "Unknown", inputs)).getHttpStatus());
        // Without a callback, ExecuteFormula gives the same list as FormulaApi.executeFormula.
        assertEquals(expected, new ExecuteFormula(client, "Margin", inputs).execute());

        // A LinkedHashMap keeps the files in call order for the key-list check below.
        Map<String, String> files = new LinkedHashMap<>();
        // With an output format the callback receives each file name and stream. A name is the
        // formula name plus the format as extension, and the pdf content starts with the template
        // name.
        new ExecuteFormula(client, "Margin", inputs, "pdf", "Letter")
                .execute((name, in) -> files.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        new ExecuteFormula(client, "Margin", inputs, "xls").execute((name, in) -> files.put(name, ""));
        assertEquals(List.of("Margin.pdf", "Margin.xls"), List.copyOf(files.keySet()));
        assertTrue(files.get("Margin.pdf").startsWith("Template: Letter\n"));

        BaseMap debug = (BaseMap) ((List<?>) FormulaApi.debugApiFunction(client, "api.vLookup", List.of("T", 1), "", "2024-05-01")).get(0);
        // The debug answer echoes method, parameters and date; the empty item string is left out,
        // while a given item such as A appears below.
        assertEquals(Map.of("parameters", List.of("T", 1), "targetDate", "2024-05-01", "method", "api.vLookup"), debug);
        debug = (BaseMap) ((List<?>) FormulaApi.debugApiFunction(client, "api.vLookup", List.of(), "A", null)).get(0);
        assertEquals("A", debug.get("item"));

        assertEquals(List.of(Map.of("resultName", "x", "result", 1)), new TestExecute(client, map("x", 1)).execute());
        assertEquals(List.of(Map.of("resultName", "step", "result", 2)), new WorkflowTestExecute(client, map("step", 2)).execute());
        // Without a targetDate, TestParams fills in today's ISO date. A LocalDate is written in
        // ISO form, and no item key appears when none is given.
        List<BaseMap> params = new TestParams(client, "return 1", map("item", "A")).execute();
        assertEquals(Map.of("targetDate", LocalDate.now().toString(), "item", "A", "testFormula", "return 1"), params.get(0));
        params = new TestParams(client, "return 1", map("targetDate", LocalDate.of(2024, 5, 1))).execute();
        assertEquals("2024-05-01", params.get(0).get("targetDate"));
        assertFalse(params.get(0).containsKey("item"));
    }

    @Test
    void formulasAndWorkflowsAreDeleted() throws Exception {
        // add returns the stored record, and its typedId is what the delete calls take.
        String formula = add("F", "uniqueName", "Margin").getStringValue("typedId");
        String workflow = add("WF", "uniqueName", "Approval").getStringValue("typedId");
        assertEquals("Margin", FormulaApi.delete(client, formula).get("uniqueName"));
        assertEquals("Approval", WorkflowBuilderApi.delete(client, workflow).get("uniqueName"));
        // After deletion, fetching each type code gives an empty list.
        assertTrue(GeneralApi.fetch(client, "F").isEmpty());
        assertTrue(GeneralApi.fetch(client, "WF").isEmpty());
    }
}
