/*
 * Base class for music list fragments whose adapter is a DownloadSelectionModeAdapter. It keeps a
 * DataSetObserver attached to the adapter only while the fragment is resumed, and on each data
 * change it shows or hides error screens in the subclass's content view. Subclasses build their
 * adapter in onInitMusicAdapter, which doInitAdapter calls just before it tries to register; the
 * adapter is always read back through getListAdapter. mOnResume and mRegistered together make
 * registration happen at most once per resume, and unregistration happen only after a
 * registration. onConfigurationChanged repeats the empty-or-not error-screen choice for a new
 * orientation.
 */
package com.elrador.droid.activities.music;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.constants.FileCategory;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.activities.ZumoMainNavActivity;
import com.elrador.droid.adapters.DownloadSelectionModeAdapter;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.utils.ContentErrors;
import com.elrador.droid.utils.ServerUtils;

import java.util.List;

public abstract class MusicListBaseFragment<T extends DownloadSelectionModeAdapter<?> >  extends ZumoListFragment{

    /**
     * Built from the runtime class, so log lines carry the subclass's name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * True only between onResume and onPause; registration is refused while it is false.
     */
    boolean mOnResume = false;
    /**
     * Set only after a registration fully succeeds, and cleared only after a full unregistration.
     */
    boolean mRegistered = false;

    /**
     * Stays -1 until the first configuration change with a different orientation, so data-change
     * error screens may be drawn with -1.
     */
    private int mOrientation = -1;

    /**
     * handle data loading changes
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        // Runs in two passes: first it decides from server reachability whether an error screen
        // applies, then it decides again from whether the adapter is empty.
        public void onChanged() {
            final ViewGroup contentView = getContentView();
            T adapter = getMusicAdapter();

            // lets get the common content error
            int contentError = ContentErrors.getContentErrorCode("", FileCategory.Music, null, false );
            // Counts servers that pass none of the skip tests below. For example, with one local
            // server, one reachable server and one visible, unreachable, idle server, the count is
            // 1 and the code becomes -21.
            int onlineServer = 0;

            // let's count the servers that are currently not reachable
            if (contentError != -20)
            {
                IZumoService service = getZumoService();
                List<LocalServerStatus> servers = ServerUtils.getServers(service);
                for (LocalServerStatus server : servers)
                {
                    try
                    {
                        // A server is skipped if it is local, reachable, syncing, in first
                        // discovery or hidden. An exception while checking a server leaves it
                        // uncounted.
                        if (server.isLocal()
                                || server.isReachable()
                                || service.isServerSyncDoingWork(server.getServerId())
                                || server.getFirstDiscovery()
                                || server.isVisible()==false)
                            continue;
                        // Its one of usual servers that are not currently available.
                        onlineServer++;
                    }catch (Exception e) { }
                }
                // some servers are offline
                if (onlineServer>0)
                    contentError = -21;
            }
            // let's check if they want to see offline only
            Boolean onDeviceSelected = ViewFilter.isLocalViewFilter(getViewFilter());

            // With the local filter on, or a code other than -20 or -21, only the details view is
            // hidden; otherwise the error screen is drawn with the server count.
            if (onDeviceSelected || ( contentError != -20
                    && contentError != -21 ))
            {
                View errorScreen = contentView.findViewById(R.id.content_error_details);
                if (errorScreen != null)
                    errorScreen.setVisibility(View.GONE);
            }
            else
            {
                // contentView is used here without a null check, unlike the second pass below.
                contentView.findViewById(R.id.servercaption).setVisibility(View.GONE);
                ContentErrors.displayErrorScreen(contentView,
                        FileCategory.Music,
                        "",
                        mOrientation,
                        null,
                        false, contentError, onlineServer);
            }
            // The second pass can overwrite the first: an empty adapter redraws the error screen
            // with the local-filter flag, and a non-empty one hides the message views.
            if ( contentView != null && adapter != null ) {

                contentView.findViewById(R.id.servercaption).setVisibility(View.GONE);

                if ( adapter.getCount() == 0 ) {

                    ContentErrors.displayErrorScreen(contentView,
                            FileCategory.Music,
                            "",
                            mOrientation,
                            null,
                            onDeviceSelected, contentError);
                } else {
                    hideErrorScreen( contentView );
                }
            }
            // The subclass hook runs after every change, even when the content view or adapter is
            // null.
            onDataSetChanged();
        }
    };

    @Override
    protected void onZumoCreate()
    {

    }

    @Override
    protected void onZumoStart()
    {
        // Later starts reuse the existing adapter, so its contents survive a stop and start.
        if (getMusicAdapter() == null) {
            initAdapter();
        }

        setupProgress();
    }

    @Override
    public void onDestroy() {
        // Clears the subclass's own reference before the parent tears down.
        setMusicAdapter(null);
        super.onDestroy();
    }

    /**
     * Do initialization of the post service adapter. Inheritted classes must initialize and
     * set their specific adapter.
     */
    @Override
    protected final void doInitAdapter() {
        // The adapter has to exist before registration, because registration reads getListAdapter.
        // If the fragment isn't resumed yet, registration waits until onResume.
        onInitMusicAdapter();
        safeRegisterDataObserver();
    }

    @Override
    public void onPause()
    {
        // Unregistration only needs mRegistered, so it still works after mOnResume is cleared on
        // the next line.
        safeUnregisterDataObserver();
        mOnResume = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mOnResume = true;
        // Covers an adapter that was created before the fragment resumed, or one left unregistered
        // by the last pause.
        safeRegisterDataObserver();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Runs only on a real orientation change; because mOrientation starts at -1, the first
        // change always passes.
        if ( mOrientation != newConfig.orientation ) {
            ViewGroup content = getContentView();
            T adapter = getMusicAdapter();
            if ( content != null && adapter != null ) {

                content.findViewById(R.id.servercaption).setVisibility(View.GONE);

                if ( adapter.getCount() == 0 ) {
                    Boolean onDeviceSelected = ViewFilter.isLocalViewFilter(getViewFilter());
                    // This overload takes the new orientation directly, since mOrientation is only
                    // updated afterwards.
                    ContentErrors.displayErrorScreen(content, FileCategory.Music, "", newConfig.orientation, onDeviceSelected);
                } else {
                    hideErrorScreen( content );
                }
            }

            mOrientation = newConfig.orientation;
        }
    }

    /**
     * Each view is hidden in its own try block, so a missing view (findViewById returning null)
     * doesn't stop the others. INVISIBLE keeps their layout space.
     */
    private void hideErrorScreen( ViewGroup  vg)
    {
        // is there a DATA ERROR screen
        try
        {
            vg.findViewById(R.id.messageimage).setVisibility(View.INVISIBLE);
        }
        catch (Exception e)        {   }
        try
        {
            vg.findViewById(R.id.statustext_title).setVisibility(View.INVISIBLE);
        }
        catch (Exception e)        {   }
        // Is there a AUTHORIZE ERROR screen
        try
        {
            vg.findViewById(R.id.statustext_authorizeddesription).setVisibility(View.INVISIBLE);
        }
        catch (Exception e)        {   }
    }

    /**
     * Hook that runs after each data change; empty by default.
     */
    protected void onDataSetChanged() {
    }


    /**
     * Empty by default; subclasses create and set their adapter here.
     */
    protected void onInitMusicAdapter() {

    }

    /**
     * Needs an adapter, a resumed fragment and no existing registration, so repeated calls from
     * doInitAdapter and onResume register only once.
     */
    protected final void safeRegisterDataObserver() {
        T adapter = getMusicAdapter();
        if (adapter != null && mOnResume && !mRegistered) {
            try {
                adapter.registerDataSetObserver(mDataSetObserver);
                // Server-status listening starts and stops together with the observer.
                adapter.startListeningToServerStatus();
                // Set only after both calls succeed. The IllegalStateException that
                // DataSetObservable throws for an observer already registered is logged, and the
                // flag stays false.
                mRegistered = true;
            } catch (IllegalStateException e) {
                Log.w(TAG, "safeRegisterDataObserver: Currently registered:" + e.getMessage());
            }
        }
    }

    protected final void safeUnregisterDataObserver() {
        T adapter = getMusicAdapter();
        // Skipped when never registered, so a pause before any adapter exists doesn't throw.
        if (adapter != null && mRegistered) {
            try {
                adapter.unregisterDataSetObserver(mDataSetObserver);
                adapter.stopListeningToServerStatus();
                mRegistered = false;
            } catch (IllegalStateException e) {
                Log.w(TAG, "safeUnregisterDataObserver: " + e.getMessage());
            }
        }
    }

    protected abstract void setMusicAdapter(T adapter);

    /**
     * Returns the content of the fragment.
     */
    protected abstract ViewGroup getContentView();

    /**
     * Setup progress to action bar.
     */
    protected void setupProgress() {
        Log.i(TAG, "setupProgress");
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setCustomView(R.layout.actionbar_header);

        TextView title= (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_headertext);
        // Inside ZumoMainNavActivity the header text is hidden; elsewhere it shows the action
        // bar's title.
        if(getActivity() instanceof ZumoMainNavActivity){
        	title.setVisibility(View.GONE);
        }else{
        	title.setText(actionBar.getTitle()); 
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    private T getMusicAdapter(){
    	// Unchecked cast: whatever the subclass passed to setListAdapter is treated as T.
    	return (T) getListAdapter();
    }
}
