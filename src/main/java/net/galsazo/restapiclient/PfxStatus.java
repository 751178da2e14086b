package net.galsazo.restapiclient;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the status of a response from GalsaZo
 */
public class PfxStatus {
    /** The "success" status code. */
    public static final int CODE_SUCCESS = 0;
    /** The "failure" status code. */
    public static final int CODE_FAILURE = -1;
    /** Status code for successful login. */
    public static final int LOGIN_SUCCESS = -8;

    /** 2-factor-auth error. */
    public static final int CODE_TFA_ERROR = 106;

    // Map of all the pfx status codes that we've known of so far
    public static final Map<Integer,String> PFX_STATUS_CODES_MAP = new HashMap<>();
    static {
        // Keys are the raw numeric codes from a response. Negative and positive codes share this
        // one map, and it stays mutable, so a put anywhere changes what getLabel returns.
        PFX_STATUS_CODES_MAP.put(0,"SUCCESS");
        PFX_STATUS_CODES_MAP.put(-1,"FAILURE");
        PFX_STATUS_CODES_MAP.put(-4,"VALIDATION_ERROR");
        PFX_STATUS_CODES_MAP.put(-5,"LOGIN_INCORRECT");
        PFX_STATUS_CODES_MAP.put(-6,"MAX_LOGIN_ATTEMPTS_EXCEEDED");
        PFX_STATUS_CODES_MAP.put(-7,"LOGIN_REQUIRED");
        // -8 is a second success code besides 0, matching LOGIN_SUCCESS above.
        PFX_STATUS_CODES_MAP.put(-8,"LOGIN_SUCCESS");
        PFX_STATUS_CODES_MAP.put(-90,"TRANSPORT_ERROR");
        PFX_STATUS_CODES_MAP.put(-100,"SERVER_TIMEOUT");
        PFX_STATUS_CODES_MAP.put(100,"SYNTAX_FAILURE");
        PFX_STATUS_CODES_MAP.put(101,"LICENSE_FAILURE");
        PFX_STATUS_CODES_MAP.put(102,"PASSWORD_EXPIRED");
        PFX_STATUS_CODES_MAP.put(103,"PL_CREATE_FAILURE");
        PFX_STATUS_CODES_MAP.put(104,"CALCULATION_FAILURE");
        PFX_STATUS_CODES_MAP.put(105,"BANNED");
        // 106 matches CODE_TFA_ERROR, although its label reads INVALID_TFA.
        PFX_STATUS_CODES_MAP.put(106,"INVALID_TFA");
        PFX_STATUS_CODES_MAP.put(200,"PA_DATALOAD_ERROR");
        PFX_STATUS_CODES_MAP.put(201,"PA_QUERY_ERROR");
        PFX_STATUS_CODES_MAP.put(202,"PA_SCHEMA_ERROR");
        PFX_STATUS_CODES_MAP.put(203,"ASYNC_CONTINUATION");
    }

    /**
     * Gets the label of the given code (e.g. given 0, returns "SUCCESS").
     * Returns code string if code is not found.
     */
    public static String getLabel(int code){
        String retVal = PFX_STATUS_CODES_MAP.get(code);
        // Unknown codes fall back to their decimal text, e.g. 999 gives "999", so this never
        // returns null.
        return retVal == null ? String.valueOf(code) : retVal;
    }
}
