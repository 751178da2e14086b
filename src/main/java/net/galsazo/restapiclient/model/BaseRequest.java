package net.galsazo.restapiclient.model;

/**
 * May hold data object, which is then serialized as json to data field.
 */
public class BaseRequest extends BaseMap {

    public BaseRequest(Object data) {
        super();
        // Stored as the given object; it becomes JSON only when this map is serialized.
        put("data", data);
    }

}
