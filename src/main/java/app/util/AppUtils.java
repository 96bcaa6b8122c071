/*
 * Static helpers that keep no state between calls: reading a stream to text, null and emptiness
 * checks, a file check, lenient conversion to a long and time-of-day formatting. Each method
 * stands alone, so they need no particular order of calls.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Small helpers shared by the SDK's fetchers and screens.
 */
public class AppUtils {

    /**
     * Reads a whole stream as UTF-8 and closes it. A null stream (no error body) reads as "".
     */
    public static String readStream(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // try-with-resources closes the stream even when a read throws; the IOException still
        // reaches the caller.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at end of stream, and each pass copies just the bytes read: a
            // final short read of 100 bytes adds 100, not 8192.
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding once over all collected bytes means a multi-byte UTF-8 character split
            // across two buffer reads still decodes whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static boolean isNull(Object value) {
        return value == null;
    }

    public static boolean isNotNull(Object value) {
        return value != null;
    }

    /**
     * False for null, and for an empty string, collection or map.
     */
    public static boolean isNotNullOrEmpty(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() > 0;
        }
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return !((Map<?, ?>) value).isEmpty();
        }
        // Any other object is non-empty unless its toString is empty; the number 0 counts as
        // non-empty because it prints "0".
        return !value.toString().isEmpty();
    }

    public static boolean isValidFile(File file) {
        return file != null && file.exists() && file.isFile();
    }

    public static long toLongOrDefault(Object value, long defaultValue) {
        // Numbers are truncated, not rounded: 3.9 gives 3.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // Null becomes the text "null", which fails to parse and yields the default; " 7 "
            // trims to 7, and a value beyond the long range also yields the default.
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The time of day of a timestamp in milliseconds, in the device's short time format.
     */
    public static String formatTime(long time) {
        // Uses the default locale and time zone at the moment of the call, so the same timestamp
        // can print differently on another device.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time));
    }
}
