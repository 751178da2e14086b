/*
 * Reads the numeric part of a typed id, meaning the text before the first dot.
 */
package net.galsazo.restapiclient.util;

public class TypedIdUtils {

    private TypedIdUtils() {
        super();
        throw new IllegalStateException("Utility class");
    }

    public static Long getId(String typedId) {
        return Long.valueOf(getIdAsString(typedId));
    }

    public static String getIdAsString(String typedId) {
        // For example, "42.P" gives "42", and getId then returns 42. An id with no dot makes
        // indexOf return -1, so substring throws.
        return typedId.substring(0, typedId.indexOf('.'));
    }

    private static String[] split(String typedId) {
        return typedId.split("\\.");
    }
    
}
