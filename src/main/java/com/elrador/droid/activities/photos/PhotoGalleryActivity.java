/*
 * A full-screen photo viewer that pages through one album in a ZDGallery and lays a toggled
 * controls overlay with title and photo count on top. onCreate reads the folder, start file and
 * server from the intent extras and builds the overlay, and onZumoStart attaches a
 * PhotoGalleryAdapter, loads the album and checks that the server is reachable. If the server is
 * offline, an alert is shown once, and dismissing it finishes the activity. While resumed, a
 * photo-sync broadcast reloads the album through refresh(). The options menu offers a slideshow
 * toggle and a route home, and the context menu offers a download of the selected photo.
 */
package com.elrador.droid.activities.photos;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.constants.IconInfo;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.activities.ZumoDashboardActivity;
import com.elrador.droid.activities.ZumoServiceConnection;
import com.elrador.droid.adapters.photos.PhotoGalleryAdapter;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.utils.ServerUtils;
import com.elrador.droid.widgets.ZDGallery;

public class PhotoGalleryActivity extends ZumoActivity implements Refreshable
{
    private static final String TAG = PhotoGalleryActivity.class.getSimpleName();
    
    /**
     * Guards showDialog so the offline alert is created at most once per activity instance, even
     * if checkConnectivity runs again.
     */
    private boolean mDialogShown = false;
    
    /**
     * Inflated separately and added with addContentView so it floats above photo_gallery's own
     * layout rather than being part of it.
     */
    private RelativeLayout mGalleryControlsLayout;
    private ZDGallery mGalleryView;
    
    private PhotoGalleryAdapter mPhotoGalleryAdapter;
    
    private AlphaAnimation mFadeInAnimation;
    private AlphaAnimation mFadeOutAnimation;
    private TextView mPhotoCountText;
    
    private String mPhotoAlbumId;
    private String mPhotoId;
    /**
     * Long.MIN_VALUE here means the intent named no folder, which selects the album-id branch in
     * onZumoStart and refresh.
     */
    private long mParentFileId;
    private long mStartFileId;
    private String mServerId;
    
    /**
     * Reacts to ACTION_SYNC_PHOTOS by reloading the album, and is only registered between onResume
     * and onPause.
     */
    private BroadcastReceiver mOnPhotosChanged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "BroadcastReceiver received intent: " + intent);
            
            refresh();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // OR-ing keeps the window's existing flags while adding full screen and keep-screen-on, so
        // the display stays lit while viewing or during a slideshow.
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes(attrs);
        
        setContentView(R.layout.photo_gallery);
        
        Bundle extras = getIntent().getExtras();
        
        if (extras != null)
        {
            // A missing key yields Long.MIN_VALUE, the sentinel that onZumoStart and refresh test
            // for.
            mStartFileId = extras.getLong("com.elrador.droid.activities.PhotoGalleryActivity.StartFileId", Long.MIN_VALUE);
            mParentFileId = extras.getLong("com.elrador.droid.activities.PhotoGalleryActivity.FolderFileId", Long.MIN_VALUE);
            mServerId = extras.getString("com.elrador.droid.activities.PhotoGalleryActivity.ServerId");
        }
        
        // The fade-in (200 ms) is shorter than the fade-out (500 ms), so the controls appear
        // quickly and leave gently.
        mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        mFadeInAnimation.setDuration(200);
        
        mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        mFadeOutAnimation.setDuration(500);
        
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
        mGalleryControlsLayout = (RelativeLayout)layoutInflater.inflate(R.layout.photo_gallery_controls, null);
        getWindow().addContentView(mGalleryControlsLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        
        mPhotoCountText = (TextView)mGalleryControlsLayout.findViewById(R.id.photoCount);
        
        TextView photoAlbumText = (TextView)mGalleryControlsLayout.findViewById(R.id.pictureAlbum);
        
        // Runs in onCreate, so the title lookup depends on the service being reachable through
        // getZumoService at this point; otherwise the default title is used.
        photoAlbumText.setText(getGalleryAlbumTitle(mPhotoAlbumId, mServerId));
        
        ZoomControls zoom = (ZoomControls)mGalleryControlsLayout.findViewById(R.id.zoomControls);
        
        // Zoom is not supported, so hide the controls.
        zoom.setVisibility(View.GONE);
    }
    
    @Override
    protected void onZumoCreate()
    {
    }
    
    @Override
    protected void onZumoStart()
    {
        // The adapter and gallery are created here rather than in onCreate, so mGalleryView and
        // mPhotoGalleryAdapter are null until onZumoStart has run.
        mPhotoGalleryAdapter = new PhotoGalleryAdapter(this);
        mGalleryView = (ZDGallery)findViewById(R.id.photoGallery);
        mGalleryView.setAdapter(mPhotoGalleryAdapter);
        mGalleryView.setFocusable(true);
        mGalleryView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                showGalleryControls();
            }
        });
        
        // A folder id from the extras takes precedence; otherwise the album is looked up by album
        // and photo id.
        if (mParentFileId != Long.MIN_VALUE)
        {
            mPhotoGalleryAdapter.setPhotoAlbum(mParentFileId, mStartFileId, mServerId);
        }
        else
        {
            mPhotoGalleryAdapter.setPhotoAlbum(mPhotoAlbumId, mPhotoId, mServerId);
        }
        
        // Upon startup, make sure the server is reachable.
        checkConnectivity();
    }
    
    /**
     * Returns the album's name from the service when both ids are given and the album exists, and
     * falls back to the photo_gallery_title string on a null id, a null album or a
     * RemoteException.
     */
    private String getGalleryAlbumTitle(String photoAlbumId, String serverId)
    {
        if (photoAlbumId != null && serverId != null)
        {
            try
            {
                ZumoPhotoAlbum photoAlbum = getZumoService().getPhotoAlbumById(mServerId, Long.valueOf(photoAlbumId));
                if (photoAlbum != null)
                {
                    return photoAlbum.getName();
                }
            }
            catch (RemoteException e)
            {
                Log.e(TAG, "Exception when acquiring photo album", e);
            }
        }
            
        // Default gallery title.
        return getResources().getString(R.string.photo_gallery_title);
    }
    
    /**
     * Lets the adapter or gallery update the overlay's count text, such as the current position
     * within the album.
     */
    public void setGalleryCountTitle(String countString)
    {
        mPhotoCountText.setText(countString);
    }
    
    public ZDGallery getGallery()
    {
        return mGalleryView;
    }
    
    /**
     * Each tap on a photo flips the overlay: a visible overlay fades out and becomes INVISIBLE,
     * while a hidden one fades in and becomes VISIBLE.
     */
    private void showGalleryControls()
    {
        if (mGalleryControlsLayout.isShown())
        {
            mGalleryControlsLayout.startAnimation(mFadeOutAnimation);
            mGalleryControlsLayout.setVisibility(View.INVISIBLE);
        }
        else
        {
            mGalleryControlsLayout.startAnimation(mFadeInAnimation);
            mGalleryControlsLayout.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void onPause()
    {
        // Paired with the registration in onResume; unregistering a receiver that was never
        // registered would throw IllegalArgumentException.
        unregisterReceiver(mOnPhotosChanged);
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        IntentFilter intentFilter = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_PHOTOS");
        registerReceiver(mOnPhotosChanged, intentFilter);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Hide the gallery layout, it will most likely mess up
        // with the screen layout, so hide it.
        mGalleryControlsLayout.setVisibility(View.INVISIBLE);
        
        // The overlay is hidden before the superclass handles the change, so after rotation it
        // stays hidden until the next tap.
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        
        // The cast holds because the context menu comes from an AdapterView, so info.position
        // indexes the adapter's photos.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        ZumoFile selectedPhoto = mPhotoGalleryAdapter.getItem(info.position);
        
        Resources res = getResources();
        
        // On the photo gallery, there is no directories at the moment.
        String photoString = "Photo";
        menu.setHeaderIcon(IconInfo.getIconForFile(selectedPhoto));
        menu.setHeaderTitle(selectedPhoto.getFileName());

        // Cancel and download
        menu.add(0, 31, 0, String.format(res.getString(R.string.cancel_x), photoString));
        // Item 31 (cancel) and item 32 (download) are matched by these ids in
        // onContextItemSelected.
        menu.add(0, 32, 0, String.format(res.getString(R.string.download_x), photoString));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Starts as true so that the cancel item consumes the selection without doing anything.
        boolean toReturn = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        ZumoFile selectedPhoto = mPhotoGalleryAdapter.getItem(info.position);
        
        switch (item.getItemId())
        {
            case 31:
            {
                // Just return true.
                break;
            }
            
            case 32:
            {
                downloadPhoto(selectedPhoto);
                
                break;
            }
            
            default:
            {
                toReturn = super.onContextItemSelected(item);
                break;
            }
        }
        
        return toReturn;
    }
    
    public void downloadPhoto(ZumoFile photo)
    {
        if (photo != null)
        {
            try
            {
                // A null photo is ignored and a RemoteException is only logged, so the user gets
                // no feedback if the request fails.
                getZumoService().downloadFile(null, photo, true, null);
            }
            catch (RemoteException e)
            {
                Log.e(TAG, "Failed to download file " + photo, e);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        // The superclass runs first, then DialogManager fills in the content for this dialog id.
        DialogManager.prepareDialog(this, id, dialog);
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        return DialogManager.createDialog(this, id);
    }
    
    /**
     * The menu items are built in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }
    
    /**
     * Prepare the Screen's standard options menu to be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Resources res = getResources();
        
        // First, we must delete the existing menu before updating them.
        menu.clear();
        
        // The menu is cleared and rebuilt on every open, so item 0 reads start or stop according
        // to the gallery's current slideshow state.
        if (mGalleryView.getSlideShowState() == false)
        {
            menu.add(0, 0, 0,
                    res.getString(R.string.start_slideshow)).setIcon(
                    R.drawable.ic_menu_slideshow);
        }
        else
        {
            menu.add(0, 0, 0,
                    res.getString(R.string.stop_slideshow)).setIcon(
                    R.drawable.ic_menu_slideshow);            
        }
        
        menu.add(0, 1, 0,
                R.string.home).setIcon(R.drawable.ic_menu_home);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The superclass result is ignored, and unknown ids fall through to return false.
        super.onOptionsItemSelected(item);
        
        switch (item.getItemId()) 
        {
            case 1: 
            {
                // Go to the dashboard activity.
                Intent myIntent = new Intent(this, ZumoDashboardActivity.class);
                // CLEAR_TOP returns to an existing dashboard in the task and finishes the
                // activities above it, including this gallery.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                
                return true;
            }
        
            case 0: 
            {
                mGalleryView.toggleSlideShowState();
                
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Result handling is delegated so that the shared manager can act on any request code this
        // activity receives.
        ActivityResultManager.activityResult(this, requestCode, resultCode, data);
    }
    
    @Override
    public void refresh()
    {
        // Repeats the selection from onZumoStart, so a broadcast reloads the same album that was
        // originally opened.
        if (mParentFileId != Long.MIN_VALUE)
        {
            mPhotoGalleryAdapter.setPhotoAlbum(mParentFileId, mStartFileId, mServerId);
        }
        else
        {
            mPhotoGalleryAdapter.setPhotoAlbum(mPhotoAlbumId, mPhotoId, mServerId);
        }
    }
    
    @Override
    public RefreshType refreshType()
    {
        return Refreshable.RefreshType.Photos;
    }
    
    //
    // Checks connection to the servers.
    //
    public void checkConnectivity()
    {
        // With no bound service, no check is made and no dialog appears.
        IZumoService zumoService = ZumoServiceConnection.getInstance().getZumoService();
        
        if (zumoService != null)
        {
            boolean isOnline = ServerUtils.getServerAvailability(this, zumoService, mServerId);
            
            if (!isOnline)
            {
                showDialog();
            }
        }
    }
    
    private void showDialog()
    {
        // DialogManager is shared state, so it is reset and given this message before the alert is
        // created from the ALERT type's ordinal.
        if (!mDialogShown)
        {
            mDialogShown = true;
            DialogManager.reset();
            DialogManager.setMessage(this, R.string.photo_server_offline);
            
            Dialog drmDialog = DialogManager.createDialog(this, DialogManager.DialogType.ALERT.ordinal());
            drmDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Dismissing the offline alert closes the gallery, since it cannot show photos
                    // without the server.
                    PhotoGalleryActivity.this.finish();
                }
            });
            
            drmDialog.show();
        }
    }

}
