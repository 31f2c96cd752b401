package com.elrador.droid.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.interfaces.CategoryInfo;

import java.util.ArrayList;
import java.util.List;

/** 
 * Maintains the view by filter state for lists of categories including helpers to save/retrieve 
 * filters and listen for filter changes.
 */
public class ViewFilterManager {
    
    private static final String TAG = ViewFilterManager.class.getSimpleName();
    
    /**
     * The stored key is this prefix plus "." and the category label, so each category saves its
     * own filter id.
     */
    private static final String VIEW_BY_FILTER_PREFERENCE_KEY = TAG + ".VIEW_BY_FILTER_PREFERENCE";
    private CategoryInfo.Category mCategory = null; //this manager's category
    
    /**
     * Count of registered receivers. The preference listener is registered when the count goes
     * from 0 to 1 and unregistered when it drops back to 0.
     */
    private int mRegisteredListeners = 0;
    private Context mAppContext = null;
    
    
    /**
     * The "available" filter applies until restoreViewFilter or setViewFilter replaces it.
     */
    ViewFilter mViewFilter = ViewFilter.getAvailableViewFilter();
    
    /**
     * Initialise the manager for the given category.
     */
    ViewFilterManager(CategoryInfo.Category category) {
        mCategory = category;
    }
    
    /** 
     * On manual change of the view filter, this sets the filter.  
     * It also broadcasts change of view filter to listeners and asynchronous update the excluded servers.
     * 
     * External process changes to filter use SharedPrefernce change listening.
     * 
     * @param viewFilter view filter
     */
    public void setViewFilter(ViewFilter viewFilter, Context context, ZumoListFragment fragment) {
        // push new filter to internal filter and save for re-instantiation
        
        mViewFilter = viewFilter;
        // The id is saved before the server task runs, so a restore sees the new choice even if
        // the task has not finished. Listeners are only told of the change from the task's
        // onPostExecute.
        saveViewFilter(context, mViewFilter.getFilterBy());
        
        // Note: shared preference change listener will also potentially trigger
        //       a change after update to it's exclude servers
        
        (new UpdateServers()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, fragment);
    }
    
    /**
     * Returns the view filter that should be applied to the adapter data.
     * @return The view filter that should be applied
     */
    public ViewFilter getViewFilter() {
        return mViewFilter;
    }
    
    /**
     * Set up a listener that will observe filter changes due to local filter choice changes or external preference changes.
     * 
     * The shared preference listener is registered only for the first registered receiver.
     * 
     * @param context, context, usually an activity requesting filter change notification
     * @param viewFilterChangeReceiver  Broadcast receiver interested in notification
     */
    public void registerForViewFilterChange(Context context, BroadcastReceiver viewFilterChangeReceiver)
    {
        // Receivers match on the ViewFilter class name, which is the action every broadcast here
        // uses.
        LocalBroadcastManager.getInstance(context).registerReceiver(viewFilterChangeReceiver, 
                                                                    new IntentFilter(ViewFilter.class.getName()));
        if (mRegisteredListeners == 0)
        {
            Log.v(TAG, "Registering shared preference listener");
            // SharedPreferences keeps only a weak reference to listeners. Holding the listener in
            // the mPrefListener field keeps it alive while this manager exists.
            PreferenceManager.getDefaultSharedPreferences(context).
                registerOnSharedPreferenceChangeListener(mPrefListener);
            
            // Only the application context is kept, for broadcasting from the preference listener.
            mAppContext = context.getApplicationContext();
        }
        mRegisteredListeners++;
    }

    /**
     * Removes a local filter change notification listener.  It also removes the shared preference listener when 
     * the last receiver is removed.
     * 
     * @param context That originated the listen, ie activity
     * @param viewFilterChangeReceiver receiver picking up broadcast
     */
    public void unregisterForViewFilterChange(Context context, BroadcastReceiver viewFilterChangeReceiver)
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(viewFilterChangeReceiver);
        // The guard stops the count going below zero when unregister is called more often than
        // register. At zero the listener is removed and the context dropped.
        if (mRegisteredListeners > 0)
        {
            mRegisteredListeners--;
        }
        if (mRegisteredListeners == 0)
        {
            Log.v(TAG, "Unregistering shared preference listener");
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.unregisterOnSharedPreferenceChangeListener(mPrefListener);

            mAppContext = null;
        }
    }

    /** 
     * Saves the view filter in shared preferences for future recall. 
     * 
     * @param viewFilterId  view filter identifier -- see ViewFilter.
     */
    public void saveViewFilter(Context context, int viewFilterId) 
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        
        // apply updates the in-memory value at once and writes to disk in the background.
        editor.putInt(VIEW_BY_FILTER_PREFERENCE_KEY + "." + CategoryInfo.Category.getLabel(mCategory), viewFilterId);

        // apply saved preferences in the background to disk
        editor.apply();
    }

    /** 
     * Restores mViewFilter from the saved preference of this category; a missing or unknown value leaves it unchanged.
     * 
     * Currently only music category supports viewFilters; other categories are reset to the unfiltered view filter.
     * 
     * @param context -- used for shared preference retrieval
     */
    public void restoreViewFilter(Context context) {
        if (CategoryInfo.Category.MUSIC == mCategory)
        {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
            // The ids 0 to 3 must match what getFilterBy returns. A missing key reads as -1, which
            // matches no case and leaves mViewFilter unchanged.
            switch (prefs.getInt(VIEW_BY_FILTER_PREFERENCE_KEY + "." + CategoryInfo.Category.getLabel(mCategory), -1)) {
            case 1: // available
                mViewFilter = ViewFilter.getAvailableViewFilter();
                break;
    
            case 2: // downloaded
                mViewFilter = ViewFilter.getDownloadedViewFilter();
                break;
    
            case 3: // local
                mViewFilter = ViewFilter.getLocalViewFilter();
                break;
    
            case 0: // unfiltered
                mViewFilter = ViewFilter.getUnfilteredViewFilter();
                break;
            }
        }
        else
        {
            mViewFilter = ViewFilter.getUnfilteredViewFilter();
        }    
    }


    //
    // Simple data class that provides data to UpdateServers
    //
    private static final class UpdateServersResults {
        ZumoListFragment mFragment;
        List<String> mExcludeServers;

        public UpdateServersResults(ZumoListFragment fragment){
            mFragment = fragment;
        }
    }

    
    //
    // This task updates the view filter with exclusion list of servers.  It runs on a background thread
    //
    private final class UpdateServers extends AsyncTask<ZumoListFragment, Void, UpdateServersResults> {

        @Override
        /**
         * Background creation of exclude servers (if any)
         * 
         * @param fragments -- a single fragment is expected; otherwise null is returned.
         */
        protected UpdateServersResults doInBackground(ZumoListFragment... fragments) {
            UpdateServersResults updateServersResults = null;
            
            
            // Exactly one fragment is expected. With any other count null is returned, and no
            // broadcast is sent.
            if (fragments != null && fragments.length == 1)
            {
                updateServersResults = new UpdateServersResults(fragments[0]);
                updateServersResults.mExcludeServers = new ArrayList<String>();
                try {
                    final List<LocalServerStatus> servers = fragments[0].getZumoService().getLocalServerInfo();
                    if (servers != null) {
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ZumoDroid.getInstance());
                        for (LocalServerStatus server : servers) {
                            // A server with no stored preference counts as included. Only servers
                            // whose "server_id.<id>" key is false are excluded.
                            if (!prefs.getBoolean("server_id." + server.getServerId(), true)) {
                                updateServersResults.mExcludeServers.add(server.getServerId());
                            }
                        }
                    }
                } 
                catch (RemoteException e) {

                    // Should only happen if the service is down
                    Log.e(TAG, "Unable to get list of servers:", e );
                }
            }            
            return updateServersResults;
        }

        /**
         * Upon valid data instance, copy the excluded server list and broadcast the view filter change.
         */
        protected void onPostExecute(UpdateServersResults results) {
            
            if (results != null)
            {
                // An empty result leaves any earlier exclusion list on the filter untouched.
                if (results.mExcludeServers != null && results.mExcludeServers.size() > 0)
                {
                    mViewFilter.setExcludeServers(results.mExcludeServers);                    
                }
                
                // onPostExecute runs on the UI thread, so receivers are notified there.
                final Context context = results.mFragment.getActivity() != null
                    ? results.mFragment.getActivity() : mAppContext;
                if (context != null)
                {
                    LocalBroadcastManager
                        .getInstance(context)
                        .sendBroadcast(new Intent(ViewFilter.class.getName()));
                }
                
            }
        }
    }
    
    
    /**
     * Keeps the excluded servers of the view filter in sync with server preference changes and broadcasts 
     * the view filter change.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            
            // Update the exclude servers section of the view filter if the changed key relates to a server.
            if (key != null && key.startsWith("server_id"))
            {
                Log.v(TAG, "Shared preference change for server:" + key);
                if (sharedPreferences.getBoolean(key, true))
                {
                    if (mViewFilter.hasExcludeServers())
                    {
                        mViewFilter.getExcludeServers().remove(key.substring("server_id.".length()));
                    }
                }
                else
                {
                    if (mViewFilter.hasExcludeServers())
                    {
                        mViewFilter.getExcludeServers().add(key.substring("server_id.".length()));
                    }
                    else
                    {
                        List<String> updatedExcludeServers = new ArrayList<String>();
                        updatedExcludeServers.add(key.substring("server_id.".length()));
                        mViewFilter.setExcludeServers(updatedExcludeServers);
                    }
                        
                }
                
                // mAppContext is set while at least one receiver is registered, which is also the
                // only time this listener is registered.
                LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(new Intent(ViewFilter.class.getName()));
            }  
        }
    };  
}
