/*
 * Base for every criteria map; the constructor tags it with _constructor set to
 * "AdvancedCriteria".
 */
package net.galsazo.restapiclient.criteria;

public abstract class AdvancedCriteria extends Criterion {

    protected static final String ADVANCED_CRITERIA = "AdvancedCriteria";
    
    public AdvancedCriteria() {
        put("_constructor", ADVANCED_CRITERIA);
    }

}
