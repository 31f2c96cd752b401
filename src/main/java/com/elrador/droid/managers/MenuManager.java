/*
 * Builds and handles the app's options menu for any screen by checking which capability interfaces
 * the screen object implements. createOptionsMenu adds the fixed items once, and
 * prepareOptionsMenu rebuilds the context-dependent items before each showing. The public
 * optionsItemSelected overloads pull the hosting Activity, the target object and the service, then
 * pass them to one private dispatcher that routes by group and item id. Upload choices start
 * camera or gallery activities whose results return to the Activity under fixed request codes.
 * Sign-out and download confirmations go through DialogManager's static state, which is reset
 * before each dialog is built.
 */
package com.elrador.droid.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.elrador.configuration.DebugSettings;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.ZumoDroidStandalone;
import com.elrador.droid.activities.TransferListActivity;
import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.activities.ZumoBaseFragmentActivity;
import com.elrador.droid.activities.ZumoDashboardActivity;
import com.elrador.droid.activities.ZumoExpandableListActivity;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.activities.ZumoSettingsActivity;
import com.elrador.droid.interfaces.DownloadCurrentCapable;
import com.elrador.droid.interfaces.Downloadable;
import com.elrador.droid.interfaces.ListFilterCapable;
import com.elrador.droid.interfaces.MultiSelectCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.interfaces.SetRingtoneCapable;
import com.elrador.droid.interfaces.UploadCapable;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.utils.Storage;
import com.elrador.droid.views.SettingPreference;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Central location for maintaining option menu of entire application.
 *
 * Menu item ids: 0 home, 1 refresh, 2 upload, 3 settings, 6 filter, 7 transfer,
 * 8 multiselect, 9 download current view, 10 ringtone, 11 download tracks.
 */
public class MenuManager {
    static private final String TAG = MenuManager.class.getSimpleName();

    /**
     * Adds the items shown on every screen: refresh (1), settings (3) and home (0). All use order
     * 0, so they appear in insertion order. The target argument is not read here.
     */
    static public void createOptionsMenu(Object target, Menu menu) {
        MenuItem menuItem = menu.add(0, 1, 0, R.string.refresh);
        menuItem.setIcon(R.drawable.ic_menu_refresh_dark);

        menuItem = menu.add(0, 3, 0, R.string.settings);
        menuItem.setIcon(R.drawable.ic_menu_settings);

        menuItem = menu.add(0, 0, 0, R.string.home);
        menuItem.setIcon(R.drawable.ic_menu_home);
    }
    
    /**
     * Runs before each showing of the menu, so every dynamic id is removed first; otherwise
     * repeated calls would stack duplicate items. Removing an id that is not present does nothing.
     */
    static public void prepareOptionsMenu(Object target, Menu menu) {
        menu.removeItem(8);
        menu.removeItem(2);
        menu.removeItem(6);
        menu.removeItem(9);
        menu.removeItem(10);
        menu.removeItem(11);

        // The upload submenu needs all three conditions: the capability interface, the global
        // upload switch and the target's own permission.
        if ((target instanceof UploadCapable) && DebugSettings.enableUploads() && ((UploadCapable) target).isUploadAllowed()) {
            SubMenu uploadMenu = menu.addSubMenu(Menu.NONE, 2, Menu.NONE, R.string.upload);
            uploadMenu.setIcon(R.drawable.ic_menu_add);
            uploadMenu.setHeaderTitle(R.string.upload_source_dialog_title);

            // Group 100 marks submenu entries so the dispatcher checks the group before the item
            // id. Without it, entries 0 and 1 would collide with home (0) and refresh (1).
            uploadMenu.add(100, 0, Menu.NONE, R.string.new_photo);
            uploadMenu.add(100, 1, Menu.NONE, R.string.new_video);
            uploadMenu.add(100, 3, Menu.NONE, R.string.photo_from_gallery);
            uploadMenu.add(100, 4, Menu.NONE, R.string.video_from_gallery);
        }
        
        if (target instanceof ListFilterCapable) {
            ListFilterCapable temp = (ListFilterCapable) target;
            if (temp.isFilterAllowed()) {
                MenuItem item = menu.add(0, 6, 0, R.string.filter);
                item.setIcon(R.drawable.ic_menu_filter);
            }
        }
        
        // Add in the download buttons.
        if (target instanceof DownloadCurrentCapable) {
            // Added whenever the target implements the interface, with no further check.
            menu.add(0, 9, 0, R.string.download_currents_view);
        }

        // Both isDownloadSupported and isDownloadAvailable must hold. Because downloadNow
        // invalidates the menu, this check runs again after a download and can hide the icon.
        if (target instanceof Downloadable && ((Downloadable)target).isDownloadSupported()) {
            Downloadable temp = (Downloadable)target;
            if (temp.isDownloadAvailable()) {
                MenuItem item = menu.add(0, 11, 0, R.string.download_currents_view);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.hotspot_download_icon_dark);
            }
        }

        if (target instanceof SetRingtoneCapable) {
            menu.add(0, 10, 0, R.string.ringtone);
        }

        // selectMultiple checks the same condition again at click time, since the state can change
        // between preparing the menu and the click.
        if ((target instanceof MultiSelectCapable) && ((MultiSelectCapable) target).isMultiSelectAllowed()) {
            menu.add(0, 8, 0, R.string.select_multiple);
        }
    }
    
    /**
     * Each overload passes the Activity both as the Activity that starts intents and as the target
     * whose interfaces are checked.
     */
    static public boolean optionsItemSelected(ZumoExpandableListActivity activity, MenuItem item) {
        return optionsItemSelected(activity, activity, activity.getZumoService(), item);
    }
    
    static public boolean optionsItemSelected(ZumoActivity activity, MenuItem item) {
        return optionsItemSelected(activity, activity, activity.getZumoService(), item);
    }
    
    static public boolean optionsItemSelected(ZumoListFragment fragment, MenuItem item) {
        // For a fragment, intents start from its Activity, but the capability checks run against
        // the fragment itself.
        return optionsItemSelected(fragment.getActivity(), fragment, fragment.getZumoService(), item);
    }
    
    static public boolean optionsItemSelected(ZumoBaseFragmentActivity activity, MenuItem item) {
        return optionsItemSelected(activity, activity, activity.getZumoService(), item);
    }
    
    /**
     * Returns true when the item was handled here. False tells the caller the item was not
     * consumed, so the framework's default handling can continue.
     */
    static private boolean optionsItemSelected(Activity activity, Object target, IZumoService zumoService, MenuItem item) {
        boolean result;
        if (item.getGroupId() == 100) {
            uploadSubmenuItemSelected(activity, item);
            result = true;
        } else {
            switch (item.getItemId()) {
            case 0: // home
                home(activity, target);
                result = true;
                break;
                
            case 1: // refresh
                refresh(activity, target);
                result = true;
                break;
                
            // Selecting the parent upload item only opens its submenu. The chosen entry arrives as
            // a separate call in group 100.
            case 2: // upload
                result = false;
                break;
                
            case 3: // settings
                settings(activity);
                result = true;
                break;

            case 6: // filter
                filter(target);
                result = true;
                break;
                
            case 7: { // transfer
            	transfers(activity);
            }
            // Multiselect
            case 8: {
            	selectMultiple(target);
            	result = true;
            	break;
            }
                
            case 11: { // download tracks
            	download(activity, target);
                result = true;
                break;
            }
                
            default:
                result = false;
            }
        }
        
        return result;
    }
    
    /**
     * Temporary uploads are deleted before any id is examined, so this happens for every submenu
     * choice, including ids that match no case.
     */
    static private void uploadSubmenuItemSelected(Activity activity, MenuItem item) {
        InitializationManager.deleteTemporaryUploads();

        // The ids here match the entries added in prepareOptionsMenu. The launched activities
        // return request codes 5 (new photo), 7 (new video), 4 (gallery photo), 6 (gallery video)
        // and 8 (mixed gallery), which the Activity's result handling must tell apart.
        switch (item.getItemId()) {
        case 0:
            uploadNewPhoto(activity);
            break;

        case 1:
            uploadNewVideo(activity);
            break;

        case 2:
            uploadMediaFromGallery(activity);
            break;

        case 3:
            uploadPhotoFromGallery(activity);
            break;

        case 4:
            uploadVideoFromGallery(activity);
            break;

        case 5:
            uploadFileFromDevice(activity);
            break;
        }
    }
    
    static private void home(Activity activity, Object target) {
        Intent intent = new Intent(activity, ZumoDashboardActivity.class);
        // With CLEAR_TOP, if the dashboard is already in the task, the activities above it are
        // finished and that instance is reused instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
    
    /**
     * Acts only on Refreshable targets. When the target also handles the service and the service
     * is non-null, connections are refreshed first. A RemoteException is only logged, and the
     * local refresh still runs.
     */
    static private void refresh(Activity activity, Object target) {
        if (target instanceof Refreshable) {
            if (target instanceof ZumoServiceHandler) {
                IZumoService zumoService = ((ZumoServiceHandler) target).getZumoService();
                if (zumoService != null) {
                    try {
                        Log.d(TAG, "Force refresh connections");
                        zumoService.refreshConnections();
                    } catch (RemoteException e) {
                        Log.w(TAG, "Could not refresh connections", e);
                    }
                }
            }
            
            Resources r = activity.getResources();

            Refreshable.RefreshType refreshType = ((Refreshable) target).refreshType();
            // The toast is skipped for a null refresh type. Otherwise the type's label string
            // fills the placeholder in the updating_x format string.
            if (refreshType != null) {
            	Toast.makeText(activity, String.format(r.getString(R.string.updating_x), r.getString(refreshType.getResourceId())),
            			Toast.LENGTH_LONG).show();
            }
            ((Refreshable) target).refresh();
        }
    }
    
    static private void settings(Activity activity) {
    	Intent intent = new Intent(activity, ZumoSettingsActivity.class);
    	Log.i(TAG, "Settings clicked: ");
    	activity.startActivity(intent);
    }

    static private void uploadNewPhoto(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera writes to a fixed file name in the uploads storage directory, so each capture
        // overwrites the previous one. The result handler for code 5 must read the image from that
        // same path.
        File mediaDirs = Storage.getStorageDirectory(Storage.StorageType.Uploads);
        File file = new File(mediaDirs.getAbsolutePath(), "tmp_image_capture.jpg");
        Uri outputUri = Uri.fromFile(file);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputUri);
        // Write permission on the output Uri is granted to the camera app that fills the file.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        
        Log.i(TAG, "Image capture Uri: " + outputUri.toString());
        
        activity.startActivityForResult(intent, 5);
    }
    
    static private void uploadNewVideo(Activity activity) {
        Intent captureIntent = new Intent();
        // Without EXTRA_OUTPUT, the camera app chooses where the video is stored and returns its
        // Uri in the result data for code 7.
        captureIntent.setAction(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
        activity.startActivityForResult(captureIntent, 7);
    }

    static private void uploadPhotoFromGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/image");
        activity.startActivityForResult(intent, 4);
    }

    static private void uploadVideoFromGallery(Activity activity) {
        Intent video = new Intent(Intent.ACTION_PICK);
        video.setType("video/*");
        activity.startActivityForResult(video, 6);
    }
    
    static private void uploadMediaFromGallery(Activity activity) {
        Intent items = new Intent(Intent.ACTION_PICK);
        items.setType("video/*, images/*");
        activity.startActivityForResult(items, 8);
    }
    
    static private void uploadFileFromDevice(Activity activity) {
    }
    
    /**
     * Runs the service sign-out off the UI thread while an indeterminate progress dialog is shown.
     * The constructor casts its Activity to ZumoActivity, so any other Activity type throws
     * ClassCastException there.
     */
    static public class motoCastSignOut extends AsyncTask<Object, Void, Void> {
    	private ZumoActivity mContext;
    	private IZumoService zumoService;
    	private ProgressDialog progress;

    	public motoCastSignOut(Activity ctx, IZumoService service) {
    		this.mContext = (ZumoActivity) ctx;
    		this.zumoService = service;
    	}

    	@Override
    	protected void onPreExecute() {
    		String message = mContext.getString(R.string.changing_user);
            // The dialog is created on the UI thread before the background work starts, and the
            // user can cancel it.
            progress = ProgressDialog.show(mContext, "", message, true, true);
            progress.setCancelable(true);
    	}

    	@Override
    	protected Void doInBackground(Object... params) {
    		// Any exception from signout is logged and swallowed, so onPostExecute still runs and
    		// dismisses the dialog.
    		try {
    			zumoService.signout();
    		} catch (Exception e) {
    			Log.e(TAG, "Could not log out of ZumoService", e);
    		}
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void temp) {
    		// Dismiss failures are ignored, for example when the dialog's window has already gone.
    		try {
    			progress.dismiss();
    		} catch (Exception e) {
    		}
    	}
    }

    /**
     * On the standalone app with account integration available, this opens an external
     * account-editing screen instead of signing out. Otherwise it asks for confirmation, and the
     * positive button starts the background sign-out task.
     */
    static public void changeUser(final Activity activity, final IZumoService zumoService) {
        Context appContext = ZumoDroid.getInstance();
        
        if (appContext instanceof ZumoDroidStandalone && ((ZumoDroidStandalone)appContext).isBlurAvailable()) {
            String blurIntentName;
            
            try {
                // The intent action is read by reflection from a public constant. Any failure,
                // such as a missing class or field, falls back to the literal action name.
                Class<?> actions = Class.forName("com.motorola.blur.service.blur.Actions");
                Field edit = actions.getField("MOTOID_EDIT_ACCOUNT");
                // For a static field the object passed to get is ignored, so passing the Class
                // object is harmless.
                blurIntentName = edit.get(actions).toString();
            } catch (Exception e) {
                blurIntentName = "com.motorola.blur.service.mass.actions.editaccount";
            }

            Intent intent = new Intent(blurIntentName);
            activity.startActivity(intent);
        } else {
        	// DialogManager keeps static settings, so they are reset before setting this dialog's
        	// title and listener.
        	DialogManager.reset();
        	DialogManager.setTitle(activity, R.string.elrador_sign_out_title);
        	DialogManager.setQueryClickListener(new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			new motoCastSignOut(activity, zumoService).execute();
        		}
        	});

        	// createDialog takes the ordinal of the dialog type. The message is set on the
        	// returned AlertDialog after creation.
        	AlertDialog alert = (AlertDialog) DialogManager.createDialog(activity, DialogManager.DialogType.QUERY.ordinal());
        	alert.setMessage(activity.getString(R.string.elrador_sign_out_message));
        	alert.show();
        }
    }
    
    /**
     * Chooses the menu label from the same condition changeUser branches on: switch_account when
     * the external account screen will open, sign_out otherwise.
     */
    static public int getSignOutMenuName(Activity act) {
        Context context = ZumoDroid.getInstance();
        int text = R.string.sign_out;
    	
        if (context instanceof ZumoDroidStandalone && ((ZumoDroidStandalone)context).isBlurAvailable()) {
        	text = R.string.switch_account;
        }
        
        return text;
    }
    
    /**
     * The target implements ListFilterCapable, since prepareOptionsMenu adds the item only then.
     */
    private static void filter(Object target) {
        //que up the filter dialog
        ((ListFilterCapable) target).showFilterDialog();
    }

    private static void transfers(Activity activity) {
        Intent intent = new Intent(activity, TransferListActivity.class);
        activity.startActivity(intent);
    }
    
    // Enters multi-select mode when the target allows it
    private static void selectMultiple(Object target) {
        if ((target instanceof MultiSelectCapable) && ((MultiSelectCapable) target).isMultiSelectAllowed()) {
            ((MultiSelectCapable) target).enterMultiSelectMode();
        }		
	}

    /**
     * Shows a confirmation unless the user has ticked "don't show again". Example: with the
     * preference false (the default), the dialog appears. Ticking the box stores true, and OK then
     * downloads, so the next call goes straight to downloadNow.
     */
    private static void download(final Activity activity, final Object target) {
    	if(allowDownloadAllConf(activity))
    	{
	        DialogManager.reset();
	        DialogManager.setTitle(activity, R.string.download_track_confirmation_title);
	        DialogManager.setQueryClickListener(new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                // The dialog is cancelled before the download starts, so its window closes
	                // first.
	                dialog.cancel();
	                downloadNow(activity, target);
	            }
	        });
	
	        DialogManager.setCancelClickListener(new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	                // Cancel writes false to the preference, undoing any tick, so the confirmation
	                // appears again next time.
	                SettingPreference.setBoolPreference(activity, "motocast_download_all_pref", false);
	            }
	        });

	        AlertDialog alert = (AlertDialog) DialogManager.createDialog(activity, DialogManager.DialogType.QUERY_WITH_CANCEL.ordinal());
	        View view = View.inflate(activity, R.layout.dont_show_again_layout, null);
	        // Each toggle of the checkbox writes the preference at once, before either button is
	        // pressed.
	        CheckBox dontShowAgain = (CheckBox) view.findViewById(R.id.dont_show_again);
	        // The box starts unchecked, which matches the preference being false whenever this
	        // dialog is shown.
	        dontShowAgain.setChecked(false);
	        dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
	            	SettingPreference.setBoolPreference(activity, "motocast_download_all_pref", isChecked);
	            } 
	        }); 
	        
	        alert.setView(view);
	        alert.setCancelable(true);
	        alert.show();
    	}
    	else
    	{
    		downloadNow(activity, target);
    	}
    }
    
    /**
     * Acts only on Downloadable targets. invalidateOptionsMenu makes prepareOptionsMenu run again,
     * so the download icon reflects the new isDownloadAvailable result.
     */
    private static void downloadNow(Activity act, Object target){
        if (target instanceof Downloadable) {
            ((Downloadable) target).download();
            
            String toast_message = act.getResources().getString(R.string.bookmark_download_msg);
            Toast.makeText(act, toast_message, Toast.LENGTH_LONG).show();

            act.invalidateOptionsMenu();
        }
    }
    
    // The confirmation is shown until the user ticks "don't show again"
    private static boolean allowDownloadAllConf(Context context) {
    	// The preference defaults to false, so the confirmation is shown until it is explicitly
    	// set to true.
    	return !SettingPreference.getBoolPreference(context, "motocast_download_all_pref", false);
    }

}
