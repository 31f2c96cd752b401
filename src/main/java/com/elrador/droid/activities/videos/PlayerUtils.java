package com.elrador.droid.activities.videos;

/**
 * Helpers shared by the players and the video lists.
 */
public class PlayerUtils {

    public interface OnPauseResumeListener {
        /**
         * @param paused true when playback was paused, false when it resumed
         */
        public void onPauseResume(boolean paused);
    }

    public interface OnDisplayOnTvListener {
        public void onDisplayOnTv();
    }

    /**
     * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on; e.g. 65000 gives
     * "1:05" and 3723000 gives "1:02:03".
     */
    public static String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }
}
