/*
 * Shows one album's photos full screen in a swipeable pager, with an action bar that hides itself
 * on a timer and an optional slideshow. The album, start page and slideshow flag come from intent
 * extras in onCreate, but the pager and adapter are only built in onZumoCreate, so mPager and
 * mAdapter stay null until then. A single Handler runs the action bar runnables and the slideshow
 * runnable, and every method that schedules them first removes pending posts of the same
 * runnables. Server reachability is checked in onResume, in onZumoCreate and on each online-status
 * broadcast. A failed check or a stalled slideshow shows a single alert, and dismissing it
 * finishes the activity.
 */
package com.elrador.droid.activities.photos;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.activities.ZumoBaseFragmentActivity;
import com.elrador.droid.activities.ZumoServiceConnection;
import com.elrador.droid.adapters.photos.PhotoFragmentAdapter;
import com.elrador.droid.interfaces.Downloadable;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.utils.ServerUtils;
import com.elrador.droid.utils.Storage;
import com.elrador.droid.views.MC2ViewPager;

/**
 * This is the full screen activity.  Supports swiping left and right and sharing as well as other nominal actions
 * such as download, delete, etc.
 *
 */

public class PhotoSwipeActivity extends ZumoBaseFragmentActivity implements
        ViewPager.OnPageChangeListener, PhotoFragmentAdapter.DataSetChangeListener, Downloadable,
        MC2ViewPager.ViewPagerListener {
    private static final String TAG = PhotoSwipeActivity.class.getSimpleName();
    private PhotoFragmentAdapter mAdapter;
    private MC2ViewPager mPager;
    /**
     * Index of the shown page. It starts from the intent extra, is updated on each page selection,
     * and is put back into the pager on resume and after data changes.
     */
    private int mPosition = 0;
    private ZumoPhotoAlbum mAlbum;
    private View mLoadingScreen;
    private Handler mHandler;
    /**
     * When set, onResume starts a slideshow instead of the action bar timer; cancelSlideShow
     * clears it, so a paused slideshow does not restart on return.
     */
    private boolean mAutoSlideShowOn = false;
    /**
     * Only changed through setSwipe by the fragment at the current position, and handed to the
     * pager through swipeEnabled.
     */
    private boolean mSwipeEnable = true;
    /**
     * True from setupSlideShow until the runnable stops or cancelSlideShow runs; onPageSelected
     * uses it to add an image transition.
     */
    private boolean mSlideShowInProgress = false;
    /**
     * Latches on the first showDialog so repeated failures do not stack alerts; nothing clears it,
     * since the dialog finishes the activity.
     */
    private boolean mDialogShown = false;

    /**
     * The show and hide runnables are kept as single instances so Handler.removeCallbacks can
     * cancel exactly the pending posts of each.
     */
    private final ActionBarRunnable mShowActionBar = new ActionBarRunnable(true);
    private final ActionBarRunnable mHideActionBar = new ActionBarRunnable(false);
    private final SlideShowRunnable mSlideShowRunnable = new SlideShowRunnable();

    /**
     * Registered in onResume and unregistered in onPause; each online-status broadcast triggers a
     * fresh server check.
     */
    private BroadcastReceiver mServerStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "LocalServerStatus BroadcastReceiver received intent: " + intent);

            checkConnectivity();
        }
    };

    /**
     * The show variant also schedules the hide variant 5000 ms later, so a shown bar hides itself
     * after 5 seconds.
     */
    private final class ActionBarRunnable implements Runnable {
        private boolean mVisible = true;

        public ActionBarRunnable(boolean visible) {
            mVisible = visible;
        }

        @Override
        public void run() {
            if (mVisible) {
                getActionBar().show();
                mHandler.postDelayed(mHideActionBar, 5000);
            } else {
                getActionBar().hide();
            }
        }
    }

    /**
     * Polled every 500 ms while a slideshow runs. mLastSlideTime is when the current slide became
     * ready, or 0 before the clock starts. mNextPositionDelta is how far ahead the next slide lies
     * after skipping failed loads. mFailureAttempts counts failed look-aheads and polls with no
     * next slide.
     */
    private final class SlideShowRunnable implements Runnable {
        long mLastSlideTime = 0;
        long mFailureAttempts = 0;
        PhotoGalleryFragment mNextFragment = null;
        int mNextPositionDelta = 1; // 1, else +2, +3, etc

        @Override
        public void run() {
            PhotoFragmentAdapter adapter = (PhotoFragmentAdapter) mPager.getAdapter();
            PhotoGalleryFragment curFragment;
            long cTime = System.currentTimeMillis();

            // Look ahead for non-failed fragments
            if (mNextFragment == null && (mPager.getCurrentItem() + mNextPositionDelta) < mAdapter.getCount()) {
                mNextFragment = (PhotoGalleryFragment) adapter.getItem(mPager.getCurrentItem() + mNextPositionDelta);
            }

            curFragment = (PhotoGalleryFragment) adapter.getItem(mPager.getCurrentItem());

            // Scenario where we are on the 1st page (pos 0) and slideshow starts
            if (mLastSlideTime == 0 && curFragment.getState() == PhotoGalleryFragment.LoadState.READY) {
                mLastSlideTime = System.currentTimeMillis();
            }

            // Spinner for slow loads kicks in after 5 seconds
            if (mLastSlideTime != 0 && cTime - mLastSlideTime > 5000) {
                curFragment.showSpinner();
            }

            // Move to next slide... or handle failed/slow load
            if (cTime - mLastSlideTime > 3000) {
                // Default case - move to next slide immediately on load completion
                if (mNextFragment != null) {
                    if (mNextFragment.getState() == PhotoGalleryFragment.LoadState.READY) {
                        curFragment.hideSpinnerNow();
                        // A ready next slide with the clock still at 0 only starts the clock and
                        // clears the look-ahead, without moving the pager.
                        if (mLastSlideTime != 0) // ...not first slide
                        {
                            mPager.setCurrentItem(mPager.getCurrentItem() + mNextPositionDelta, false);
                        }
                        mLastSlideTime = System.currentTimeMillis();
                        mNextPositionDelta = 1;
                        mNextFragment = null;
                        mFailureAttempts = 0;
                    } else if (mNextFragment.getState() == PhotoGalleryFragment.LoadState.FAILED) {
                        // On failure - up the next position and try again in .5sec
                        ++mNextPositionDelta;
                        if ((mPager.getCurrentItem() + mNextPositionDelta) < mAdapter.getCount()) {
                            mNextFragment = (PhotoGalleryFragment) adapter.getItem(mPager.getCurrentItem() + mNextPositionDelta);
                        }
                        ++mFailureAttempts;
                    }
                } else { // we're at the end...
                    // Reached when no page lies at current plus delta.
                    ++mFailureAttempts;
                }
            }

            // If not failure not end of album and not >= 30 seconds -> post again
            int count = mAdapter.getCount();
            if (mFailureAttempts < 5
                    && (count == 0
                    || ((mLastSlideTime == 0
                    || cTime - mLastSlideTime < 30000)
                    && mPager.getCurrentItem() + mNextPositionDelta < count))) {
                mHandler.postDelayed(mSlideShowRunnable, 500);
            } else {
                mSlideShowInProgress = false;
                // The alert is shown only after 5 failures or 30 s without a new slide. Reaching
                // the album's end alone stops the slideshow quietly.
                if (mFailureAttempts >= 5 || mLastSlideTime != 0
                        && cTime - mLastSlideTime >= 30000) {
                    // Too many failures or a stalled slideshow: refresh the connections
                    if (getZumoService() != null) {
                        // Any exception from refreshConnections is swallowed so showDialog and
                        // reset still run.
                        try {
                            getZumoService().refreshConnections();
                        } catch (Exception ignored) {
                            //eat it.
                        }
                    }
                    showDialog();
                }
                reset();
            }
        }

        /**
         * Clears the clock, the look-ahead and the delta, and drops keep-screen-on.
         * mFailureAttempts is only zeroed when a slide advances.
         */
        public void reset() {
            mLastSlideTime = 0;
            mNextFragment = null;
            mNextPositionDelta = 1;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // new Handler() binds to the looper of the calling thread, here the main thread, so all
        // posted runnables may touch views.
        mHandler = new Handler();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAlbum = extras.getParcelable(ZumoPhotoAlbum.class.getSimpleName());
            // Defaults to the first page when the extra is absent.
            mPosition = extras.getInt("com.elrador.droid.activities.PhotoGalleryActivity.StartFileId", 0);
            mAutoSlideShowOn = extras.getBoolean("com.elrador.droid.activities.PhotoGalleryActivity.SlideShowOn", false);
        }


        Log.v(TAG, "onCreate pos:" + mPosition + ", mAlbum: " + mAlbum + ", slideshow: " + mAutoSlideShowOn);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkConnectivity();
        startListeningToServerStatus();

        // mPager is still null if onZumoCreate has not run yet, so the position is only restored
        // here after that.
        if (mPager != null) {
            mPager.setCurrentItem(mPosition, false);
        }

        if (mAutoSlideShowOn) {
            setupSlideShow();
        } else {
            setupActionBarAnim();
        }
    }

    @Override
    protected void onPause() {
        // Stops the poller before pausing so it cannot advance pages or keep the screen on in the
        // background.
        cancelSlideShow();
        stopListeningToServerStatus();
        super.onPause();

    }

    @Override
    protected void onZumoCreate() {
        Log.v(TAG, "onZumoCreate");

        // The activity is passed as the adapter's listener, so it receives onDataChange and
        // showLoading calls.
        mAdapter = new PhotoFragmentAdapter(getSupportFragmentManager(), this, mAlbum, this);

        ViewGroup parent = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_files_photo_swipe, null);

        mPager = (MC2ViewPager) parent.findViewById(R.id.files_mc2_picture_viewpager);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(mPosition, false);
        mPager.setOnPageChangeListener(this);
        mPager.setViewPagerListener(this);

        mLoadingScreen = parent.findViewById(R.id.progress_view);
        // Hidden at start; the adapter switches it on through showLoading.
        mLoadingScreen.setVisibility(View.GONE);
        setContentView(parent);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_photoswipe);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Loading starts only after the pager and listeners are wired, so the adapter's callbacks
        // find them in place.
        mAdapter.load();
        checkConnectivity();
    }

    @Override
    protected void onZumoStart() {}

    @Override
    protected void onDestroy() {
        // Drops every pending runnable so none runs against a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Log.v(TAG, "onPageSelected: " + position);

        setPhotoTitle(mAdapter.getPageTitle(position).toString(), mAdapter.getDateTaken(position));

        mPosition = position;

        // Transitions are only added while a slideshow runs, not on manual swipes.
        if (mSlideShowInProgress) {
            ((PhotoGalleryFragment) mAdapter.getItem(position)).addImageTransition();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean inSlideShow() {
        return mSlideShowInProgress;
    }

    @Override
    public void onDataChange() {
        // Puts the saved position back into the pager after the adapter's data changes and
        // refreshes the title for it.
        mPager.setCurrentItem(mPosition, false);
        setPhotoTitle(mAdapter.getPageTitle(mPosition).toString(), mAdapter.getDateTaken(mPosition));
    }

    @Override
    public void showLoading(boolean val) {
        // Shows either the pager or the progress view, never both.
        mPager.setVisibility(val ? View.GONE : View.VISIBLE);
        mLoadingScreen.setVisibility(val ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Cleared first so rebuilding the menu does not add its items twice.
        menu.clear();
        MenuManager.prepareOptionsMenu(this, menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_files_photo_swipe, menu);

        ZumoPhoto photo = getSelectedPhoto();

        // Download is offered only for a photo that is neither a user download nor local, and only
        // when external storage is available.
        boolean isSupported = photo != null && !photo.isUserDownload() && !LocalContent.isLocal(photo.getServerId()) && Storage.isExternalStorageAvailable();

        if (isSupported) {
            // Item id 3 is matched as a literal in onOptionsItemSelected.
            MenuItem item = menu.add(0, 3, 0, R.string.download);
            item.setIcon(R.drawable.ic_action_save_grey);
        }

        // Share uses id 0, which onOptionsItemSelected passes on to MenuManager.
        MenuItem share = menu.add(0, 0, 0, R.string.action_share);
        share.setIcon(R.drawable.ic_action_share_grey);

        // With an image already downloaded, we can now show set photo as
        if (photo != null) {
            if (LocalContent.isLocal(photo.getServerId())) {
                inflater.inflate(R.menu.activity_files_editor_set_as, menu);
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each menu preparation restarts the hide timer, so the bar stays 5 s after the menu is
        // touched.
        setupActionBarAnim();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.menu_item_slide_show) {
            setupSlideShow();
        } else if (itemId == 3) {
            download();
        } else if (itemId == R.id.menu_item_delete) {
            ZumoPhoto photo = getSelectedPhoto();
            if (photo != null) {
                showDeleteDialog(photo);
            }
        } else {
            // Unhandled items go to MenuManager, and its result becomes this method's return
            // value.
            retValue = MenuManager.optionsItemSelected(this, item);
        }

        return retValue;
    }

    @Override
    public boolean isDownloadSupported() {
        ZumoPhoto photo = getSelectedPhoto();
        // A missing photo counts as supported; otherwise it follows the menu's rule without the
        // storage check.
        return photo == null || (!LocalContent.isLocal(photo.getServerId()) && !photo.isUserDownload());
    }

    @Override
    public boolean isDownloadAvailable() {
        return true;
    }

    @Override
    public void download() {
        ZumoPhoto photo = getSelectedPhoto();
        if (photo != null) {
            mAdapter.download(photo);
            Toast.makeText(this, getString(R.string.download_added_message), Toast.LENGTH_SHORT).show();
        }
    }

    public void setSwipe(boolean swipe, int callerPosition) {
        // Calls from fragments at other positions are ignored, so off-screen pages cannot lock
        // swiping.
        if (callerPosition == mPosition) {
            mSwipeEnable = swipe;
        }
    }

    private void setupActionBarAnim() {
        // Cancels any pending show or hide, then schedules a single hide 5 s from now.
        mHandler.removeCallbacks(mShowActionBar);
        mHandler.removeCallbacks(mHideActionBar);
        mHandler.postDelayed(mHideActionBar, 5000);
    }

    private void setupSlideShow() {
        mHandler.removeCallbacks(mShowActionBar);
        mHandler.removeCallbacks(mHideActionBar);
        // Removing the slideshow runnable first keeps a second start from running two pollers at
        // once.
        mHandler.removeCallbacks(mSlideShowRunnable);

        getActionBar().hide();
        mSlideShowInProgress = true;
        mHandler.postDelayed(mSlideShowRunnable, 500);
        // Keeps the screen on until reset or cancelSlideShow clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void cancelSlideShow() {
        // mPager is null if onPause runs before onZumoCreate, so the spinner step is skipped then.
        if (mPager != null) {
            PhotoFragmentAdapter adapter = (PhotoFragmentAdapter) mPager.getAdapter();
            PhotoGalleryFragment curFragment = (PhotoGalleryFragment) adapter.getItem(mPager.getCurrentItem());
            curFragment.hideSpinnerNow();
        }
        mHandler.removeCallbacks(mSlideShowRunnable);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mSlideShowInProgress = false;
        mAutoSlideShowOn = false;
        mSlideShowRunnable.reset();
    }

    @Override
    public boolean swipeEnabled() {
        return mSwipeEnable;
    }

    /* Show Action Bar onTap, after 5 seconds do 'fade-out' animation */
    @Override
    public void onSingleTap() {
        Log.v(TAG, "onSingleTapUp");
        // Tapping a hidden bar posts the show runnable, which schedules its own hide; tapping a
        // shown bar hides it at once.
        if (!getActionBar().isShowing()) {
            mHandler.removeCallbacks(mHideActionBar);
            mHandler.post(mShowActionBar);
        } else {
            mHandler.removeCallbacks(mShowActionBar);
            mHandler.post(mHideActionBar);
        }
    }

    private void setPhotoTitle(String title, String date) {
        // The filename and date views come from the custom action bar view set in onZumoCreate.
        TextView titleTV = (TextView) getActionBar().getCustomView().findViewById(R.id.filename);
        titleTV.setText(title);

        TextView dateTV = (TextView) getActionBar().getCustomView().findViewById(R.id.date_taken);
        dateTV.setText(date);
    }

    private ZumoPhoto getSelectedPhoto() {
        ZumoPhoto photo = mAdapter.getPhoto(mPosition);
        // Falls back to the photo passed in the intent extras when the adapter has none at the
        // current position.
        return photo == null ? (ZumoPhoto) getIntent().getExtras().get(ZumoPhoto.class.getSimpleName()) : photo;
    }

    @Override
    protected void deleteDownload(Object zPhoto) {
        mAdapter.deleteDownload((ZumoPhoto) zPhoto);
        // The activity closes once the download is deleted.
        finish();
    }

    private void checkConnectivity() {
        IZumoService service = ZumoServiceConnection.getInstance().getZumoService();
        if (service != null) {
            String serverId = mAlbum.getServerId();

            boolean isOnline = ServerUtils.getServerAvailability(this, service, serverId);
            if (!isOnline) {
                // An unreachable server leads to the one-shot alert, which finishes the activity
                // when dismissed.
                showDialog();
            }
        }
    }

    private void showDialog() {
        if (!mDialogShown) {
            mDialogShown = true;
            DialogManager.reset();
            // The message tells apart a device network outage from a server that is no longer
            // reachable.
            if (!ZumoDroid.isOnline()) {
                DialogManager.setMessage(this, R.string.current_network_down);
            } else {
                DialogManager.setMessage(this, R.string.server_not_longer_available);
            }
            Dialog dialog = DialogManager.createDialog(this, DialogManager.DialogType.ALERT.ordinal());
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });

            dialog.show();
        }
    }

    public void startListeningToServerStatus() {
        IntentFilter onlineStateIntentFilter = new IntentFilter(
                ZumoDroid.getInstance().getOnlineStatusChangedNotification());
        // Listens for the app's online-status-changed action.
        registerReceiver(mServerStatusReceiver, onlineStateIntentFilter);
    }

    public void stopListeningToServerStatus() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; it is swallowed so onPause also works when registration never happened.
            unregisterReceiver(mServerStatusReceiver);
        } catch (IllegalArgumentException e) {/* receiver was not registered */}
    }
}
