package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Seconds since the epoch of a date written in pattern; 0 when it can't be parsed.
     */
    public static long dateToSeconds(String pattern, String date) {
        try {
            // Parsed in the default time zone and locale. Milliseconds are dropped, e.g. 1999 ms
            // gives 1.
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(date).getTime() / 1000L;
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Takes milliseconds, while dateToSeconds returns seconds.
     */
    public static String formatDate(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
