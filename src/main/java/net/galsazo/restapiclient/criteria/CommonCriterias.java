/*
 * Prebuilt And criteria for frequent lookups. Each wraps one or more FieldCriteria, and
 * criteriaEmpty yields an And whose criteria list is empty.
 */
package net.galsazo.restapiclient.criteria;

import net.galsazo.restapiclient.util.DateUtils;

public class CommonCriterias {
    
    public static And criteriaEmpty() {
        return new And();
    }
    
    public static And skuEqual(String sku) {
        return new And(FieldCriteria.equal("sku", sku));
    }
    
    public static And lookupTableEqual(long lookupTableId) {
        return new And(FieldCriteria.equal("lookupTableId", lookupTableId));
    }
    
    public static And lookupTableActiveCurrent(String uniqueName, String simulationSet) {
        // All four conditions must hold: uniqueName matches, status is ACTIVE, and validAfter is
        // at or before the current date string from DateUtils. A null simulationSet becomes an
        // isNull test rather than an equals test against null.
        return new And(
                FieldCriteria.equal("uniqueName", uniqueName),
                FieldCriteria.equal("status", "ACTIVE"),
                FieldCriteria.lessOrEqual("validAfter", DateUtils.getCurrentDateString()),
                simulationSet == null ?
                        FieldCriteria.isNull("simulationSet") :
                        FieldCriteria.equal("simulationSet", simulationSet));
    }
    
    public static And lookupTableFieldNameEqual(long lookupTableId, String fieldName) {
        return new And(
                FieldCriteria.equal("lookupTableId", lookupTableId),
                FieldCriteria.equal("fieldName", fieldName));
    }

}
