/*
 * Shows videos stored on the device as a grid, reusing the parent list fragment's layout but
 * hiding its list, refresh bar and progress bar. onCreateView builds a Handler that applies
 * column-count messages and a DataSetObserver that chooses between the grid, a loading spinner and
 * an error screen from the external storage state. setAdapter then attaches the grid adapter,
 * hands it that Handler and registers the observer. Between onResume and onPause a broadcast
 * receiver listens for media scan, mount and unmount events and rebuilds the adapter on each one.
 * Scroll position goes into the saved-state bundle, keyed by view filter, or straight onto the
 * grid when the fragment pauses.
 */
package com.elrador.droid.activities.videos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.constants.FileCategory;
import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.activities.photos.PhotoFragmentBase;
import com.elrador.droid.adapters.videos.AllVideosGridAdapter;
import com.elrador.droid.adapters.videos.AllVideosListAdapter;
import com.elrador.droid.utils.ContentErrors;
import com.elrador.droid.views.MC2GridView;

public class VideoOnDeviceFragment extends VideoListFragment {

  private static final String TAG = VideoOnDeviceFragment.class.getSimpleName();
  private MC2GridView mGridView;
  private LinearLayout mLoadingScreen;
  /**
   * Created in onResume and set back to null only after a successful unregister in onPause, so
   * each resume after a clean pause builds a fresh receiver.
   */
  private BroadcastReceiver mScanListener = null;

  private boolean mSdCardIsUnmounted = false;

  private boolean mScanFinished = true;

  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    mContentView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

    mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // Message 0 carries the recalculated column count in arg1
        if (msg.what == 0) {
          // Resets the columns only when the count differs, so repeated messages with the same
          // count cause no extra layout pass.
          if (mGridView != null && mGridView.getNumColumns() != msg.arg1) {
            mGridView.setNumColumns(msg.arg1);
            mGridView.forceLayout();
          }
        }
      }
    };

    mDataObserver = new DataSetObserver() {

      @Override
      public void onChanged() {
        Log.i(TAG, "onChanged (on device fragment)");
        // The spinner is hidden first, and only the MEDIA_CHECKING branch below shows it again.
        mLoadingScreen.setVisibility(View.GONE);
        String state = Environment.getExternalStorageState();

        // Still show error screen if the currently loaded images are no longer
        // mounted.
        if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
          // Mounted storage with an empty adapter shows the video error screen, while a null
          // adapter falls through to hiding the error screen.
          if (mGridView.getAdapter() != null && mGridView.getAdapter().getCount() <= 0) {
            ContentErrors.displayErrorScreen(mContentView, FileCategory.Video, mServerId,
                mOrientation);
          } else {
            ContentErrors.hideErrorScreen(mContentView, mOrientation);
          }
        } else if (state.equals(Environment.MEDIA_CHECKING) && mGridView.getCount() <= 0) {
          // Show loading spinner
          mLoadingScreen.setVisibility(View.VISIBLE);
          ContentErrors.hideErrorScreen(mContentView, mOrientation);
        } else {
          // Every other storage state shows the USB error screen. So does MEDIA_CHECKING once the
          // grid already holds items, because the branch above needs a count of zero or less.
          ContentErrors.displayUsbErrorScreen(mContentView, FileCategory.Video, mServerId,
              mOrientation);
        }
      }
    };

    mGridView = (MC2GridView) mContentView.findViewById(R.id.gallery_grid_wrapper);
    mContentView.findViewById(R.id.refresh_bar).setVisibility(View.GONE);
    mContentView.findViewById(R.id.gallery_progress_bar).setVisibility(View.GONE);
    // mListView belongs to the parent layout; this fragment shows only the grid, so the list is
    // hidden and the grid is brought to the front.
    mListView.setVisibility(View.GONE);
    mLoadingScreen = (LinearLayout) mContentView.findViewById(R.id.loading_screen);

    mGridView.setVisibility(View.VISIBLE);
    mGridView.bringToFront();
    registerForContextMenu(mGridView);

    Bundle args = getArguments();
    if (args != null) {
      mServerId = args.getString("com.elrador.file.RemoteFile.serverId");
    }

    if (savedInstanceState != null) {
      // Keys carry the view filter as a suffix, so each filter keeps its own position;
      // saveListPosition writes the same keys.
      int index = savedInstanceState.getInt("SAVED_GRID_POSITION_KEY" + getViewFilter(), 0);
      int offset = savedInstanceState.getInt("SAVED_GRID_POSITION_OFFSET_KEY" + getViewFilter(), 0);
      mGridView.setRestorePosition(index, offset);
    }

    return mContentView;
  }

  @Override
  protected void setAdapter() {
    // The adapter is built only once, and the media receiver sets mVideoAdapter to null before
    // calling this to force a rebuild.
    if (getAdapter() == null) {
      mVideoAdapter = new AllVideosGridAdapter(this, mHandler);
      mGridView.setAdapter(mVideoAdapter);
      PhotoFragmentBase.safeRegister(mGridView, mDataObserver);
      mVideoAdapter.startListeningToServerStatus();
      mGridView.setFocusable(true);
      mGridView.setFastScrollEnabled(true);
      mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          onItemClickImpl(parent, view, position, id);
        }
      });
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Only refresh if we have changed orientation changes between landscape and
    // either portrait or reverse portrait.
    if (mVideoAdapter instanceof AllVideosGridAdapter && mOrientation != newConfig.orientation) {
      ((AllVideosGridAdapter) mVideoAdapter).updateImageDimensions(this);
      // Thumbnail dimensions are recomputed for the new orientation before the content is
      // reloaded.
      doRefresh();
    }
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void saveListPosition(Bundle outState) {
    if (mGridView != null) {
      int index = mGridView.getFirstVisiblePosition();
      View topView = mGridView.getChildAt(0);
      // With no child laid out there is no position worth keeping.
      if (topView == null) {
        return;
      }
      int offset = topView.getTop();
      // A grid scrolled to the very top stores nothing.
      if (index <= 0 && offset == 0) {
        return;
      }
      // onPause passes null, so the position is stored on the grid itself instead of in a bundle.
      if (outState != null) {
        outState.putInt("SAVED_GRID_POSITION_KEY" + getViewFilter(), index);
        outState.putInt("SAVED_GRID_POSITION_OFFSET_KEY" + getViewFilter(), offset);
      } else {
        mGridView.setRestorePosition(index, offset);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    IntentFilter iFilter = new IntentFilter();
    iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
    iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    // Media broadcasts carry a file URI, so without this scheme the filter would not match them.
    iFilter.addDataScheme("file");
    if (mScanListener == null) {
      mScanListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          Log.d(TAG, "Recieved MEDIA broadcast: " + intent.getAction());
          Log.d(TAG, "media state = " + Environment.getExternalStorageState());
          // Setting the adapter to null makes setAdapter build a new grid adapter, which is then
          // pointed at mServerId and told to refresh its servers.
          mVideoAdapter = null;
          setAdapter();
          ((AllVideosListAdapter) mVideoAdapter).setCurrentServer(mServerId, false, false);
          mVideoAdapter.refreshServers(true);
        }
      };
    }
    // The receiver is registered on the application context, so onPause unregisters it through the
    // same context.
    safeRegister(iFilter);
  }

  @Override
  public void onPause() {
    saveListPosition(null);
    safeUnregister();
    super.onPause();
  }

  /**
   * Errors from unregistering are ignored, and the field is cleared only when the call succeeds.
   */
  private void safeUnregister() {
    try {
      getActivity().getApplicationContext().unregisterReceiver(mScanListener);
      mScanListener = null;
    } catch (Exception e) {
    }
  }

  private void safeRegister(IntentFilter filter) {
    try {
      getActivity().getApplicationContext().registerReceiver(mScanListener, filter);
    } catch (Exception e) {
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Inherited items are cleared so only sort (id 3) and settings (id 0) appear.
    menu.clear();
    menu.add(0, 3, 0, R.string.optionsmenu_sort).setIcon(
        R.drawable.ic_action_view_by);
    menu.add(0, 0, 0, R.string.options_title).setIcon(
        R.drawable.ic_action_setting);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // info.id is cast to int and used as the adapter position that fetches the video.
    ZumoVideo video = (ZumoVideo) ((GridView) v).getAdapter().getItem((int) info.id);

    if (getZumoService() != null) {
      MenuInflater inflater = getActivity().getMenuInflater();
      inflater.inflate(R.menu.context_all_video, menu);
      // The local-video actions are added on top of the common ones only for videos whose server
      // id is local, and nothing is inflated while no service is available.
      if (LocalContent.isLocal(video.getServerId())) {
        inflater.inflate(R.menu.context_local_video, menu);
      }
    }
  }
}
