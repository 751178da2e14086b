/*
 * Disjunction node: CriteriaList's constructor stores the predicates, and the operator() hook here
 * writes "or" into the operator entry.
 */
package net.galsazo.restapiclient.criteria;

import java.util.Collection;

public class Or extends CriteriaList {

    public static final String OPERATOR = "or";

    public Or() {
        super();
    }

    public <T extends Criterion> Or(Collection<T> predicates) {
        super(predicates);
    }

    public Or(Criterion... predicates) {
        super(predicates);
    }

    @Override
    protected void operator() {
        put("operator", OPERATOR);
    }

}
