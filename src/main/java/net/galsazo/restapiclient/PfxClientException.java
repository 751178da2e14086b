package net.galsazo.restapiclient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.model.BaseMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side is considered in this context. If a job failed when running on the Pfx server side,
 * it is considered as a successful call to the Pfx REST APIs. But if the Pfx response contains
 * error messages saying the job has failed. This is also a success in REST API point of view.
 *
 * The following failures are not related to the Pfx server, and considered exceptions by this client:
 * <ol>
 * <li>Communication errors with the Pfx server: Network problems, certification</li>
 * <li>Authentication errors: wrong password or token, insufficient rights.</li>
 * </ol>
 */
public class PfxClientException extends IOException {

    private static final Logger log = LoggerFactory.getLogger(PfxClientException.class);

    private int httpStatus;

    private int pfxStatus;

    private BaseMap body;

    private String bodyString;

    public PfxClientException(String message, Throwable cause, int httpStatus, int pfxStatus) {
        super(message, cause);
        this.httpStatus = httpStatus;
        this.pfxStatus = pfxStatus;
        this.body = null;
        this.bodyString = null;
        // Every construction logs at error level, even when the caller later handles the
        // exception.
        log.error(getMessage());
    }

    public PfxClientException(String message) {
        this(message, null);
    }

    public PfxClientException(String message, Throwable cause) {
        this(message, cause, 0, PfxStatus.CODE_FAILURE);
    }

    public PfxClientException(int httpStatus, int pfxStatus, BaseMap body) {
        this(parseMessage(pfxStatus, body), null, httpStatus, pfxStatus);
        // Set after delegating, so getServerStatus() returns null for exceptions built by any
        // other constructor.
        this.body = body;
    }

    public PfxClientException(int httpStatus, int pfxStatus, String bodyString) {
        this(String.format("HTTP request failed, HTTP status code: %d %s",
                httpStatus, PfxStatus.getLabel(pfxStatus)), null, httpStatus, pfxStatus);
        this.bodyString = bodyString;
    }

    /**
     * @param pfxStatus response.status value present in the Pfx Response object body.
     * @param body response body
     * @return the first server message found in the body, else the "data" string of the body,
     * else the general message for the status code
     */
    private static String parseMessage(int pfxStatus, BaseMap body) {
        // The first non-null server message wins, then a string "data" value, and otherwise the
        // status label.
        List<String> serverMessages = getServerMessages(body);
        if (!serverMessages.isEmpty() && serverMessages.get(0) != null) {
            return serverMessages.get(0);
        }

        String serverMessage = getServerMessage(body);
        if (serverMessage != null) {
            return serverMessage;
        }

        return String.format("Pfx returned status code: %d %s",
                pfxStatus, PfxStatus.getLabel(pfxStatus));
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public int getPfxStatus() {
        return pfxStatus;
    }

    public boolean isUnauthorized() {
        return httpStatus == 401;
    }

    public Integer getServerStatus() {
        if (body == null) {
            return null;
        }
        BaseMap responseField = body.getMapValue("response");
        // Reads status inside "response" when present, else at top level.
        return responseField == null ? body.getIntValue("status") : responseField.getIntValue("status");
    }

    public static String getServerMessage(BaseMap body) {
        BaseMap responseField = body.getMapValue("response");

        // Only a string "data" counts; lists and maps give null. body must not be null.
        Object data = responseField == null ? body.get("data")
                : responseField instanceof Map ? responseField.get("data") : null;

        return data instanceof String ? (String) data : null;
    }

    /**
     * Collects error messages from two places:
     * 1. the "message" values of the entries in "data" (inside "response" if present, else at top level);
     * 2. the entries of the top level "errors" list, either plain strings or maps of field name to
     *    an object with an "errorMessage" value (reported as "field: message").
     *
     * @param body response body
     * @return List of error messages for non-zero Pfx status codes. May have multiple values.
     */
    public static List<String> getServerMessages(BaseMap body) {
        ArrayList<String> retVal = new ArrayList<>();
        BaseMap responseField = body.getMapValue("response");
        // "data" is read inside "response" when present, but "errors" is always read at top level.
        BaseMap newBody = responseField != null ? responseField : body;
        List<?> dataField = newBody.getListValueInclSingleMaps("data");
        if (dataField != null) {
            for (Object elem : dataField) {
                if (elem instanceof BaseMap) {
                    String message = ((BaseMap) elem).getStringValue("message");
                    if (message != null) {
                        retVal.add(message);
                    }
                }
            }
        }

        List<?> errorsField = body.getListValueInclSingleMaps("errors");
        if (errorsField != null) {
            for (Object elem : errorsField) {
                if (elem instanceof String) {
                    retVal.add((String) elem);
                } else if (elem instanceof Map) {
                    // Example: errors [{"sku": {"errorMessage": "required"}}] gives "sku:
                    // required". Entries whose value is not a map are skipped.
                    for (Map.Entry<String, Object> entry : ((Map<String, Object>) elem).entrySet()) {
                        if(entry.getValue() instanceof Map) {
                            String message = ((BaseMap) entry.getValue()).getStringValue("errorMessage");
                            if (message != null) {
                                retVal.add(String.format("%s: %s", entry.getKey(), message));
                            }
                        }
                    }
                }
            }
        }

        return retVal;
    }

    public String getBodyString() {
        return bodyString;
    }

}
