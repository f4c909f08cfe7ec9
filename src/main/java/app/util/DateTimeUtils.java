package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers for the remote config age and the mail screens' time labels.
 */
public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /** Whole hours from start to end (negative when end is earlier). */
    public static int hoursBetween(Date start, Date end) {
        return (int) ((end.getTime() - start.getTime()) / (60L * 60L * 1000L));
    }

    /** Local date and time as yyyy-MM-dd HH:mm. */
    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
    }
}
