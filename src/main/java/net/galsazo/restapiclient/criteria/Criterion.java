package net.galsazo.restapiclient.criteria;

import net.galsazo.restapiclient.model.BaseMap;

/**
 * Use criteria factory methods of specific childern to create specific criteria.
 * No criterion validation is performed in classes constructors.
 * 
 *                     Criterion (abstract)
 *                              | 
 *                 AdvancedCriteria (abstract)
 *                              | 
 *     ----------------------------
 *     |                          |
 * CriteriaList (abstract)    FieldCriteria
 *     |
 *   -----
 *   |   |
 *  And  Or
 *
 */
public abstract class Criterion extends BaseMap {

}
