/*
 * Static helper that formats the current local date with the client's shared date pattern.
 */
package net.galsazo.restapiclient.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.galsazo.restapiclient.PfxClient;

public class DateUtils {

    private DateUtils() {
        super();
        throw new IllegalStateException("Utility class");
    }

    /**
     * Today's date in the {@link PfxClient#DATE_FORMAT_STRING} format, e.g. "2024-05-31".
     */
    public static String getCurrentDateString() {
        // A new SimpleDateFormat is built on each call because instances of that class are not
        // thread-safe.
        return new SimpleDateFormat(PfxClient.DATE_FORMAT_STRING).format(new Date());
    }
}
