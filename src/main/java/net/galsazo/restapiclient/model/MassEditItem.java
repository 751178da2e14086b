/*
 * Builds a map with fieldName, massEditOperator and fieldValue entries. The two-argument form uses
 * "=" as the operator.
 */
package net.galsazo.restapiclient.model;

public class MassEditItem extends BaseMap {

    public static String OPERATOR_EQUAL = "=";

    public MassEditItem(String fieldName, Object fieldValue) {
        this(fieldName, OPERATOR_EQUAL, fieldValue);
    }

    public MassEditItem(String fieldName, String operator, Object fieldValue) {
        super();
        put("fieldName", fieldName);
        put("massEditOperator", operator);
        put("fieldValue", fieldValue);
    }

}
