/*
 * Formats times as HTTP-style GMT strings through one shared formatter. Both public methods lock
 * the class, so the SimpleDateFormat, which is not thread-safe, is never used by two threads at
 * once.
 */
package com.motorola.httpserver.handlers.utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DateTimeUtils
{
    private final static SimpleDateFormat cFormatter = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss");
    /**
     * The English locale keeps day and month names in English whatever the device locale, and the
     * zero-offset zone set below puts the digits in GMT; callers append " GMT".
     */
    private final static SimpleDateFormat cGmtFormatter = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss", Locale.ENGLISH);

    private static final Object sLock = new Object();

    static
    {
        // Register ourselves as having a default timezone.
        cFormatter.setTimeZone(TimeZone.getDefault());
        // and register the GMT timezone to handle the Z timezone.
        cGmtFormatter.setTimeZone(new SimpleTimeZone(0, "GMT+00"));
    }

    synchronized public static String getGMTFormatedTime(Date date)
    {
        return cGmtFormatter.format(date) + " GMT";
    }

    public static String getGMTCurrentTimeString()
    {
        synchronized (DateTimeUtils.class)
        {
            return (cGmtFormatter.format(Calendar.getInstance().getTime()) + " GMT");
        }
    }
}
