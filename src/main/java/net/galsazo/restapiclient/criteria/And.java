/*
 * Conjunction node: CriteriaList stores the predicates under criteria, then calls the operator()
 * hook here, which adds "and" as the operator entry.
 */
package net.galsazo.restapiclient.criteria;

import java.util.List;

public class And extends CriteriaList {

    public static final String OPERATOR = "and";

    public And() {
        super();
    }

    public <T extends Criterion> And(List<T> predicates) {
        super(predicates);
    }

    public And(Criterion... predicates) {
        super(predicates);
    }

    @Override
    protected void operator() {
        put("operator", OPERATOR);
    }

}
