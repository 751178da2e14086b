/*
 * Unit tests that need no server. They serialize criteria with the client's default Jackson mapper
 * and compare exact JSON strings, and they check typed-id splitting and PfxClient's URL building.
 * Because the comparisons are exact, they also fix the property order: _constructor first; then
 * operator, fieldName and value for field criteria; and criteria before operator for And and Or.
 */
package net.galsazo.restapiclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.criteria.And;
import net.galsazo.restapiclient.criteria.CommonCriterias;
import net.galsazo.restapiclient.criteria.FieldCriteria;
import net.galsazo.restapiclient.criteria.Or;
import net.galsazo.restapiclient.util.TypedIdUtils;

import org.junit.jupiter.api.Test;

/** The jobs that need no server: criteria JSON, typed ids and URLs. */
class CriteriaAndUrlTest {

    /**
     * JSON prefix shared by every criterion; it is left open so that the helpers can append the
     * remaining properties and the closing brace.
     */
    private static final String AC = "{\"_constructor\":\"AdvancedCriteria\",";

    private static String json(Object value) throws Exception {
        return PfxClient.DEFAULT_OBJECT_MAPPER.writeValueAsString(value);
    }

    private static String field(String operator, String value) {
        // For example, field("equals", "1") yields the prefix plus
        // "operator":"equals","fieldName":"f","value":1}. The value is passed already in JSON
        // form, so string values must arrive quoted.
        return AC + "\"operator\":\"" + operator + "\",\"fieldName\":\"f\",\"value\":" + value + "}";
    }

    @Test
    void fieldCriteriaFactoriesWriteTheirOperator() throws Exception {
        // Map.of takes at most ten pairs, which is enough for these six; the twelve text operators
        // below need Map.ofEntries.
        Map<String, FieldCriteria> numeric = Map.of("equals", FieldCriteria.equal("f", 1), "notEqual", FieldCriteria.notEqual("f", 1),
                "greaterThan", FieldCriteria.greaterThan("f", 1), "lessThan", FieldCriteria.lessThan("f", 1),
                "greaterOrEqual", FieldCriteria.greaterOrEqual("f", 1), "lessOrEqual", FieldCriteria.lessOrEqual("f", 1));
        for (Map.Entry<String, FieldCriteria> c : numeric.entrySet()) {
            // Map.of iteration order is unspecified, which does not matter here because each entry
            // is checked on its own.
            assertEquals(field(c.getKey(), "1"), json(c.getValue()));
        }
        Map<String, FieldCriteria> text = Map.ofEntries(Map.entry("contains", FieldCriteria.contains("f", "a")),
                Map.entry("notContains", FieldCriteria.notContains("f", "a")), Map.entry("startsWith", FieldCriteria.startsWith("f", "a")),
                Map.entry("endsWith", FieldCriteria.endsWith("f", "a")), Map.entry("notStartsWith", FieldCriteria.notStartsWith("f", "a")),
                Map.entry("notEndsWith", FieldCriteria.notEndsWith("f", "a")), Map.entry("iContains", FieldCriteria.iContains("f", "a")),
                Map.entry("iNotContains", FieldCriteria.iNotContains("f", "a")), Map.entry("iStartsWith", FieldCriteria.iStartsWith("f", "a")),
                Map.entry("iEndsWith", FieldCriteria.iEndsWith("f", "a")), Map.entry("iNotStartsWith", FieldCriteria.iNotStartsWith("f", "a")),
                Map.entry("iNotEndsWith", FieldCriteria.iNotEndsWith("f", "a")));
        for (Map.Entry<String, FieldCriteria> c : text.entrySet()) {
            assertEquals(field(c.getKey(), "\"a\""), json(c.getValue()));
        }
        // Collection values serialize as JSON arrays.
        assertEquals(field("inSet", "[1,2]"), json(FieldCriteria.inSet("f", List.of(1, 2))));
        assertEquals(field("notInSet", "[1,2]"), json(FieldCriteria.notInSet("f", List.of(1, 2))));
        // the null value is left out by the mapper
        assertEquals(AC + "\"operator\":\"isNull\",\"fieldName\":\"f\"}", json(FieldCriteria.isNull("f")));
        assertEquals(AC + "\"operator\":\"notNull\",\"fieldName\":\"f\"}", json(FieldCriteria.notNull("f")));
    }

    @Test
    void andOrNestAndGrowWithAddCriterion() throws Exception {
        // The constructor takes an initial criterion and addCriterion appends after it, so the
        // JSON lists 1 before 2.
        Or or = new Or(FieldCriteria.equal("f", 1));
        or.addCriterion(FieldCriteria.equal("f", 2));
        And and = new And();
        and.addCriterion(or);
        // The Or is nested whole inside the And's criteria array, which shows that an And built
        // empty accepts criteria later.
        assertEquals(AC + "\"criteria\":[" + AC + "\"criteria\":[" + field("equals", "1") + "," + field("equals", "2")
                + "],\"operator\":\"or\"}],\"operator\":\"and\"}", json(and));
    }

    @Test
    void commonCriteriasBuildTheirFilters() throws Exception {
        // Format templates: "and" wraps a comma-joined list of criteria in an And, and "eq" is one
        // equals criterion whose value is given in JSON form.
        String and = AC + "\"criteria\":[%s],\"operator\":\"and\"}";
        String eq = AC + "\"operator\":\"equals\",\"fieldName\":\"%s\",\"value\":%s}";
        // An empty filter still writes "criteria":[] rather than leaving the array out.
        assertEquals(String.format(and, ""), json(CommonCriterias.criteriaEmpty()));
        assertEquals(String.format(and, String.format(eq, "sku", "\"A\"")), json(CommonCriterias.skuEqual("A")));
        assertEquals(String.format(and, String.format(eq, "lookupTableId", "7")), json(CommonCriterias.lookupTableEqual(7)));
        assertEquals(String.format(and, String.format(eq, "lookupTableId", "7") + "," + String.format(eq, "fieldName", "\"x\"")),
                json(CommonCriterias.lookupTableFieldNameEqual(7, "x")));

        // An active-current filter is an And of uniqueName equals, status equals ACTIVE and
        // validAfter lessOrEqual today, followed by a simulationSet test. Today comes from
        // LocalDate.now(), so a run crossing midnight could see two different dates.
        String current = String.format(eq, "uniqueName", "\"T\"") + "," + String.format(eq, "status", "\"ACTIVE\"") + ","
                + AC + "\"operator\":\"lessOrEqual\",\"fieldName\":\"validAfter\",\"value\":\"" + LocalDate.now() + "\"},";
        // A null simulation set gives an isNull criterion, and a given one gives an equals
        // criterion.
        assertEquals(String.format(and, current + AC + "\"operator\":\"isNull\",\"fieldName\":\"simulationSet\"}"),
                json(CommonCriterias.lookupTableActiveCurrent("T", null)));
        assertEquals(String.format(and, current + String.format(eq, "simulationSet", "\"S\"")),
                json(CommonCriterias.lookupTableActiveCurrent("T", "S")));
    }

    @Test
    void typedIdsSplitAtTheDot() {
        // The id is the part before the dot, read either as a long or as a string.
        assertEquals(42L, TypedIdUtils.getId("42.P"));
        assertEquals("42", TypedIdUtils.getIdAsString("42.P"));
        // A typed id without a dot fails with StringIndexOutOfBoundsException.
        assertThrows(StringIndexOutOfBoundsException.class, () -> TypedIdUtils.getId("42"));
    }

    @Test
    void singleSignOnUrlNeedsEveryPart() {
        // The path is base, galsazo, partition, saml/signon and then the config name. A trailing
        // slash on the base is not doubled, and RelayState is appended only when it is given.
        assertEquals("https://h/galsazo/p/saml/signon/cfg", PfxClient.getSingleSignOnUrl("https://h", "p", "cfg", null));
        assertEquals("https://h/galsazo/p/saml/signon/cfg?RelayState=r", PfxClient.getSingleSignOnUrl("https://h/", "p", "cfg", "r"));
        // A null base URL, an empty partition and a null config name each give null instead of a
        // URL.
        assertNull(PfxClient.getSingleSignOnUrl(null, "p", "cfg", null));
        assertNull(PfxClient.getSingleSignOnUrl("https://h", "", "cfg", null));
        assertNull(PfxClient.getSingleSignOnUrl("https://h", "p", null, null));
    }

    @Test
    void baseUrlEndsWithGalsazoAndThePartition() {
        // A trailing slash or an existing /galsazo segment on the base yields no duplicates, and
        // each result ends with a slash.
        assertEquals("https://h/galsazo/p/", new PfxClient("https://h", "p").getBaseUrl());
        assertEquals("https://h/galsazo/p/", new PfxClient("https://h/", "p").getBaseUrl());
        assertEquals("https://h/galsazo/p/", new PfxClient("https://h/galsazo", "p").getBaseUrl());
        // An ftp URL is rejected by the constructor.
        assertThrows(IllegalArgumentException.class, () -> new PfxClient("ftp://h", "p"));
    }
}
