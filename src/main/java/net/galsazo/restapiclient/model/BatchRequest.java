/*
 * An ordered list of BaseRequest maps with no behaviour beyond ArrayList.
 */
package net.galsazo.restapiclient.model;

import java.util.ArrayList;

public class BatchRequest extends ArrayList<BaseRequest> {

}
