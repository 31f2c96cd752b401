/*
 * Runs the video tabs of a server pager and picks each tab's fragment class, using the on-device
 * fragment for local servers and otherwise the current view-by filter (folder, alphabetical or
 * time). The constructor restores that filter from the default shared preferences and builds a
 * single-choice view-by dialog. Picking an entry sets the filter, swaps the class of every
 * non-local tab, removes the attached fragments and saves the choice. getItemPosition works with
 * the fragments' shouldRemove flag so the pager drops only the fragments marked during that swap.
 */
package com.elrador.droid.activities.videos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.astuetz.viewpager.extensions.SwipeyTabsView;
import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.activities.ServerTabsManager;
import com.elrador.droid.activities.TabsManager;
import com.elrador.droid.interfaces.CategoryInfo;

public class VideoTabsManager extends ServerTabsManager {
  private static final String TAG = VideoTabsManager.class.getSimpleName();

  ArrayAdapter<View> viewByAdapter;

  /**
   * getFragmentClass and setVideoFilter read these fields to map each filter, or a local server,
   * to a fragment type.
   */
  Class<? extends VideoFragmentBase> videoListFragment = VideoListFragment.class;
  Class<? extends VideoFragmentBase> videoFolderFragment = VideoFolderFragment.class;
  Class<? extends VideoFragmentBase> videoTimelineFragment = VideoTimelineFragment.class;
  Class<? extends VideoFragmentBase> videoOnDeviceFragment = VideoOnDeviceFragment.class;

  public enum VideoViewFilter {
    FOLDER, ALPHA, TIME
  }

  protected VideoViewFilter mCurrentFilter = VideoViewFilter.FOLDER;
  protected VideoViewFilter mOnDeviceViewFilter = VideoViewFilter.ALPHA;

  protected AlertDialog mViewByDialog;
  private final static String VIEWBY_FILTER_PREFERENCE_KEY
      = VideoTabsManager.TAG + ".VIEWBY_FILTER_PREFERENCE_KEY";

  public VideoTabsManager(String serverId, Activity a, ViewPager mViewPager,
      SwipeyTabsView mTabs) {
    super(CategoryInfo.Category.VIDEO, serverId, a, mViewPager, mTabs, VideoListFragment.class);
    restoreVideoFilter();
    setupViewByDialog();
  }

  private void setupViewByDialog() {

    viewByAdapter = new ArrayAdapter<View>(mActivity, R.layout.custom_select_dialog_singlechoice) {

      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
        View tmp = null;

        // Rows follow the enum ordinals, so row 0 is FOLDER, row 1 is ALPHA and row 2 is TIME; the
        // click handler maps the clicked row back through values().
        if (position == VideoViewFilter.ALPHA.ordinal()) {
          tmp = mActivity.getLayoutInflater().inflate(R.layout.viewby_dialogue_item, null);

          TextView viewByText = (TextView) tmp.findViewById(R.id.txtFilterBy);
          viewByText.setText(R.string.settings_viewby_alphabetical);

        } else if (position == VideoViewFilter.FOLDER.ordinal()) {
          tmp = mActivity.getLayoutInflater().inflate(R.layout.viewby_dialogue_item, null);

          TextView viewByText = (TextView) tmp.findViewById(R.id.txtFilterBy);
          viewByText.setText(R.string.settings_viewby_folder);

        } else if (position == VideoViewFilter.TIME.ordinal()) {
          tmp = mActivity.getLayoutInflater().inflate(R.layout.viewby_dialogue_item, null);

          TextView viewByText = (TextView) tmp.findViewById(R.id.txtFilterBy);
          viewByText.setText(R.string.settings_viewby_time);

        } else {
          // Positions outside the three filters return null, and getCount keeps positions in the
          // range 0 to 2.
          return tmp;
        }

        // The dialog is built with no preselected item (-1), so the checked radio button comes
        // only from this row match.
        if (position == mCurrentFilter.ordinal()) {
          RadioButton checkBox = (RadioButton) tmp.findViewById(R.id.rdoFilterBy);
          checkBox.setChecked(true);
        }

        return tmp;
      }

      @Override
      public int getCount() {
        // Matches the three VideoViewFilter values.
        return 3;
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    builder.setSingleChoiceItems(viewByAdapter, -1, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        mActivity.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            // The clicked row index equals the enum ordinal, following the mapping in getView.
            mCurrentFilter = VideoViewFilter.values()[which];
            setVideoFilter();
            dialog.dismiss();
          }
        });
      }
    });
    builder.setTitle(mActivity.getResources().getString(R.string.viewby_dialog_title));

    mViewByDialog = builder.create();
  }

  AlertDialog getViewByDialog() {
    return mViewByDialog;
  }

  @Override
  protected Class<?> getFragmentClass(String serverId) {
    // Local servers get the on-device fragment whatever the filter is. Otherwise FOLDER maps to
    // the folder fragment, ALPHA to the list fragment and TIME to the timeline fragment.
    Class<?> claz = LocalContent.isLocal(serverId) ? videoOnDeviceFragment
        : (mCurrentFilter == VideoViewFilter.FOLDER) ? videoFolderFragment
            : ((mCurrentFilter == VideoViewFilter.ALPHA)
                ? videoListFragment : videoTimelineFragment);
    return claz;
  }

  @Override
  public int getItemPosition(Object object) {
    if (object instanceof VideoFragmentBase) {
      VideoFragmentBase frag = (VideoFragmentBase) object;
      // A fragment flagged in setVideoFilter reports POSITION_NONE once, and clearing the flag
      // keeps it in place on later calls.
      if (frag.getShouldRemove()) {
        frag.setShouldRemove(false);
        return POSITION_NONE;
      }
    }

    return POSITION_UNCHANGED;
  }

  /**
   * This sets the video filter to what is selected.
   */
  private void setVideoFilter() {
    if (mActivity != null) {
      for (TabsManager.TabInfo tab : mTabs) {
        // Local tabs keep the on-device fragment, so the filter leaves them alone.
        if (!LocalContent.isLocal(tab.getServerId())) {
          Class<? extends VideoFragmentBase> newFrag;
          if (mCurrentFilter == VideoViewFilter.FOLDER) {
            newFrag = videoFolderFragment;
          } else if (mCurrentFilter == VideoViewFilter.ALPHA) {
            newFrag = videoListFragment;
          } else {
            newFrag = videoTimelineFragment;
          }
          tab.setClass(newFrag);
          VideoFragmentBase frag = (VideoFragmentBase) tab.getFragment();
          // Fragments with no fragment manager are skipped, though their tab class has already
          // been changed.
          if (frag != null && frag.getFragmentManager() != null) {
            frag.setShouldRemove(true);
            // The fragment is marked before removal so getItemPosition reports it as gone when
            // notifyDataSetChanged queries positions.
            frag.getFragmentManager().beginTransaction().remove(frag).commit();
            notifyDataSetChanged();
          }
        }
      }
      saveVideoFilter();
    }
  }

  /**
   * Saves filter to shared Preferences.
   */
  private void saveVideoFilter() {
    if (mActivity != null) {
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
      SharedPreferences.Editor editor = settings.edit();
      // The filter is stored as its ordinal, and restoreVideoFilter indexes values() with it, so
      // reordering the enum changes what saved values mean.
      editor.putInt(VIEWBY_FILTER_PREFERENCE_KEY, mCurrentFilter.ordinal());
      editor.apply();
    }
  }

  /**
   * Restores filter from shared preferences
   */
  void restoreVideoFilter() {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
    // Falls back to FOLDER when nothing has been saved.
    mCurrentFilter = VideoViewFilter.values()[settings.getInt(VIEWBY_FILTER_PREFERENCE_KEY,
        VideoViewFilter.FOLDER.ordinal())];
  }

  @Override
  protected String getSavedTabPositionKey() {
    return VideoTabsManager.class.getName() + ".TAB_POSITION_PREFERENCE";
  }

  @Override
  public Fragment getItem(int position) {
    VideoFragmentBase f = (VideoFragmentBase) super.getItem(position);
    if (f != null) {
      // Each fragment handed to the pager gets a reference to this manager.
      f.setTabHost(this);
    }
    return f;
  }

}
