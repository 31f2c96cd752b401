/*
 * Measures elapsed time with SystemClock.elapsedRealtime, which keeps counting during deep sleep
 * and ignores wall-clock changes, and writes debug log lines. Two marks are kept: the run start,
 * read by finish, and the lap start, read by logLap. Both marks start at construction.
 */
package com.elrador.droid.utils;

import android.os.SystemClock;
import android.util.Log;

/**
 * Logs how long work takes: the whole run from start (or creation) to finish, and laps.
 */
public class PerfTimer {
    private final String tag;
    /**
     * Read only by finish; reset by start.
     */
    private long startTime;
    /**
     * Read only by logLap; reset by start and startLap.
     */
    private long lapStartTime;

    public PerfTimer() {
        this(PerfTimer.class.getSimpleName());
    }

    public PerfTimer(String tag) {
        this.tag = tag;
        startTime = SystemClock.elapsedRealtime();
        // Both marks are set here, so finish and logLap work even when start is never called.
        lapStartTime = startTime;
    }

    public void start(String message) {
        startTime = SystemClock.elapsedRealtime();
        lapStartTime = startTime;
        Log.d(tag, message);
    }

    public void startLap() {
        lapStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * The lap start is not reset here, so two calls without startLap between them both measure
     * from the same point.
     */
    public void logLap(String message) {
        Log.d(tag, message + " (lap " + (SystemClock.elapsedRealtime() - lapStartTime) + " ms)");
    }

    public void finish(String message) {
        // For example, a start at 1000 ms and a finish at 1250 ms logs "(total 250 ms)".
        Log.d(tag, message + " (total " + (SystemClock.elapsedRealtime() - startTime) + " ms)");
    }
}
