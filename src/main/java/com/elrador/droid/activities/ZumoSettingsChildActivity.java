/*
 * Shows one of two settings screens, chosen by the action of the launching intent: download
 * settings or auto-upload settings. Building the screen waits for onZumoCreate, which the base
 * class calls on the UI thread only after onCreate and once a service is connected, so the
 * handlers set up there can use getZumoService. The auto-upload screen places an on/off switch in
 * the action bar and fetches server info through FetchMediaCount, and the callback fills the
 * upload-location list. Choosing a location queries the counts of existing images and videos, and
 * mHandler routes that result to promptUpload, which asks whether to include existing items before
 * UploadService is started.
 */
package com.elrador.droid.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.elrador.configuration.UserSettings;
import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.autoupload.fsm.FSMContext;
import com.elrador.droid.autoupload.fsm.FSMContext.QueryCallBack;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.services.UploadService;
import com.elrador.droid.utils.FetchMediaCount;
import com.elrador.droid.views.SettingPreference;
import com.elrador.utils.SafeRunnable;

import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class ZumoSettingsChildActivity extends ZumoPreferenceActivity implements CompoundButton.OnCheckedChangeListener {
	protected static String TAG = "MotoCastSettingsChild";

	/**
	 * Set by the existing-count query when a location is chosen; promptUpload uses them to word
	 * its dialog and skips the dialog when both are at most zero.
	 */
	public int imageItems = 0;
	public int videoItems = 0;
    public ActionBar actionBar = null;

    /**
     * Set when the launching intent carries a "Switch" extra, whatever its value; updateServerList
     * then opens the location list once and clears the flag.
     */
    public boolean clickAuto = false;
    /**
     * Stays null on the download screen, which is why launchUpload checks it before use.
     */
    public Switch widgetSwitch = null;

    /**
     * The location list's dialog, captured when the preference is clicked, so setUpDialog can
     * dismiss it before replacing the entries.
     */
    private Dialog mDialog;
	private FetchMediaCount fetchCount = null;
	/**
	 * Lets promptUpload skip building a dialog when a late count result arrives after the activity
	 * has been destroyed.
	 */
	private boolean mDestroyed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar is configured here, before any service connection, because init later
		// reuses actionBar for the title and the switch bar.
		actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    @Override
    public void onDestroy() {
    	// Any exception from cancelling the fetch is swallowed, so super.onDestroy, which
    	// disconnects the service, always runs.
    	mDestroyed = true;
    	try {
	    	if (fetchCount != null) {
	    		fetchCount.cancel();
	    	}
    	} catch (Exception ex) {
    	}
    	super.onDestroy();
    }
    
	@Override
	protected void onZumoCreate() {
		// Called only with a connected service, so getZumoService is non-null at least when init
		// starts.
		init();
	}
	
	@Override
	protected void onZumoStart() {
		
	}
	
	/**
	 * Init setting items. 
	 */
	public void init() {
		// A null intent closes the screen; an action matching neither branch leaves the screen
		// empty.
		if (getIntent() != null) {
			String action = getIntent().getAction();

            if ("Zumo_Setting_Action_Download".equals(action)) {
                addPreferencesFromResource(R.xml.setting_download);
                actionBar.setTitle(getString(R.string.setting_download_category));
                handleDownloadPrefChange();
            } else if ("Zumo_Setting_Action_Auto".equals(action)) {
                if (getIntent().hasExtra("Switch")) {
                    clickAuto = true;
                }

                addPreferencesFromResource(R.xml.setting_auto);

                // Set switch bar
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(R.layout.custom_setting_switch_bar);
                widgetSwitch = (Switch) ((RelativeLayout) actionBar.getCustomView()).findViewById(R.id.swith_button);
                // The switch shows the stored preference, and its listener is attached only
                // afterwards, so setting the initial state does not run onCheckedChanged.
                widgetSwitch.setChecked(SettingPreference.getBoolPreference(this, getString(R.string.pref_auto_upload_key)));
                widgetSwitch.setOnCheckedChangeListener(this);

                // Set dialog message for locations
                ListPreference autoUploadLocPref = (ListPreference)findPreference(getString(R.string.pref_auto_upload_service_location_key));
                if (autoUploadLocPref != null) {
                    // Until setUpDialog fills in the server entries, the location dialog shows
                    // this explanatory message with a Cancel button.
                    autoUploadLocPref.setDialogMessage(R.string.pref_auto_upload_location_summary);
                    autoUploadLocPref.setNegativeButtonText(R.string.cancel);
                }
                
                // Get image/video count for dialog message
                fetchCountsAndUpdateUI();
            }
		} else {
			finish();
		}
	}
	
    private void handleDownloadPrefChange() {
        OnPreferenceChangeListener downloadChangeListener = new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object value) {
                // The cast expects the Boolean value that a TwoStatePreference passes to its
                // change listener.
                boolean val = (Boolean) value;
                // If download was unchecked, we need to try to restart the downloads aggressively
                if (!val) {
                    if (getZumoService() != null) {
                        // Posted 500 ms later instead of run here, so the restart runs after this
                        // listener has returned true and the framework has stored the new value.
                        mHandler.postDelayed(new SafeRunnable() {

                            @Override
                            public void safeRun() {
                                try {
                                    getZumoService().restartTransfers();
                                } catch (RemoteException e) {
                                    Log.e(TAG, "Could not restart transfers", e);
                                }
                            }

                        }, 500);

                    }
                }
                return true;
            }
        };

        TwoStatePreference downloadWifiPref = (TwoStatePreference)findPreference(getString(R.string.pref_auto_download_wifi_key));
        // The Wi-Fi and charging preferences share one listener, so unchecking either of them
        // schedules the same restart.
        downloadWifiPref.setOnPreferenceChangeListener(downloadChangeListener);
        TwoStatePreference downloadChargingPref = (TwoStatePreference)findPreference(getString(R.string.pref_auto_download_when_charging_key));
        downloadChargingPref.setOnPreferenceChangeListener(downloadChangeListener);

        ListPreference downloadLocPref = (ListPreference)findPreference(getString(R.string.pref_auto_download_location_key));
        if (downloadLocPref != null) {
            downloadLocPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    boolean shouldUseAltStorage = false;
                    // A stored value of "1" selects alternate storage; any other number selects
                    // the default storage.
                    if (Integer.parseInt((String) newValue) == 1) {
                        shouldUseAltStorage = true;
                    }
                    // The choice is saved before the progress dialog appears, so it is kept even
                    // if the background work fails.
                    UserSettings.setShouldUseAltStorageForDownload(shouldUseAltStorage);
                    UserSettings.savePrefs();

                    try {
                        DialogManager.setMessage(ZumoSettingsChildActivity.this, R.string.progress_message_switch_download_storage);
                        DialogManager.showDialog(ZumoSettingsChildActivity.this, DialogManager.DialogType.INDETERMINATE_PROGRESS);

                        final boolean useAltStorage = shouldUseAltStorage;

                        // The service calls run off the UI thread; onPostExecute dismisses the
                        // progress dialog on the UI thread whether or not they threw.
                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    // Downloaded-file info is reset before the transfer queue is
                                    // set up again for the chosen storage.
                                    getZumoService().resetDownloadedInfo(!useAltStorage);
                                    getZumoService().setupTransferQueue(null, "PROGRESSBAR",
                                            ZumoDroid.getInstance().getDefaultTransferPendingIntent(), useAltStorage);
                                } catch (Exception e) {
                                    // Catch gracefully
                                }
                                return null;
                            }
                            @Override
                            protected void onPostExecute(Void result)
                            {
                                try {
                                    DialogManager.dismissDialog(ZumoSettingsChildActivity.this, DialogManager.DialogType.INDETERMINATE_PROGRESS);
                                } catch (Exception e) {
                                    // Catch gracefully
                                }
                            }
                        };
                        task.execute();
                    } catch (Exception e) {
                        Log.e(TAG, "Error while trying to switch download location, value = " + newValue, e);
                    }
                    // Returning true keeps the new selection even when switching storage threw.
                    return true;
                }
            });
        }
    }

    private void fetchCountsAndUpdateUI() {
		// The first call creates the fetcher with updateServerList as its callback; later calls,
		// from handler message 2, reuse it and call startFetching with the current service.
		if (fetchCount == null) {
			fetchCount = new FetchMediaCount(this, FetchMediaCount.FetchCountType.SERVER_INFO, getZumoService(), false, true, new FetchMediaCount.FetchCountCallback() {
	            @Override
	    		public void onResponse(FetchMediaCount.FetchCountType type) {
	                updateServerList();                        
	            }
	    	});
		} else {
			fetchCount.startFetching(FetchMediaCount.FetchCountType.SERVER_INFO, getZumoService());
		}
	}

	/**
	 * Prompt user to upload existing items.
	 */
	public void promptUpload() {
        // With no existing images or videos (both counts zero or less), upload starts at once
        // without the existing items and no dialog is shown.
        if (imageItems <= 0 && videoItems <= 0) {
            launchUpload(false);
        } else if (!mDestroyed) {
            StringBuilder sFormatBuilder = new StringBuilder();
            // One Formatter writes into sFormatBuilder, and setLength(0) empties the buffer before
            // each format call so the image and video texts stay separate.
            Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
            Resources res = getResources();
            String image = "";
            String video = "";
            String andText = res.getString(R.string.auto_upload_and);
            String imagePlural = res.getQuantityText(R.plurals.auto_upload_image, imageItems).toString();
            // The joining word is blanked when either count is zero; for example, 3 images and 0
            // videos give an image text, an empty andText and an empty video text, while 3 and 2
            // keep all three parts.
            if (imageItems == 0) {
            	andText = "";
            } else {
            	sFormatBuilder.setLength(0);
            	sFormatter.format(imagePlural, imageItems);
            	image = sFormatBuilder.toString();
            }
            String videoPlural = res.getQuantityText(R.plurals.auto_upload_video, videoItems).toString();
            if (videoItems == 0) {
            	andText = "";
            } else {
            	sFormatBuilder.setLength(0);
            	sFormatter.format(videoPlural, videoItems);
            	video = sFormatBuilder.toString();
            }

            DialogManager.setMessage(this, R.string.auto_upload_dialog_message, image, andText, video);
            DialogManager.setTitle(this, R.string.auto_upload_dialog_title);

            OnClickListener queryClickedListener = new OnClickListener() {

                @Override
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                    // Yes starts auto-upload including the existing items; No below starts it
                    // without them.
                    launchUpload(true);
                }
            };
            DialogManager.setQueryClickListener(queryClickedListener);

            OnClickListener cancelClickedListener = new OnClickListener() {

                @Override
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                    // Launch autoupload without existing items
                    launchUpload(false);
                }
            };
            DialogManager.setCancelClickListener(cancelClickedListener);

            AlertDialog dialog = (AlertDialog) DialogManager.createDialog(this, DialogManager.DialogType.QUERY_WITH_CANCEL.ordinal());
            dialog.show();

            // The buttons are relabeled after show because an AlertDialog creates its buttons only
            // when it is shown.
            Button yButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            yButton.setText(R.string.yes);
            Button nButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            nButton.setText(R.string.no);
        }
	}

	private void launchUpload(boolean existing) {
        // Choosing either answer turns auto-upload on in the stored preferences.
        SettingPreference.setBoolPreference(this, getString(R.string.pref_auto_upload_key), true);

        if (widgetSwitch != null) {
	        // The listener is detached while the switch catches up, so setChecked does not call
	        // onCheckedChanged and reopen the location list.
	        widgetSwitch.setOnCheckedChangeListener(null);
	        widgetSwitch.setChecked(SettingPreference.getBoolPreference(this, getString(R.string.pref_auto_upload_key)));
	        widgetSwitch.setOnCheckedChangeListener(this);
        }

        try {
            // The "existing" extra passes the user's answer to UploadService along with the
            // configuration action.
            startService(new Intent("com.elrador.droid.service.autoupload.CONFIGURATION",
                                                null, getApplicationContext(), UploadService.class).putExtra("existing", existing));
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	private void setUpDialog(ListPreference autoUploadLocPref){
        // Returns early while the fetch is not ready or has no server ids, leaving the placeholder
        // message that init set.
        if (fetchCount == null || !fetchCount.isReady()) {
            return;
        }
        List<String> name = fetchCount.getServerNameList();
        List<String> ids = fetchCount.getServerIdList();
        if (ids == null || ids.size() <= 0) {
            return;
        }
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        // Now that real entries exist, the placeholder message and Cancel label from init are
        // replaced.
        autoUploadLocPref.setNegativeButtonText(R.string.set);

        autoUploadLocPref.setDialogMessage(null);

        // Names and ids are set as two parallel arrays, so each entry's position matches its
        // value's position.
        autoUploadLocPref.setEntries(fetchCount.getServerNameList().toArray(new CharSequence[name.size()]));
        autoUploadLocPref.setEntryValues(ids.toArray(new CharSequence[ids.size()]));

        try {
            // getEntry is the display name for the stored value; the summary shows it only when it
            // is non-empty and the id is not local content.
            CharSequence serverName = autoUploadLocPref.getEntry();
            String serverId = autoUploadLocPref.getValue();

            boolean isServerNameValid = (serverName != null && (serverName.length() > 0));
            if (isServerNameValid && !LocalContent.isLocal(serverId)) {
                autoUploadLocPref.setSummary(serverName);
            }
        } catch (Exception ex) {
            // Catch silently
        }
	}
	
	public void updateServerList() {

        ListPreference autoUploadDelayPref = (ListPreference) findPreference(getString(R.string.pref_auto_upload_delay_key));
        if (autoUploadDelayPref != null) {
            // The delay summary starts as the current entry and is updated from the entries array
            // whenever a new value is chosen.
            autoUploadDelayPref.setSummary(autoUploadDelayPref.getEntry());
            autoUploadDelayPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String selection = String.valueOf(newValue);
                    int idx = autoUploadDelayPref.findIndexOfValue(selection);
                    CharSequence[] timerList = autoUploadDelayPref.getEntries();
                    String selectedTime = timerList[idx].toString();
                    autoUploadDelayPref.setSummary(selectedTime);
                    return true;
                }
            });
        }

        final ListPreference autoUploadLocPref = (ListPreference) findPreference(getString(R.string.pref_auto_upload_service_location_key));
        if (autoUploadLocPref != null) {
            autoUploadLocPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Saved so that, after a refresh, setUpDialog can close this dialog before
                    // replacing its entries.
                    mDialog = autoUploadLocPref.getDialog();
                    if (fetchCount != null && fetchCount.isReady()) {
                        List<String> ids = fetchCount.getServerIdList();
                        // A finished fetch with no servers sends message 2, which fetches again;
                        // its callback runs updateServerList and setUpDialog again.
                        if (ids == null || ids.size() == 0)
                            // Refresh list of servers
                            mHandler.sendEmptyMessage(2);
                    }
                    return true;
                }

            });

            setUpDialog(autoUploadLocPref);

            autoUploadLocPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String selection = String.valueOf(newValue);
                    int idx = autoUploadLocPref.findIndexOfValue(selection);
                    CharSequence[] serverList = autoUploadLocPref.getEntries();
                    String selectedServer = serverList[idx].toString();
                    // The placeholder "no settings" entry only changes nothing; a real server
                    // updates the summary and starts the existing-count query.
                    if ((selectedServer != null) && (!getString(R.string.setting_autoupload_nosettings).equals(selectedServer))) {
                        autoUploadLocPref.setSummary(selectedServer);

                        QueryCallBack count = new QueryCallBack() {

                            @Override
                            public void onQueryComplete(int images, int videos) {
                                imageItems = images;
                                videoItems = videos;
                                // The count result is sent through mHandler, created along with
                                // the activity, so promptUpload runs on that thread and not in the
                                // query callback.
                                mHandler.sendEmptyMessage(0);
                            }
                        };

                        FSMContext.getInstance().queryExistingCount(getApplicationContext(), count);
                    }
                    return true;
                }

            });

            if (clickAuto) {
                PreferenceScreen screen = getPreferenceScreen();
                if (screen != null) {
                    // Opens the location list programmatically, using the preference's order as
                    // the list position to click.
                    screen.onItemClick(null, null, this.findPreference(getString(R.string.pref_auto_upload_service_location_key)).getOrder(), 0);
                }
                clickAuto = false;
            }
        }
	}
	
	// 0: prompt for uploading existing items, 2: refresh the server list
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 prompts about existing items, message 2 starts a new server fetch, and any
			// other code is ignored.
			if (msg.what == 0) {
				promptUpload();
			} else if (msg.what == 2) {
				fetchCountsAndUpdateUI();
			}
		}
	};

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The switch state is stored first, before either branch runs.
		SettingPreference.setBoolPreference(this, getString(R.string.pref_auto_upload_key), isChecked);
		if (isChecked) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            if (preferenceScreen != null) {
                // Turning the switch on only opens the location list; upload starts later, after a
                // location is chosen and the prompt is answered.
                preferenceScreen.onItemClick(null, null, this.findPreference(getString(R.string.pref_auto_upload_service_location_key)).getOrder(), 0);
            }
		} else {
			try {
                // Turning the switch off sends the terminate action to UploadService.
                startService(new Intent("com.elrador.droid.service.autoupload.TERMINATE",
                                                    null, getApplicationContext(), UploadService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

}
