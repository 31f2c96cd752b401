/*
 * Exposes the device's own MediaStore music, photos and videos to the rest of the app through one
 * shared instance. init records a local server entry, starts LocalMusicSyncService for music and
 * for playlists, and registers content observers that re-run those syncs once changes settle. The
 * other methods resolve a file's on-device path from its MediaStore row and write thumbnails or
 * album art into a given output file. mContext and mHandler are set by init and used by every
 * query, so init must run first. unregisterObserver sets mContext back to null. Setup and teardown
 * both do nothing unless includeLocalContent is on.
 */
package com.elrador.droid.managers;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.constants.ConnectionType;
import com.elrador.constants.FileCategory;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.services.LocalMusicSyncService;
import com.elrador.file.LocalPlaylist;
import com.elrador.file.LocalSongInfo;
import com.elrador.file.SongInfo;
import com.elrador.local.server.LocalServer;
import com.elrador.utils.FileUtils;
import com.elrador.utils.SafeRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

public class LocalContentManager {
    private static final String TAG = LocalContentManager.class.getSimpleName();

    /**
     * Created eagerly at class load, so getInstance never returns null, but the instance is
     * unusable until init supplies a context.
     */
    private static LocalContentManager sInstance = new LocalContentManager();

    private Context mContext;
    private Handler mHandler;
    
    private ContentObserver mMusicObserver = null;
    private ContentObserver mPlaylistsObserver = null;

    /**
     * Each trigger is one fixed instance, so removeCallbacks can find and cancel a pending post by
     * identity.
     */
    private Runnable mDelayedMusicTrigger = new SafeRunnable() {
        @Override
        public void safeRun() {
            triggerMusicSync();
        }
    };

    private Runnable mDelayedPlaylistsTrigger = new SafeRunnable() {
        @Override
        public void safeRun() {
            triggerPlaylistsSync();
        }
    };

    /**
     * Private singleton constructor.
     * 
     */
    private LocalContentManager() {    
    }
    
    /**
     * Returns the singleton instance of the LocalContentManager.
     * 
     * @return {@link LocalContentManager}
     */
    public static LocalContentManager getInstance() {
        return sInstance;
    }

    /**
     * Initializes the local content manager with a context.
     * 
     * @param context
     */
    public void init(Context context) {
        mContext = context;
        // Binding to the main looper makes observer callbacks and delayed syncs run on the main
        // thread, whichever thread called init.
        mHandler = new Handler(mContext.getMainLooper());

        // The local server record is created before the first syncs run. Observers are registered
        // only after the initial syncs have been started.
        if (ZumoDroid.getInstance().includeLocalContent()) {
            createLocalServer();
            triggerMusicSync();
            triggerPlaylistsSync();
            registerObserver();
        }
    }

    public void registerObserver() {
        if (ZumoDroid.getInstance().includeLocalContent()) {
            // Each change cancels any pending sync and posts a new one 2000 ms later. Example:
            // changes at 0 s, 1 s and 1.5 s produce a single music sync at 3.5 s.
            mMusicObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    mHandler.removeCallbacks(mDelayedMusicTrigger);
                    mHandler.postDelayed(mDelayedMusicTrigger, 2000);
                }
            };

            mPlaylistsObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    mHandler.removeCallbacks(mDelayedPlaylistsTrigger);
                    mHandler.postDelayed(mDelayedPlaylistsTrigger, 2000);
                }
            };

            // The true argument also reports changes to rows beneath each collection URI, such as
            // a single track or playlist member.
            mContext.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mMusicObserver);
            mContext.getContentResolver().registerContentObserver(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, true, mPlaylistsObserver);
        }
    }

    /**
     * Clears the caches and drops the context. After this, every method that queries MediaStore
     * needs init to run again.
     */
    public void unregisterObserver() {
        if (ZumoDroid.getInstance().includeLocalContent()) {
            if (mMusicObserver != null) {
                mContext.getContentResolver().unregisterContentObserver(mMusicObserver);
                mMusicObserver = null;
                mHandler.removeCallbacks(mDelayedMusicTrigger);
            }
    
            if (mPlaylistsObserver != null) {
                mContext.getContentResolver().unregisterContentObserver(mPlaylistsObserver);
                mPlaylistsObserver = null;
                mHandler.removeCallbacks(mDelayedPlaylistsTrigger);
            }

            clearCaches();
            mContext = null;
        }
    }
    
    /**
     * Returns a file: URI built from the path column of the file's MediaStore row. It returns null
     * for a null file, an unsupported category, or a missing row.
     */
    public URI getLocalContentUri(ZumoFileBase file) {
        URI result = null;
        
        if (file != null) {
            String column = getDataColumnForFile(file);
            
            if (column != null) {
                // The content URI ends with the file id, so the query targets that single row;
                // only the first row is read.
                Cursor cursor = mContext.getContentResolver().query(getContentProviderUri(file), new String[] { MediaStore.MediaColumns._ID, column }, null, null, null);
                
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        String localDevicePath = cursor.getString(cursor.getColumnIndex(column));
                        Log.v(TAG, "Accessing -> " + localDevicePath);
                        result = new File(localDevicePath).toURI();
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Music goes to album-art lookup, while photos and videos go to MediaStore or decoded
     * thumbnails. Any other category throws IOException, so callers always get either a written
     * file or an exception here.
     */
    public void getThumbnail(ZumoFileBase file, File output, int height, int width) throws IOException {
        FileCategory category = file.getCategory();

        if(category == FileCategory.Music) {
            getAlbumArt(file, output, height, width);
        } else if(category == FileCategory.Photo) {
            getThumb(file, output, height, width);
        } else if(category == FileCategory.Video) {
            getThumb(file, output, height, width);
        } else {
            Log.e(TAG, "getThumbnail: Unsupported content type!");
            throw new IOException("Unsupported content type!");
        }
    }

    public void getAlbumArt(ZumoFileBase file, File output, int height, int width) throws IOException {
        String artist = null;
        String album = null;

        // The artist and album come from the ZumoSong itself when present. If either is missing,
        // both are replaced from the SongInfo record, and a missing record throws.
        if(file instanceof ZumoSong) {
            artist = ((ZumoSong)file).getArtist();
            album = ((ZumoSong)file).getAlbum();
        }

        if(artist == null || album == null) {
            SongInfo song = SongInfo.getByFile(file);
            if(song != null) {
                artist = song.getArtist();
                album = song.getAlbum();
            } else throw new IOException("Not Found!");
        }

        Log.v(TAG, "LocalContentManager.getAlbumArt for: " + album + ", " + artist);

        // The album and artist must both match exactly, and only the first matching album row is
        // used.
        Cursor c = mContext.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.AlbumColumns.ALBUM, MediaStore.Audio.AlbumColumns.ARTIST, MediaStore.Audio.Albums.ALBUM_ART }, MediaStore.Audio.AlbumColumns.ALBUM +  " = ? AND " + MediaStore.Audio.AlbumColumns.ARTIST + " = ?", new String[] { album, artist }, null);
        try {
            if( c == null || !c.moveToFirst())
                throw new IOException("Album art not found for Artist(" + artist + "), Album(" + album + ")");

            String albumArtPath = c.getString(c.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));

            // A null or empty path means MediaStore has no art stored for that album.
            if(albumArtPath == null || albumArtPath.isEmpty())
                throw new IOException("Album art not found for Artist(" + artist + "), Album(" + album + ")");

            File albumArt = new File(albumArtPath);

            // make sure the parent exists
            if (!output.getParentFile().exists() && !output.getParentFile().mkdirs())
                throw new IOException("Unable to create target directory");

            // The stored art file is copied byte for byte into output.
            FileUtils.copyFile(albumArt, output);
        } finally {
            if(c != null) {
                c.close();
            }
        }
    }

    /**
     * The source depends on width. Above 500 the full local file is decoded and scaled; from 201
     * to 500 the MediaStore MINI thumbnail is used; 200 or less uses MICRO. Example: a width of
     * 300 gives MINI. For photos the options are passed only with MINI, while for videos they are
     * always passed.
     */
    public void getThumb(ZumoFileBase file, File output, int height, int width) throws IOException {
        Log.v(TAG, "LocalContentManager.getPhotoThumb for: " + file.getFileId());

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;

        Bitmap thumbnail = null;

        FileCategory cat = file.getCategory();

        if(FileCategory.Photo == cat) {
            if (width > 500) {
                URI uri = getLocalContentUri(file);

                thumbnail = (uri != null) ? createThumbFromFile(uri.getPath(), width, height) : null;
            } else {
                int mediaStoreRequestedSize = MediaStore.Images.Thumbnails.MICRO_KIND;

                if(width > 200) {
                    mediaStoreRequestedSize = MediaStore.Images.Thumbnails.MINI_KIND;
                }

                thumbnail = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), file.getFileId(), mediaStoreRequestedSize, (mediaStoreRequestedSize == MediaStore.Images.Thumbnails.MINI_KIND)? options : null);
            }
        } else if(FileCategory.Video == cat) {
            if (width > 500) {
                URI uri = getLocalContentUri(file);

                thumbnail = (uri != null) ? createThumbFromFile(uri.getPath(), width, height) : null;
            } else {
                int mediaStoreRequestedSize = MediaStore.Video.Thumbnails.MICRO_KIND;

                if(width > 200) {
                    mediaStoreRequestedSize = MediaStore.Video.Thumbnails.MINI_KIND;
                }

                thumbnail = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), file.getFileId(), mediaStoreRequestedSize, options);
            }
        } else {
            // With an unsupported category the thumbnail stays null. The parent directory is still
            // created, but no output file is written.
            Log.e(TAG, "Unsupported file category: " + file);
        }

        FileOutputStream out = null;

        // Directory creation gets up to three failed mkdirs attempts, 100 ms apart, and throws on
        // the third failure. The loop also ends as soon as the directory exists, including when
        // another thread created it. Interrupts during the sleep are ignored.
        int retry = 3;
        File f = output.getParentFile();

        while(!f.exists() && retry > 0) {
            if(!f.mkdirs()) {
                retry--;

                if(retry == 0) {
                    throw new IOException("Failed to create folder tree: " + f);
                }

                try {
                    Thread.sleep(100);
                } catch(InterruptedException e) {
                }
            }
        }

        try {
            // The bitmap is written as JPEG at quality 90 and then recycled. A null bitmap leaves
            // output uncreated without throwing, so callers must check that the file exists.
            if(thumbnail != null) {

                out = new FileOutputStream(output);
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
                thumbnail.recycle();
            } else {
                Log.e(TAG, "Thumbnail is null from MediaStore for: " + file.getFileId());
            }
        } finally {
            if(out != null) {
                out.close();
            }
        }
    }

    /**
     * Decodes an image at most about the target size. Halving and a power-of-two inSampleSize keep
     * memory low, and a final matrix scale reaches the exact bound.
     */
    private Bitmap createThumbFromFile(String fileName, int width, int height) throws IOException {
        BitmapFactory.Options sizeOptions = getImageBounds(fileName);

        Bitmap bm;

        // A source with fewer pixels than the target area is decoded at full size and never
        // upscaled.
        if(sizeOptions.outHeight*sizeOptions.outWidth < width*height) {
            bm = BitmapFactory.decodeFile(fileName);
        } else {
            int divider = 1;

            int curHeight = sizeOptions.outHeight;
            int curWidth = sizeOptions.outWidth;

            // Halving continues while both halves still exceed the target. Example: a 4000x3000
            // source with an 800x600 target goes to 2000x1500 (divider 2), then 1000x750 (divider
            // 4), and stops because 500 is not above 800.
            while(curWidth/2 > width && curHeight/2 > height) {
                curWidth /= 2;
                curHeight /= 2;
                divider *= 2;
            }

            sizeOptions.inSampleSize = divider;
            sizeOptions.inJustDecodeBounds = false;

            FileInputStream fis = new FileInputStream(fileName);

            try {
                bm = BitmapFactory.decodeStream(fis,null,sizeOptions);
            } finally {
                fis.close();
            }

            // The factors use the decoded bitmap's actual size, not the bounds estimate. Example:
            // decoded at 1000x750, both factors are 0.8, which gives 800x600.
            float scaleWidth = ((float)width)/bm.getWidth();
            float scaleHeight = ((float)height)/bm.getHeight();

            // keep the aspect ratio by using the smaller of the two factors
            if(scaleWidth > scaleHeight) {
                scaleWidth = scaleHeight;
            } else {
                scaleHeight = scaleWidth;
            }

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.postScale(scaleWidth, scaleHeight);

            //Scale it down to the dimensions we were hoping for
            Bitmap out = Bitmap.createBitmap(bm,0,0,bm.getWidth(),bm.getHeight(),scaleMatrix,true);
            bm.recycle();

            bm = out;
        }

        return bm;
    }

    /**
     * inJustDecodeBounds makes the decoder fill only outWidth and outHeight without allocating
     * pixels.
     */
    private BitmapFactory.Options getImageBounds(String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        return options;
    }

    /**
     * Returns the Uri for ContentProviders to refer to the given
     * {@link ZumoFileBase} with.
     * 
     * @param file
     * @return {@link Uri}
     */
    private Uri getContentProviderUri(ZumoFileBase file) {
        Uri providerUri = null;
        
        switch(file.getCategory()) {
            case Music:
                providerUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            case Photo:
                providerUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            case Video:
                providerUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            default:
                break;
        }

        return Uri.withAppendedPath(providerUri, String.valueOf(file.getFileId()));
    }
    
    /**
     * Returns the name of the column holding the file path for the given
     * {@link ZumoFileBase}, or null for unsupported categories.
     * 
     * @param file
     * @return {@link String}
     */
    private String getDataColumnForFile(ZumoFileBase file) {
        String column = null;
        
        switch(file.getCategory()) {
            case Music:
                column = MediaStore.Audio.Media.DATA;
                break;
            case Photo:
                column = MediaStore.Images.Media.DATA;
                break;
            case Video:
                column = MediaStore.Video.Media.DATA;
                break;
            default:
                break;
        }
        
        return column;
    }

    /**
     * Clears the song and playlist caches before starting the service, so lookups after the sync
     * reload fresh data. The playlists trigger does not clear them.
     */
    private void triggerMusicSync() {
        clearCaches();
        // The action strings "music" and "playlists" tell LocalMusicSyncService which of its two
        // jobs to run.
        Intent serviceIntent = new Intent("music", null, mContext, LocalMusicSyncService.class);
        mContext.startService(serviceIntent);
    }

    private void triggerPlaylistsSync() {
        Intent serviceIntent = new Intent("playlists", null, mContext, LocalMusicSyncService.class);
        mContext.startService(serviceIntent);
    }

    /**
     * Ensures the local server record exists under its fixed id. Descriptive info is filled in and
     * saved only when the record reports itself brand new. On every call the record is fetched
     * again and its optimal connection is set to a connectable LOCAL connection.
     */
    private void createLocalServer() {
        // create a local connection
        ConnectionInfo localConnection = new ConnectionInfo();
        localConnection.setType(ConnectionType.LOCAL);
        localConnection.setConnectable(true);

        LocalServer server = LocalServer.getByServerId("FFFFFFFFFFFFFFFFFFFFFF", true);

        if(server.isBrandNew()) {
            LocalServerInfo info = new LocalServerInfo();
            info.setServerId("FFFFFFFFFFFFFFFFFFFFFF");
            info.setServerName(mContext.getResources().getString(R.string.local_device_name));
            info.setPlatform("Android");
            info.setAppVersion("0");
            info.setApiVersion("1.2");
            info.setOsVersion("0");
            info.setDeleted(false);
            info.setOptimalConnection(localConnection);

            server.updateServerInfo(info);
            server.getServerInfo().setFirstDiscovery(true);
            server.save();
        }

        server = LocalServer.getByServerId("FFFFFFFFFFFFFFFFFFFFFF", false);
        server.getServerInfo().setOptimalConnection(localConnection);
    }

    /**
     * Called before each music sync and on unregister, so the song and playlist caches never
     * outlive a MediaStore change or a teardown.
     */
    private void clearCaches() {
        LocalSongInfo.clearCaches();
        LocalPlaylist.clearCaches();
    }
}
