/*
 * Settings screen built from R.xml.general_settings. onStart wires the clear-downloads prompt, the
 * sign-out or change-user action and the version summary, and onResume refreshes the auto-download
 * switch. Clearing asks for confirmation through DialogManager, then runs DownloadClearAsyncTask,
 * which shows an uncancelable progress dialog while the service deletes every downloaded file on a
 * background thread. The task keeps that dialog up for at least half a second. The sign-out and
 * clear actions cast the host to ZumoActivity, so this fragment needs that activity type as its
 * host.
 */
package com.elrador.droid.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.ZumoDroidStandalone;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.views.SettingPreference;

public class ZumoGeneralSettingsFragment extends PreferenceFragment {
    protected String TAG = "MotoCastGenSettings";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.general_settings);
    }

    @Override
    public void onStart() {
        super.onStart();

        // This preference is checked for null before use, so the clear-downloads entry may be left
        // out of the XML.
        final Preference download_clear = findPreference(this.getString(R.string.zumo_setting_download_clear));
        if(download_clear != null) {
            download_clear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    promptClearDownloaded();
                    return true;
                }
            });
        }

        final Preference signOutPref = findPreference(this.getString(R.string.zumo_setting_signout));

        Context appContext = ZumoDroid.getInstance();
        // Only the standalone application with isBlurAvailable true relabels this entry as account
        // sign-in and sign-out; otherwise it keeps the title and summary from the XML.
        if (appContext instanceof ZumoDroidStandalone && ((ZumoDroidStandalone) appContext).isBlurAvailable()) {
            signOutPref.setSummary(R.string.zumo_setting_motocast_account);
            signOutPref.setTitle(R.string.zumo_setting_signin_out);
        }

        signOutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The host activity is read at click time and must be a ZumoActivity, because its
                // service is passed to MenuManager.changeUser.
                ZumoActivity activity = (ZumoActivity) getActivity();
                MenuManager.changeUser(activity, activity.getZumoService());
                return true;
            }
        });

        final Preference versionPref = findPreference(this.getString(R.string.zumo_setting_version));
        // The summary shows versionName from the package manager; any exception is swallowed, and
        // the summary keeps its XML value.
        try {
            String versionCode = getActivity()
                    .getPackageManager().getPackageInfo(getActivity().getPackageName(),0).versionName;
            versionPref.setSummary(versionCode);
        } catch (Exception e) { }
    }

    public void onResume() {
        super.onResume();

        String pref = getString(R.string.zumo_setting_autodl);
        // The key resolves to a SettingPreference, and it is refreshed on every resume, not just
        // once in onStart.
        SettingPreference settingPref = (SettingPreference)findPreference(pref);
        settingPref.refreshSwitch();
    }

    public void promptClearDownloaded() {
        // DialogManager holds the dialog's pieces statically: reset first, then set the title,
        // message and both listeners, and only then call createDialog to build from them.
        DialogManager.reset();

        DialogManager.setTitle(getActivity(), R.string.zumo_menu_download_clear);
        DialogManager.setMessage(getActivity(), R.string.zumo_download_clear_msg);

        DialogManager.setQueryClickListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Confirming dismisses the prompt and starts the clear task, which gets the
                // activity so it can reach the service and show its own progress dialog.
                ZumoActivity activity = (ZumoActivity) getActivity();
                dialog.dismiss();
                (new DownloadClearAsyncTask(activity)).execute();
            }
        });

        DialogManager.setCancelClickListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The dialog kind is passed as the ordinal of QUERY_WITH_CANCEL, so it gets both a confirm
        // button and a cancel button.
        AlertDialog dialog = (AlertDialog) DialogManager.createDialog(getActivity(),
                DialogManager.DialogType.QUERY_WITH_CANCEL.ordinal());
        dialog.show();
    }

    private class DownloadClearAsyncTask extends AsyncTask<Void, Long, Void> {
        private ZumoActivity mActivity;
        private ProgressDialog mDialog;

        public DownloadClearAsyncTask(ZumoActivity activity) {
            mActivity = activity;
            mDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPostExecute(Void result) {
            // The isShowing check skips the dismiss when the dialog has already gone, such as
            // after the window closed.
            if (mDialog.isShowing()) mDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            mDialog.setTitle("");
            mDialog.setMessage(getString(R.string.zumo_download_clear_progress));
            // Cannot be cancelled, so the user cannot dismiss it before doInBackground returns.
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            long startTime=System.currentTimeMillis();
            try {
                // A RemoteException is only printed; the task still finishes, and onPostExecute
                // dismisses the dialog.
                mActivity.getZumoService().deleteAllDownloadedFiles();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            long finishTime=System.currentTimeMillis();

            //if delete all downloaded took less than half a second, sleep so animation looks nicer
            long minWaitTime=500;
            // The sleep pads the run to 500 ms: a delete taking 120 ms sleeps 380 ms, while one
            // taking 700 ms skips the sleep.
            if (finishTime-startTime<minWaitTime) {
                try {
                    Thread.sleep(minWaitTime-(finishTime-startTime));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

    }
}
