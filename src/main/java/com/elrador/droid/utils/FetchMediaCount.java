/*
 * Loads the servers known to a service, with their states and optionally their media counts, on a
 * background AsyncTask. The task first builds sorted, filtered server lists and then per-server or
 * total counts, all in its own fields. onPostExecute then copies them into this object's fields on
 * the UI thread and calls the callback with the request type. Both constructors start a fetch at
 * once, and startFetching runs another with a new type and service but the same filter flags. The
 * getters read the published lists by index and return defaults such as null, ONLINE or 0 instead
 * of throwing.
 */
package com.elrador.droid.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.MetadataCounts;
import com.elrador.constants.LocalContent;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.views.SettingPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FetchMediaCount {
    /**
     * Called on the UI thread after the fields are published. It is not called when the activity
     * is finishing, the task was cancelled, or the server-list phase failed.
     */
    public interface FetchCountCallback {
        void onResponse(FetchCountType requestType);
    }

    /**
     * The most recently started task. cancel() reaches only this one.
     */
    private FetchMediaCountHelper fetch;
    /**
     * Filter flags passed to each new task. checkServerEnabled skips servers turned off in
     * preferences, and discardLocalServer skips local servers.
     */
    private boolean checkServerEnabled = false;
    private boolean discardLocalServer = false;

    /**
     * Selects the work a task does. SERVER_INFO fetches only the server lists. MUSIC_COUNT,
     * PHOTO_COUNT and VIDEO_COUNT add one per-server list of that type, and ALL_COUNTS adds all
     * three. TOTAL_COUNTS fetches only aggregate totals.
     */
    public enum FetchCountType {
        INVALID,
        SERVER_INFO,
        MUSIC_COUNT,
        PHOTO_COUNT,
        VIDEO_COUNT,
        ALL_COUNTS,
        TOTAL_COUNTS
    }

    /**
     * A state is set for each listed server: SYNC while the service reports sync work, otherwise
     * ONLINE when reachable, CONN on first discovery, or OFFLINE.
     */
    public enum ServerState {
        INVALID,
        ONLINE,
        OFFLINE,
        SYNC,
        CONN
    }

    private FetchCountType mInfoRequested = FetchCountType.SERVER_INFO;
    private IZumoService mService = null;
    private FetchCountCallback mCallBack = null;
    private Activity mContext = null;

    /**
     * Parallel lists: index i in serverNames, serverIds and serverStatus describes the same
     * server, in sorted order.
     */
    private List<String> serverNames;
    private List<String> serverIds;

    /**
     * Index i matches serverIds index i as filled by the fetch that set the list. A list stays
     * null until a fetch of its type publishes.
     */
    private List<Long> musicCount;
    private List<Long> photoCount;
    private List<Long> videoCount;

    private long totalMusicCount;
    private long totalPhotoCount;
    private long totalVideoCount;

    private List<ServerState> serverStatus;

    /**
     * Local servers sort after all others, and the rest sort by upper-cased name. For example,
     * "beta", a local server and "Alpha" sort as Alpha, beta, then the local one.
     */
    private Comparator<LocalServerStatus> LOCAL_SERVER_COMPARATOR = new Comparator<LocalServerStatus>() {
        @Override
        public int compare(LocalServerStatus lhs, LocalServerStatus rhs) {
            if (lhs.equals(rhs))
                return 0;
            if (LocalContent.isLocal(lhs.getServerId()))
                return 1;
            else if (LocalContent.isLocal(rhs.getServerId()))
                return -1;
            else
                return lhs.getName().toUpperCase().compareTo(rhs.getName().toUpperCase());
        }
    };

    /**
     * Captures the request type and the flags at construction, so later changes to the outer
     * fields do not affect a running task. Background work writes only the async fields, and only
     * onPostExecute touches the outer fields.
     */
    public class FetchMediaCountHelper extends AsyncTask<Object, Void, Void> {
        private Activity mContext = null;
        private FetchCountType fetchType = FetchCountType.SERVER_INFO;
        private boolean asyncCheckServerEnabled;
        private boolean asyncDiscardLocalServer;
        private IZumoService asyncService = null;

        private List<String> asyncServerNames = null;
        private List<String> asyncServerIds = null;
        private List<Long> asyncMusicCount = null;
        private List<Long> asyncPhotoCount = null;
        private List<Long> asyncVideoCount = null;
        private List<ServerState> asyncServerStatus = null;

        private long asyncTotalMusicCount;
        private long asyncTotalPhotoCount;
        private long asyncTotalVideoCount;
        private boolean asyncTotalsFailed = false;

        public FetchMediaCountHelper(Activity context, FetchCountType type, boolean enabled,
                boolean discardLocalServer, IZumoService service) {
            mContext = context;
            fetchType = type;
            asyncCheckServerEnabled = enabled;
            asyncDiscardLocalServer = discardLocalServer;
            asyncService = service;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Object... params) {
            int i;
            long muscount, noOfVideos, photoCnt, msNow = System.currentTimeMillis();
            List<LocalServerStatus> serverList;

            // Any exception in this phase nulls the name and id lists, which makes onPostExecute
            // return without publishing or calling back.
            try {
                // Server Info List
                asyncServerNames = new ArrayList<String>();
                asyncServerIds = new ArrayList<String>();
                asyncServerStatus = new ArrayList<ServerState>();

                serverList = asyncService.getLocalServerInfo();
                // An empty server list leaves the three lists empty and fetches no totals. Empty
                // lists are still published.
                if (serverList.size() > 0) {
                    // Sorted in Alphabetical Order
                    // with 'Local' last
                    Collections.sort(serverList, LOCAL_SERVER_COMPARATOR);

                    for (i = 0; i < serverList.size(); i++) {
                        // With checking enabled, a server is skipped when the preference
                        // "server_id." plus its id is false; the preference defaults to true. For
                        // example, id abc is skipped when "server_id.abc" is false. Local servers
                        // are skipped in either branch when discarding is on.
                        if (asyncCheckServerEnabled) {
                            if (!SettingPreference.getBoolPreference(mContext, "server_id."
                                    + serverList.get(i).getServerId(), true)
                                    || (asyncDiscardLocalServer && LocalContent.isLocal(serverList.get(i)
                                            .getServerId()))) {
                                continue;
                            }
                        } else {
                            if (asyncDiscardLocalServer
                                    && LocalContent.isLocal(serverList.get(i).getServerId())) {
                                continue;
                            }
                        }

                        asyncServerNames.add(serverList.get(i).getName());
                        asyncServerIds.add(serverList.get(i).getServerId());
                        // Sync work takes priority, so a reachable server that is syncing shows
                        // SYNC, not ONLINE.
                        if (asyncService.isServerSyncDoingWork(serverList.get(i).getServerId())) {
                            asyncServerStatus.add(ServerState.SYNC);
                        } else {
                            ServerState state;
                            if (serverList.get(i).isReachable())
                                state = ServerState.ONLINE;
                            else if (serverList.get(i).getFirstDiscovery())
                                state = ServerState.CONN;
                            else
                                state = ServerState.OFFLINE;
                            asyncServerStatus.add(state);
                        }
                    }

                    // Totals are fetched only for TOTAL_COUNTS. If this fetch fails, the error is
                    // logged and the earlier totals are kept.
                    if (fetchType == FetchCountType.TOTAL_COUNTS) {
                        try {
                            // total media counts to be fetched
                            MetadataCounts counts = asyncService.getTotalMetadataCounts();
                            asyncTotalPhotoCount = counts.getPhotoCount();
                            asyncTotalMusicCount = counts.getSongCount();
                            asyncTotalVideoCount = counts.getVideoCount();
                        } catch (Exception e) {
                            Log.e("FetchMediaCount", "Total metadata counts failed due to  " + e);
                            asyncTotalsFailed = true;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("FetchMediaCount", "Inside FetchMediaCountHelper failed due to  " + e);
                asyncServerNames = null;
                asyncServerIds = null;
            }

            // Per-server counts run only for the three single-type requests and ALL_COUNTS, and
            // only when at least one server passed the filters.
            try {
                // Individual Counts
                if (asyncServerIds != null) {
                    if (asyncServerIds.size() > 0
                            && fetchType != FetchCountType.SERVER_INFO
                            && fetchType != FetchCountType.TOTAL_COUNTS) {
                        asyncMusicCount = new ArrayList<Long>();
                        asyncPhotoCount = new ArrayList<Long>();
                        asyncVideoCount = new ArrayList<Long>();

                        Iterator<String> iter = asyncServerIds.iterator();
                        while (iter.hasNext()) {
                            String str = iter.next();
                            // A failure for one server is logged and records 0 for it, so the
                            // following servers still get their counts.
                            MetadataCounts counts = null;
                            try {
                                counts = asyncService.getMetadataCountsForServer(str);
                            } catch (Exception e) {
                                Log.e("FetchMediaCount", "Counts for server " + str + " failed due to  " + e);
                            }
                            // An entry is added for every server, using 0 on failure, so each
                            // count list stays the same length as asyncServerIds.
                            if (fetchType == FetchCountType.MUSIC_COUNT
                                    || fetchType == FetchCountType.ALL_COUNTS) {
                                muscount = counts != null ? counts.getSongCount() : 0;
                                asyncMusicCount.add(muscount);
                            }

                            if (fetchType == FetchCountType.PHOTO_COUNT
                                    || fetchType == FetchCountType.ALL_COUNTS) {
                                photoCnt = counts != null ? counts.getPhotoCount() : 0;
                                asyncPhotoCount.add(photoCnt);
                            }

                            if (fetchType == FetchCountType.VIDEO_COUNT
                                    || fetchType == FetchCountType.ALL_COUNTS) {
                                noOfVideos = counts != null ? counts.getVideoCount() : 0;
                                asyncVideoCount.add(noOfVideos);
                            }

                        }
                    }
                }
            } catch (Exception e) {
                // Only logs. The count lists keep any entries added before the failure.
                Log.e("FetchMediaCount", "Per-server counts failed due to  " + e);
            }

            // Logs how many milliseconds the background work took.
            Log.e("FetchMediaCount",
                    "Inside FetchMediaCount doInBackground  "
                            + (System.currentTimeMillis() - msNow));

            return null;
        }

        @Override
        protected void onPostExecute(Void temp) {
            // Publishing is skipped once the activity is finishing or cancel() was called, so a
            // closing screen gets neither updated fields nor a callback.
            if (mContext.isFinishing() || isCancelled())
                return;

            if (asyncServerIds == null) {
                // if asyncServerIds is null, just skip
                return;
            }

            // Replaces the published lists with this task's new lists, so callers holding the old
            // lists keep the old data.
            serverNames = asyncServerNames;
            serverIds = asyncServerIds;
            serverStatus = asyncServerStatus;

            // Every request except SERVER_INFO copies the totals, unless the total count fetch
            // failed, which keeps the earlier totals. These are 0 unless the request
            // was TOTAL_COUNTS, so a per-type fetch resets them. Count lists of other types keep
            // their earlier values.
            if (fetchType != FetchCountType.SERVER_INFO) {

                if (!asyncTotalsFailed) {
                    totalMusicCount = asyncTotalMusicCount;
                    totalPhotoCount = asyncTotalPhotoCount;
                    totalVideoCount = asyncTotalVideoCount;
                }

                if (fetchType == FetchCountType.MUSIC_COUNT
                        || fetchType == FetchCountType.ALL_COUNTS) {
                    musicCount = asyncMusicCount;
                }

                if (fetchType == FetchCountType.PHOTO_COUNT
                        || fetchType == FetchCountType.ALL_COUNTS) {
                    photoCount = asyncPhotoCount;
                }

                if (fetchType == FetchCountType.VIDEO_COUNT
                        || fetchType == FetchCountType.ALL_COUNTS) {
                    videoCount = asyncVideoCount;
                }
            }
            // Passes this task's own type, which can differ from mInfoRequested if startFetching
            // ran in the meantime.
            mCallBack.onResponse(fetchType);
        }
    }

    /**
     * Starts fetching immediately, with local servers kept.
     */
    public FetchMediaCount(Activity context, FetchCountType type, IZumoService service,
            boolean enabled, FetchCountCallback cb) {
        mInfoRequested = type;
        mCallBack = cb;
        mService = service;
        mContext = context;
        checkServerEnabled = enabled;
        discardLocalServer = false;
        fetch();
    }

    public FetchMediaCount(Activity context, FetchCountType type, IZumoService service,
            boolean enabled, boolean discardLocal, FetchCountCallback cb) {
        mInfoRequested = type;
        mCallBack = cb;
        mService = service;
        mContext = context;
        checkServerEnabled = enabled;
        discardLocalServer = discardLocal;
        fetch();
    }

    /**
     * Does not cancel a task that is still running, so each task that completes publishes its own
     * results in the order they finish.
     */
    public void startFetching(FetchCountType type, IZumoService service) {
        mInfoRequested = type;
        mService = service;
        fetch();
    }

    /**
     * Any exception here is swallowed, and no callback then arrives for this request.
     */
    private void fetch() {
        try {
            fetch = new FetchMediaCountHelper(mContext, mInfoRequested, checkServerEnabled,
                    discardLocalServer, mService);
            fetch.execute();
        } catch (Exception e) {
        }
    }

    /**
     * cancel(true) may interrupt the background thread, and onPostExecute's isCancelled check then
     * stops publishing.
     */
    public void cancel() {
        try {
            fetch.cancel(true);
        } catch (Exception e) {
        }
    }

    /**
     * False until a fetch publishes at least one server, because serverIds is null before the
     * first publication.
     */
    public boolean isReady() {
        /*
         * since this is only a boolean, if anything does happen when we try to get size, it will just return a false.
         */
        boolean status = false;
        try {
            if (serverIds.size() > 0)
                status = true;
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * Returns 0 before the first publication.
     */
    public int getCount() {
        int count = 0;
        try {
            count = serverIds.size();
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Returns null rather than an empty list, and otherwise returns the published list itself.
     */
    public synchronized List<String> getServerNameList() {
        List<String> name = null;
        try {
            if (serverNames != null && serverNames.size() > 0)
                name = serverNames;
        } catch (Exception e) {
        }
        return name;
    }

    /**
     * An out-of-range index throws inside the try, so null is returned.
     */
    public synchronized String getServerName(int index) {
        String name = null;
        try {
            if (serverNames != null && serverNames.size() > 0)
                name = serverNames.get(index);
        } catch (Exception e) {
        }
        return name;
    }

    /**
     * Emptiness is tested on serverNames, which is filled and published together with serverIds.
     */
    public synchronized List<String> getServerIdList() {
        List<String> serverid = null;
        try {
            if (serverNames != null && serverNames.size() > 0)
                serverid = serverIds;
        } catch (Exception e) {
        }
        return serverid;
    }

    public synchronized String getServerId(int index) {
        String name = null;
        try {
            if (serverIds != null && serverIds.size() > 0)
                name = serverIds.get(index);
        } catch (Exception e) {
        }
        return name;
    }

    /**
     * Defaults to ONLINE when nothing is published or the index is out of range.
     */
    public synchronized ServerState getServerStatus(int index) {
        ServerState status = ServerState.ONLINE;
        try {
            if (serverStatus != null && serverStatus.size() > 0)
                status = serverStatus.get(index);
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * Returns 0 when no fetch of this type has published or the index is out of range. The same
     * holds for the photo and video getters.
     */
    public synchronized Long getMusicCount(int index) {
        Long count = 0L;
        try {
            if (musicCount != null && musicCount.size() > 0)
                count = musicCount.get(index);
        } catch (Exception e) {
        }
        return count;
    }

    public synchronized Long getPhotoCount(int index) {
        Long count = 0L;
        try {
            if (photoCount != null && photoCount.size() > 0)
                count = photoCount.get(index);
        } catch (Exception e) {
        }
        return count;
    }

    public synchronized Long getVideoCount(int index) {
        Long count = 0L;
        try {
            if (videoCount != null && videoCount.size() > 0)
                count = videoCount.get(index);
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * True when any published server is in SYNC state.
     */
    public boolean getCombinedStatusOfServer() {
        boolean status = false;
        try {
            if (serverStatus != null && serverStatus.size() > 0) {
                ServerState state;
                Iterator<ServerState> iter = serverStatus.iterator();
                while (iter.hasNext()) {
                    state = iter.next();
                    if (state == ServerState.SYNC) {
                        status = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * These getters return the totals last copied by onPostExecute, which start at 0.
     */
    public Long getTotalMusicCount() {
        return totalMusicCount;
    }

    public Long getTotalPhotoCount() {
        return totalPhotoCount;
    }

    public long getTotalVideoCount() {
        return totalVideoCount;
    }
}
