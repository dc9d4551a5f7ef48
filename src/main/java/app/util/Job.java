package app.util;

import java.text.NumberFormat;

/** Counts shown in the UI (followers, likes ...), with the locale's grouping. */
public class Job {

    public static String formatCount(int count) {
        return NumberFormat.getIntegerInstance().format(count);
    }
}
