/*
 * Reference-counts database setup and teardown that several callers share. It also starts and
 * stops the authenticated sync and local-content components with the database, and wipes per-user
 * data on request. initializeDBComponents opens the database only when the count is zero and then
 * increments it. destroyDBComponents decrements the count, or resets it when forced, and tears
 * everything down only once it reaches zero. authedComponentsStarted makes sure startup runs at
 * most once per open cycle and that transfers, push and sync are shut down only if they were
 * started. The methods that change the count and flag are synchronized on the class, so those two
 * values always change together.
 */
package com.elrador.droid.managers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.Settings;
import com.elrador.configuration.SyncSettings;
import com.elrador.configuration.UpdateSettings;
import com.elrador.db.Database;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.utils.PerfTimer;
import com.elrador.droid.utils.Storage;
import com.elrador.file.RemoteFile;
import com.elrador.sync.PushHandler;
import com.elrador.sync.SyncManager;
import com.elrador.sync.TransferManager;
import com.elrador.utils.FileUtils;

import java.io.File;

public class InitializationManager {
    private static final String TAG = InitializationManager.class.getSimpleName();

    /**
     * Set only when the count is zero on initialize, and never cleared here; clearUserData relies
     * on it to start the upload service and to reopen the database.
     */
    private static Context savedContext;
    /**
     * dbInitCount counts initializeDBComponents calls not yet matched by destroyDBComponents;
     * authedComponentsStarted records whether the authenticated components have been started.
     */
    private static int dbInitCount = 0;
    private static boolean authedComponentsStarted = false;

    public static Context getSavedContext() {
        return savedContext;
    }

    public static void initializeSettings(Context context) {
        Settings.init(context);
    }

    public synchronized static void initializeDBComponents(Context context) {
        // Example: two callers each initialize. The first opens the database (count 0→1) and the
        // second only raises the count to 2, so the database closes only after two non-forced
        // destroys.
        if (dbInitCount == 0) {
            savedContext = context;
            Database.setupDatabase(context);
        }

        dbInitCount++;

        // The authentication check runs on every call, so a user who authenticates after the
        // database is already open gets sync and local content started on a later initialize call.
        if (AuthenticationManager.getInstance().isAuthenticated()
                && !authedComponentsStarted) {
            // kick off initialization work for sync components
            SyncManager.getInstance().startupAsync();

            // local content stuff
            LocalContentManager.getInstance().init(context);

            authedComponentsStarted = true;
        }
    }


    public static void destroyDBComponents(boolean force) {
        destroyDBComponents(force, false);
    }

    /**
     * clearingRemoteData is passed straight to TransferManager.shutdownAll. Only clearUserData
     * passes true; the one-argument overload passes false.
     */
    public synchronized static void destroyDBComponents(boolean force, boolean clearingRemoteData) {
        // A forced call drops the count to zero however many callers remain. A non-forced call
        // never takes it below zero, so an extra destroy at zero still runs the teardown again.
        if (force)
            dbInitCount = 0;
        else if (dbInitCount > 0)
            dbInitCount--;

        if (dbInitCount == 0) {

            // Any Throwable from these steps is logged and swallowed. Steps after the one that
            // failed are not run.
            try {
                // clean up the cache here
                ZumoManager.getInstance().clearServerCache();

                RemoteFile.clearFileCache();

                RunnableManager.shutdown();

                // and only if authed
                if (AuthenticationManager.getInstance().isAuthenticated()
                        && authedComponentsStarted) {

                    // clean up the transfer manager. Pass true to delete all transfers.
                    TransferManager.shutdownAll(clearingRemoteData);

                    // stop push processing
                    PushHandler.getHandler().shutdown();

                    // stop the sync manager
                    SyncManager.getInstance().shutdown();

                    authedComponentsStarted = false;
                }
                
                // The database is closed after the transfer, push and sync shutdowns, whether or
                // not those ran.
                Database.closedownDatabase();
            } catch(Throwable t) {
                Log.w(TAG, "Error when shutting down service", t);
            }
        }
    }

    /**
     * Order matters here. Teardown must happen before the database file and storage directories
     * are deleted, and settings are cleared last.
     */
    public synchronized static void clearUserData() {
        // Stop current song playing.
        MusicPlayerManager.getInstance().stop();

        // tell the auto upload service to reset
        if (ZumoDroid.getInstance().shouldSendRemoteMediaStoreUpdate()) {
            Intent intent = new Intent("com.motorola.motoconnect.services.autoupload.START_AUTOUPLOAD_SERVICE");
            intent.putExtra("reset", true);
            // The saved context is non-null only if initializeDBComponents has run at least once.
            getSavedContext().startService(intent);
        }

        // drop down any DB stuff in advance of deletion
        destroyDBComponents(true, true);

        // flush cache files for this user.
        deleteAllStorage();

        // blow away the database
        Database.delete(ZumoDroid.getInstance());

        // clear out session specific data
        ServerSettings.clearServerSettings();
        SyncSettings.clearSyncSettings();
        UpdateSettings.clearUpdateSettings();

        if (ZumoDroid.getInstance().shouldSendRemoteMediaStoreUpdate()) {
            // The timer only measures how long reopening and closing the freshly deleted database
            // takes.
            PerfTimer t = new PerfTimer();

            t.start("Starting delete server timer");

            // reopen the db
            Database.setupDatabase(getSavedContext());

            Intent serviceInit = new Intent();
            serviceInit.putExtra("com.motorola.motocast.status.serviceStarted", true);

            // close the db again
            Database.closedownDatabase();

            t.finish("Finished clearing RMS");
        }
    }

    /**
     * Each deletion is independent. A failure is only logged and does not stop the remaining
     * directories from being purged.
     */
    public static void deleteAllStorage() {
        deleteCacheFiles();
        deleteMusicCacheFiles();
        deleteAlbumArtFiles();
        deleteThumbnailFiles();
        deleteTemporaryUploads();
    }

    public static void deleteCacheFiles() {
        File dir = Storage.getStorageDirectory(Storage.StorageType.Cache);
        if (!FileUtils.deleteDir(dir)) {
            Log.w(TAG, "Unable to delete user cache.");
        } else {
            Log.i(TAG, "User cache successfully purged.");
        }
    }

    public static void deleteMusicCacheFiles() {
        File dir = Storage.getStorageDirectory(Storage.StorageType.MusicCache);
        if (!FileUtils.deleteDir(dir)) {
            Log.w(TAG, "Unable to delete user music cache.");
        } else {
            Log.i(TAG, "User music cache successfully purged.");
        }
    }

    public static void deleteAlbumArtFiles() {
        File dir = Storage.getStorageDirectory(Storage.StorageType.AlbumArt);
        if (!FileUtils.deleteDir(dir)) {
            Log.w(TAG, "Unable to delete user album art.");
        } else {
            Log.i(TAG, "User album art successfully purged.");
        }
    }

    public static void deleteThumbnailFiles() {
        File dir = Storage.getStorageDirectory(Storage.StorageType.Thumbnail);
        if (!FileUtils.deleteDir(dir)) {
            Log.w(TAG, "Unable to delete user thumbnails.");
        } else {
            Log.i(TAG, "User thumbnails successfully purged.");
        }
    }

    public static void deleteTemporaryUploads() {
        File dir = Storage.getStorageDirectory(Storage.StorageType.Uploads);
        if (!FileUtils.deleteDir(dir)) {
            Log.w(TAG, "Unable to delete temporary uploads.");
        } else {
            Log.i(TAG, "Temporary uploads successfully purged.");
        }
    }
}
