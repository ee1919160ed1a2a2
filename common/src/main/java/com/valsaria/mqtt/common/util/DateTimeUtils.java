package com.valsaria.mqtt.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateTimeUtils {
    private static Logger logger = LoggerFactory.getLogger(DateTimeUtils.class.getName());

    /**
     * Offset of the default zone from UTC in seconds, including daylight saving at the current
     * moment; for example UTC-5 gives -18000.
     */
    public static int getTimeZoneOffset() {
        // Get the current time zone
        TimeZone tz = TimeZone.getDefault();
        // Create a Calendar instance in that time zone
        Calendar cal = GregorianCalendar.getInstance(tz);

        // Then get the current offset in milliseconds (including DST) and convert to
        // seconds
        return tz.getOffset(cal.getTimeInMillis()) / 1000;
    }

    /**
     * Subtracts the given offset in seconds, and optionally the local time zone
     * offset, from the date
     */
    public static Date applyTimestampOffset(Date date, int offset, boolean applyTimeZoneOffset) {
        // Works in the default zone, whose offset is again taken at the current time, not at the
        // given date.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (applyTimeZoneOffset) {
            int timeZoneOffset = getTimeZoneOffset();
            logger.trace("Applying Time Zone offset {} to date {}", timeZoneOffset, date);
            // Subtracting the zone offset turns local wall-clock time into UTC; at UTC-5 this adds
            // 18000 s.
            cal.add(Calendar.SECOND, -1 * getTimeZoneOffset());
        }
        // A positive offset moves the date earlier; for example 60 subtracts one minute.
        cal.add(Calendar.SECOND, -1 * offset);
        logger.trace("Applying Time offset of {} to {} -> {}", offset, date, cal.getTime());
        return cal.getTime();
    }
}
