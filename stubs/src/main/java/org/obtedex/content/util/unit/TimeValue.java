/*
 * Stand-in for the maker's settings library (org.obtedex.content), which cannot be had.
 */
package org.obtedex.content.util.unit;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A duration as read from settings: "500ms", "30s", "5m", "1h", "1d"; a bare number is
 * milliseconds.
 */
public class TimeValue {

    private final long millis;

    private TimeValue(long millis) {
        this.millis = millis;
    }

    public static TimeValue timeValueSeconds(long seconds) {
        return new TimeValue(TimeUnit.SECONDS.toMillis(seconds));
    }

    public static TimeValue parseTimeValue(String value) {
        String s = value.trim().toLowerCase(Locale.ROOT);
        String[][] units = {{"ms", "1"}, {"s", "1000"}, {"m", "60000"}, {"h", "3600000"}, {"d", "86400000"}};
        for (String[] unit : units) {
            String number = s.substring(0, Math.max(0, s.length() - unit[0].length())).trim();
            if (s.endsWith(unit[0]) && number.matches("\\d+")) {
                return new TimeValue(Long.parseLong(number) * Long.parseLong(unit[1]));
            }
        }
        return new TimeValue(Long.parseLong(s));
    }

    public long getSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(millis);
    }

    @Override
    public String toString() {
        return millis % 1000 == 0 ? getSeconds() + "s" : millis + "ms";
    }
}
