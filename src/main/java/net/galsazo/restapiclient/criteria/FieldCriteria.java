/*
 * Builds single-field condition maps. Each static factory passes one operator constant, the field
 * name and the value to the constructor. The constructor stores them under operator, fieldName and
 * value, after the _constructor tag set by AdvancedCriteria. Nothing checks that a value's type
 * suits its operator.
 */
package net.galsazo.restapiclient.criteria;

/**
 * <pre>
 *    FieldCriteria
 *    Criteria format
     "criteria":{"_constructor":"AdvancedCriteria",
     "operator":"equals", "fieldName":"linkedTables.id", "value":"4"}
     "criteria":{"_constructor":"AdvancedCriteria",
     "operator":"or",
     "criteria":[{ "operator":"greaterOrEqual", "fieldName":"orgLevel", "value":"SUBITEM"},
     { "operator":"equals", "fieldName":"isAddedProduct", "value":"true"}]}
 * </pre>
 *
 */
public class FieldCriteria extends AdvancedCriteria {

    /**
     * Operator strings are sent exactly as written, and each constant's name matches its text.
     * Most of them also name the factory method that uses them.
     */
    public static final String equals = "equals";
    public static final String notEqual = "notEqual";
    public static final String greaterThan = "greaterThan";
    public static final String lessThan = "lessThan";
    public static final String greaterOrEqual = "greaterOrEqual";
    public static final String lessOrEqual = "lessOrEqual";
    public static final String contains = "contains";
    public static final String startsWith = "startsWith";
    public static final String endsWith = "endsWith";
    public static final String isNull = "isNull";
    public static final String notNull = "notNull";
    public static final String inSet = "inSet";
    public static final String notInSet = "notInSet";
    public static final String iContains = "iContains";
    public static final String iStartsWith = "iStartsWith";
    public static final String iEndsWith = "iEndsWith";
    public static final String iNotContains = "iNotContains";
    public static final String iNotStartsWith = "iNotStartsWith";
    public static final String iNotEndsWith = "iNotEndsWith";
    public static final String notContains = "notContains";
    public static final String notStartsWith = "notStartsWith";
    public static final String notEndsWith = "notEndsWith";
    public static final String between = "between";
    public static final String betweenInclusive = "betweenInclusive";

    /**
     * Public, so operators that have no factory, such as between, can be built directly. For
     * example, equal("sku", "A1") yields {_constructor: AdvancedCriteria, operator: equals,
     * fieldName: sku, value: A1}, with the keys in that order.
     */
    public FieldCriteria(final String operator, final String fieldName, final Object value) {
        super();
        put("operator", operator);
        put("fieldName", fieldName);
        put("value", value);
    }

    public static FieldCriteria equal(final String fieldName, final Object value) {
        return new FieldCriteria(equals, fieldName, value);
    }

    /**
     * Inside these factories the bare operator name refers to the String constant, not to the
     * method of the same name, because Java keeps fields and methods in separate namespaces.
     */
    public static FieldCriteria notEqual(final String fieldName, final Object value) {
        return new FieldCriteria(notEqual, fieldName, value);
    }

    public static FieldCriteria greaterThan(final String fieldName, final Object value) {
        return new FieldCriteria(greaterThan, fieldName, value);
    }

    public static FieldCriteria lessThan(final String fieldName, final Object value) {
        return new FieldCriteria(lessThan, fieldName, value);
    }

    public static FieldCriteria greaterOrEqual(final String fieldName, final Object value) {
        return new FieldCriteria(greaterOrEqual, fieldName, value);
    }

    public static FieldCriteria lessOrEqual(final String fieldName, final Object value) {
        return new FieldCriteria(lessOrEqual, fieldName, value);
    }

    /**
     * The value entry is still written, holding null, so the map always has all three keys;
     * LinkedHashMap accepts null values.
     */
    public static FieldCriteria isNull(final String fieldName) {
        return new FieldCriteria(isNull, fieldName, null);
    }

    public static FieldCriteria notNull(final String fieldName) {
        return new FieldCriteria(notNull, fieldName, null);
    }

    /**
     * Use List to set value
     */
    public static FieldCriteria inSet(final String fieldName, final Object value) {
        // The value is stored by reference, so a later change to the passed list also shows up in
        // this criterion.
        return new FieldCriteria(inSet, fieldName, value);
    }

    /**
     * Use List to set value
     */
    public static FieldCriteria notInSet(final String fieldName, final Object value) {
        return new FieldCriteria(notInSet, fieldName, value);
    }

    /**
     * The text operators from here on take a String value, while the comparison and set factories
     * above accept any Object.
     */
    public static FieldCriteria contains(final String fieldName, final String value) {
        return new FieldCriteria(contains, fieldName, value);
    }

    public static FieldCriteria notContains(final String fieldName, final String value) {
        return new FieldCriteria(notContains, fieldName, value);
    }

    public static FieldCriteria startsWith(final String fieldName, final String value) {
        return new FieldCriteria(startsWith, fieldName, value);
    }

    public static FieldCriteria endsWith(final String fieldName, final String value) {
        return new FieldCriteria(endsWith, fieldName, value);
    }

    public static FieldCriteria notStartsWith(final String fieldName, final String value) {
        return new FieldCriteria(notStartsWith, fieldName, value);
    }

    public static FieldCriteria notEndsWith(final String fieldName, final String value) {
        return new FieldCriteria(notEndsWith, fieldName, value);
    }

    /**
     * The i-prefixed factories differ from their plain counterparts only in the operator string
     * they write; no matching happens in this class.
     */
    public static FieldCriteria iContains(final String fieldName, final String value) {
        return new FieldCriteria(iContains, fieldName, value);
    }

    public static FieldCriteria iNotContains(final String fieldName, final String value) {
        return new FieldCriteria(iNotContains, fieldName, value);
    }

    public static FieldCriteria iStartsWith(final String fieldName, final String value) {
        return new FieldCriteria(iStartsWith, fieldName, value);
    }

    public static FieldCriteria iEndsWith(final String fieldName, final String value) {
        return new FieldCriteria(iEndsWith, fieldName, value);
    }

    public static FieldCriteria iNotStartsWith(final String fieldName, final String value) {
        return new FieldCriteria(iNotStartsWith, fieldName, value);
    }

    public static FieldCriteria iNotEndsWith(final String fieldName, final String value) {
        return new FieldCriteria(iNotEndsWith, fieldName, value);
    }

}
