/*
 * Static string helpers for blank checks, joining and lenient number parsing; the parsers log
 * failures and fall back to defaults.
 */
package app.util;

import java.util.Iterator;

import app.logging.Logger;

public abstract class StringUtils {

    public static boolean isBlank(String str) {
        // Text equal to "null" after trimming, e.g. " null ", counts as blank. Only space, tab, CR
        // and LF count as whitespace, so a string holding any other character, such as a
        // non-breaking space, is not blank.
        if (str == null || "".equals(str) || "null".equals(str.trim())) {
            return true;
        } else {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                    return false;
                }
            }
            return true;
        }
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /** Null or "" (spaces count as content). */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * A null iterator gives null. Null elements become empty segments but keep their separators,
     * e.g. [a, null, b] with "," gives "a,,b".
     */
    public static String joinWithSeparator(Iterator iterator, String separator) {
        if (iterator == null) {
            return null;
        } else if (!iterator.hasNext()) {
            return "";
        } else {
            Object first = iterator.next();
            if (!iterator.hasNext()) {
                return first != null ? first.toString() : "";
            } else {
                StringBuilder buf = new StringBuilder(256);
                if (first != null) {
                    buf.append(first);
                }

                while(iterator.hasNext()) {
                    buf.append(separator);
                    Object obj = iterator.next();
                    if (obj != null) {
                        buf.append(obj);
                    }
                }
                return buf.toString();
            }
        }
    }

    public static int toIntValue(Object value) {
        if(value==null){
            return 0;
        }
        return toIntOrDefault(value.toString(),0);
    }

    /**
     * Parses through Double, so "3.9" gives 3 and "-2.5" gives -2. Values beyond int range
     * saturate, e.g. "1e10" gives 2147483647. Null or unparsable text is logged and returns
     * defaultValue.
     */
    public static int toIntOrDefault(String value, int defaultValue) {
        try {
            return Double.valueOf(value).intValue();
        } catch (Exception e) {
           Logger.logTagged("Exception",e.toString());
        }
        return defaultValue;
    }

    /**
     * Accepts integer text only: "3.5" fails, is logged and gives 0.
     */
    public static long toLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
           Logger.log(e.toString());
        }
        return 0;
    }

}
