package com.elrador.droid.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.droid.R;
import com.elrador.droid.activities.videos.VideoPlayerActivity;

import java.util.List;

/**
 * Static helpers that start the video player or, when video may not use the mobile network, show
 * the Wi-Fi-required dialog instead.
 */
public class ActivityHelper
{
    /**
     * Launches the video player for the given video of a remote server.
     * If the video is not cached and video over the mobile network is not
     * allowed, an error dialog asking for Wi-Fi is shown instead.
     *
     * @param activity the calling activity
     * @param video the video to play
     * @param videoList the list that contains the video, may be <code>null</code>
     * @param autoReturn auto-return flag passed on to the player
     */
    public static void launchVideo(Activity activity,
                                   ZumoVideo video,
                                   List<Long> videoList,
                                   boolean autoReturn)
    {
        // A cached copy plays without the network, so the mobile-network restriction only blocks
        // videos that are not cached.
        if (video.isFileCached() || (!DeviceUtils.shouldDisallowVideoOverMobileNetwork(activity))) {
            Intent intent = new Intent(activity, VideoPlayerActivity.class);
            intent.putExtra("com.elrador.droid.activities.video.zumo_video", video);
            intent.putExtra("com.elrador.droid.activities.video.autoReturn", autoReturn);
            // When the list is null the extra is left out entirely rather than sent empty.
            if (videoList != null) {
                // toArray() yields an Object[] holding the Long values, not a List, under this
                // key.
                intent.putExtra("com.elrador.droid.activities.video.video_list", videoList.toArray());
            }
            startVideoIntent(activity, intent);
        } else {
            displayRequireWifiError(activity);
        }
    }

    /**
     * Launches the video player for the given video file.
     * If the file is not cached and video over the mobile network is not
     * allowed, an error dialog asking for Wi-Fi is shown instead.
     *
     * @param activity the calling activity
     * @param videoFile the video file to play
     * @param videoList the list that contains the video, may be <code>null</code>
     * @param autoReturn auto-return flag passed on to the player
     */
    public static void launchVideo(Activity activity,
                                   ZumoFile videoFile,
                                   List<Long> videoList,
                                   boolean autoReturn)
    {
        if (videoFile.isFileCached() || (!DeviceUtils.shouldDisallowVideoOverMobileNetwork(activity))) {
            Intent intent = new Intent(activity, VideoPlayerActivity.class);
            // Same extras as the ZumoVideo overload except the file goes under the zumo_file key,
            // so each launch carries only one of the two.
            intent.putExtra("com.elrador.droid.activities.video.zumo_file", videoFile);
            intent.putExtra("com.elrador.droid.activities.video.autoReturn", autoReturn);
            if (videoList != null) {
                intent.putExtra("com.elrador.droid.activities.video.video_list", videoList.toArray());
            }
            startVideoIntent(activity, intent);
        } else {
            displayRequireWifiError(activity);
        }
    }

    private static void startVideoIntent(Activity activity, Intent intent) {
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing player to the front instead of
        // stacking a second one; setFlags replaces any flags already on the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Every launch through either overload sets the skin extra to true.
        intent.putExtra("com.elrador.droid.activities.video.skin",true);
        activity.startActivity(intent);
    }

    private static void displayRequireWifiError(Activity activity) {
        // Default dialog whose only button just dismisses it.
        ActivityHelper.displayRequireWifiError(activity, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
    }

    public static void displayRequireWifiError(Activity activity, DialogInterface.OnClickListener okButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.wifi_required_title);
        builder.setMessage(R.string.wifi_required_message);
        builder.setNeutralButton(R.string.command_ok, okButton);
        AlertDialog alert = builder.create();
        alert.setOwnerActivity(activity);
        alert.show();
    }
}
