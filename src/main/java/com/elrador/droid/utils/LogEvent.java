/*
 * Publishes a check-in event with the category, the action, a fixed version string and the count
 * when it is positive, and drops it when the category or action is null.
 */
package com.elrador.droid.utils;

import com.elrador.droid.ZumoDroid;

public class LogEvent {

    static public void log(String category, String action, long count) {
        if (category != null && action != null) {
            CheckinEvent event = count > 0 ?
                    new CheckinEvent(category, action, "0.1", count) :
                    new CheckinEvent(category, action, "0.1");
            event.publish(ZumoDroid.getInstance().getContentResolver());
        }
    }
}
