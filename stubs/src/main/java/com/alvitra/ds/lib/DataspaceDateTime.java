/*
 * Stand-in for the platform's DataspaceDateTime: date-time values in the dataspace's SQL form.
 */
package com.alvitra.ds.lib;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class DataspaceDateTime
{
    /**
     * The time (ms since the epoch) as an SQL TIMESTAMP(precision) literal in UTC, e.g.
     * "2024-05-01 09:30:00" for precision 0 and "2024-05-01 09:30:00.250" for precision 3.
     */
    public static String getSqlTimestampString(long millis, int precision)
    {
        String pattern = "yyyy-MM-dd HH:mm:ss" + (precision > 0 ? "." + "S".repeat(Math.min(precision, 9)) : "");
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(millis));
    }
}
