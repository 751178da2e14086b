/*
 * Shared base for And and Or: it keeps the child predicates under the criteria key and lets each
 * subclass write its own operator.
 */
package net.galsazo.restapiclient.criteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

public abstract class CriteriaList extends AdvancedCriteria {

    protected CriteriaList() {
        this(new ArrayList<>());
    }

    protected <T extends Criterion> CriteriaList(Collection<T> predicates) {
        super();
        put("criteria", predicates == null ? new ArrayList<>() : predicates);
        // Runs while the subclass constructor has not yet started, so an override must not rely on
        // subclass instance fields.
        operator();
    }

    protected CriteriaList(Criterion... predicates) {
        this(Arrays.stream(predicates).collect(Collectors.toList()));
    }

    protected abstract void operator();

    public CriteriaList addCriterion(Criterion predicate) {
        getListValue("criteria").add(predicate);
        return this;
    }
    
}
