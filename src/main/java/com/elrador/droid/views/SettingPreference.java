/*
 * Preference row whose role depends on its key. The auto-upload and smart-caching keys show a
 * switch bound to a boolean in the default shared preferences; any other key shows a device row
 * with media counts, a name or the device model, and server status through MyDevicesViewHolder.
 * Switch flips go to onCheckedChanged, which starts an activity to turn auto upload on, sends a
 * terminate intent to the upload service to turn it off, and applies or confirms the smart-caching
 * change. The view holder and preferenceView exist only after onBindView, so update and refresh
 * calls made earlier do nothing or fail quietly.
 */
package com.elrador.droid.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoServiceConnection;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.services.UploadService;
import com.elrador.droid.utils.FetchMediaCount;
import com.elrador.droid.views.holders.MyDevicesViewHolder;

/**
 * Custom preference for Setting activity
 */
public class SettingPreference extends Preference implements CompoundButton.OnCheckedChangeListener {
    private String TAG = SettingPreference.class.getSimpleName();
    private Context mContext;
    private MyDevicesViewHolder viewHolder;
    private String mServerId;
    /**
     * Rows built without a status start as OFFLINE.
     */
    private FetchMediaCount.ServerState mServerStatus = FetchMediaCount.ServerState.OFFLINE;
    private String mServerName;
    /**
     * The counts are held as long but cast to int when formatted.
     */
    private long mMusicCount;
    private long mPhotoCount;
    private long mVideoCount;
    private View preferenceView;

    public SettingPreference(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * Used for device rows; no key is given here, so onBindView treats the row as a device row
     * unless a switch key is set later.
     */
    public SettingPreference(Context context, long musicCount, long photoCount, long videoCount, String name,
            FetchMediaCount.ServerState status, String id) {
        super(context);
        this.mContext = context;
        this.mMusicCount = musicCount;
        this.mPhotoCount = photoCount;
        this.mVideoCount = videoCount;
        this.mServerName = name;
        this.mServerStatus = status;
        this.mServerId = id;
    }

    public SettingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // Only the two switch keys get a default; other XML-declared preferences keep none.
        if (!(mContext.getString(R.string.pref_auto_upload_switch_key)).equals(getKey())
                && !(mContext.getString(R.string.pref_smart_caching_key)).equals(getKey())) {
            return;
        }
        // When nothing is stored under the key, the framework's initial-value step receives this
        // true and onSetInitialValue writes it.
        setDefaultValue(true);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        String key = getKey();
        Boolean checked;

        if (!(mContext.getString(R.string.pref_smart_caching_key)).equals(key) && !(mContext.getString(R.string.pref_auto_upload_switch_key)).equals(key)) {
            viewHolder = new MyDevicesViewHolder(mContext, view);
            Resources res = mContext.getResources();
            String displayText = "";

            // Each count is both the plural quantity and the format argument, and the three
            // strings are joined with nothing between them, so any spacing must come from the
            // plural resources.
            displayText += res.getQuantityString(R.plurals.device_song_count, (int) mMusicCount, (int) mMusicCount);
            displayText += res.getQuantityString(R.plurals.device_photo_count, (int) mPhotoCount, (int) mPhotoCount);
            displayText += res.getQuantityString(R.plurals.device_video_count, (int) mVideoCount, (int) mVideoCount);

            viewHolder.setSummary(displayText);
            
            // The local device row shows the phone model and hides the switch, status and progress
            // bar, so no checked-change listener is attached for it.
            if ( LocalContent.isLocal(mServerId)) {
                viewHolder.setTitle(Build.MODEL);
                viewHolder.hideSwitch();
                viewHolder.hideStatus();
                viewHolder.hideProgressBar();
            }
            else {
                viewHolder.setTitle(mServerName);
                checked = getBoolPreference(mContext, key);
                viewHolder.setChecked(checked);
                // The listener is attached after setChecked, so restoring the stored state while
                // binding does not fire onCheckedChanged.
                viewHolder.getSwitch().setOnCheckedChangeListener(this);
                viewHolder.updateViewBasedOnStatus(mServerStatus, mServerId);
            }
       } else {
            checked = getBoolPreference(mContext, key);
            // The switch layout must contain R.id.pref_switch; the view is kept so the cancel
            // button and refreshSwitch can reach the switch later.
            Switch sw = (Switch) view.findViewById(R.id.pref_switch);
            sw.setChecked(checked);
            sw.setOnCheckedChangeListener(this);
            preferenceView = view;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The preference must be created with an Activity context, or this cast throws.
        final Activity activity = (Activity) mContext;
        boolean handled = true;
        String key = getKey();

        // auto upload switch
        if (mContext.getString(R.string.pref_auto_upload_switch_key).equals(key)) {
            if (isChecked) {
                // Turning auto upload on does not store anything here; handled is false, so the
                // stored value is left for the activity started by that action to change.
                handled = false;
                Intent syncActivity = new Intent("Zumo_Setting_Action_Auto");
                syncActivity.putExtra("Switch", true);
                activity.startActivity(syncActivity);
            } else {
                try {
                    // Turning it off sends the terminate action explicitly to UploadService; a
                    // failure is only printed, and false is still stored.
                    activity.startService(new Intent("com.elrador.droid.service.autoupload.TERMINATE", null,
                            activity.getApplicationContext(), UploadService.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        // smart caching switch
        } else if (mContext.getString(R.string.pref_smart_caching_key).equals(key)) {
            // Turning smart caching off opens a confirm dialog, but handled stays true, so false
            // is stored right away; the dialog's buttons then store the final value. Turning it on
            // applies the setting immediately.
            if (!isChecked)
                promptClearCache(activity, isChecked);
            else
                configureFileCache(isChecked);
        }

        // Device-row switches fall through both branches and only store isChecked under their own
        // key.
        if (handled)
            setBoolPreference(activity, key, isChecked);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // false means the framework passed the default (true for the switch keys), which is
        // written; true rereads the stored value (false if absent) and writes it back unchanged.
        if (!restorePersistedValue) {
            if (defaultValue != null)
                setBoolPreference(mContext, getKey(), (Boolean) defaultValue);
        } else {
            boolean value = getBoolPreference(mContext, getKey());
            setBoolPreference(mContext, getKey(), value);
        }
    }
    
    public void updateServerStatus(FetchMediaCount.ServerState status) {
        // Before binding the new status is dropped entirely, so the next bind still shows the
        // status held in mServerStatus.
        if (viewHolder == null)
            return;
        mServerStatus = status;
        viewHolder.updateViewBasedOnStatus(mServerStatus, mServerId);
    }
    
    public void updateViewSummary(Long music, Long photo, Long video) {
        // The counts are stored even before binding so the next onBindView shows them; a null
        // argument throws on unboxing because these lines sit outside the try.
        mMusicCount = music;
        mPhotoCount = photo;
        mVideoCount = video;
        // Any formatting failure is swallowed and the old summary stays.
        try {
            if (viewHolder == null)
                return;
            String displayText = "";
            Resources res = mContext.getResources();
            displayText += res.getQuantityString(R.plurals.device_song_count, (int) mMusicCount, (int) mMusicCount);
            displayText += res.getQuantityString(R.plurals.device_photo_count, (int) mPhotoCount, (int) mPhotoCount);
            displayText += res.getQuantityString(R.plurals.device_video_count, (int) mVideoCount, (int) mVideoCount);

            viewHolder.setSummary(displayText);

        } catch (Exception ex) {
        }

    }

    private void configureFileCache(boolean isChecked) {
        try {
            ZumoServiceConnection.getInstance().getZumoService().setUseSmartCaching(isChecked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void promptClearCache(final Activity activity, final boolean isChecked) {
        DialogManager.reset();
        DialogManager.setTitle(mContext, R.string.clear_cache_title);
        DialogManager.setMessage(mContext, R.string.clear_cache_message);
        DialogManager.setQueryClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirm applies false to the service and stores false.
                configureFileCache(isChecked);
                setBoolPreference(activity, getKey(), false);
            }
        });
        DialogManager.setCancelClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancel flips the switch back on; its listener is still attached, so this runs
                // onCheckedChanged with true, which re-enables caching and stores true. If the
                // view was never bound, the exception is swallowed and only the stored value is
                // reset.
                try {
                    Switch sw = (Switch) preferenceView.findViewById(R.id.pref_switch);
                    sw.setChecked(true);
                } catch (Exception e) {
                }
                setBoolPreference(activity, getKey(), true);
            }
        });
        // The dialog type is passed as its enum ordinal.
        AlertDialog dialog = (AlertDialog) DialogManager.createDialog(activity,
                DialogManager.DialogType.QUERY_WITH_CANCEL.ordinal());
        dialog.show();

    }

    public void refreshSwitch() {
        boolean checked = getBoolPreference(mContext, getKey());
        try {
            Switch sw = (Switch) preferenceView.findViewById(R.id.pref_switch);
            // The listener is detached around setChecked so syncing the switch to the stored value
            // starts no activity, service call or dialog. Before binding, preferenceView is null
            // and the failure is only logged.
            sw.setOnCheckedChangeListener(null);
            sw.setChecked(checked);
            sw.setOnCheckedChangeListener(this);
        } catch (Exception ex) {
            Log.e(TAG, "Preference switch refresh failed due to  " + ex.toString());
        }
    }

    // Helpers for values in the default shared preferences file

    public static void setBoolPreference(Context ctx, String key, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(key, value);
        // apply writes to disk in the background, but the new value is visible to readers of this
        // SharedPreferences at once.
        edit.apply();
    }

    public static Boolean getBoolPreference(Context ctx, String key) {
        // A key with no stored value reads as false.
        return getBoolPreference(ctx, key, false);
    }

    public static Boolean getBoolPreference(Context ctx, String key, boolean defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return pref.getBoolean(key, defaultValue);
    }

    @SuppressWarnings("unused")
    public static void setIntPreference(Context ctx, String key, int value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    @SuppressWarnings("unused")
    public static int getIntPreference(Context ctx, String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A key with no stored value reads as 0.
        return pref.getInt(key, 0);
    }

    @SuppressWarnings("unused")
    public static String getStringPreference(Context ctx, String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A key with no stored value reads as the string "0".
        return pref.getString(key, "0");
    }

    public static void clearAllDefaultPreferences(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = pref.edit();
        // Removes every key in the default preferences file, including both switch values, not
        // just the ones written by this class.
        edit.clear();
        edit.apply();
    }
}
