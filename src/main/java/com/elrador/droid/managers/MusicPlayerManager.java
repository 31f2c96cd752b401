package com.elrador.droid.managers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.util.Log;
import android.widget.MediaController;

import com.elrador.api.ZumoServer;
import com.elrador.api.interfaces.ZumoSongBase;
import com.elrador.api.parcelable.MediaInfo;
import com.elrador.api.parcelable.ThumbnailSize;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.app.RunnableManager;
import com.elrador.constants.MusicPlayerError;
import com.elrador.constants.MusicSort;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.utils.URIHelper;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.LocalPlaylist;
import com.elrador.file.LocalSongInfo;
import com.elrador.file.Playlist;
import com.elrador.file.RemoteFile;
import com.elrador.file.SongInfo;
import com.elrador.file.cache.ArbitraryThumbnail;
import com.elrador.local.server.LocalServer;
import com.elrador.sync.SyncTask;
import com.elrador.sync.media.ThumbnailSyncTask;
import com.elrador.sync.server.LocalServerConnectionValidationTask;
import com.elrador.utils.LRUCache;
import com.elrador.utils.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

public class MusicPlayerManager implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaController.MediaPlayerControl {
    
    public static final String TAG = MusicPlayerManager.class.getSimpleName();

    public interface MusicPlayerDelegate {
        /**
         * Called when the music player selects a new track to begin playback with.
         * This only means that the media file information has loaded. Actual
         * playback may resume later if the track needs to buffer, etc.
         * 
         * @param song the track that is about to play.
         */
        public void onSongSelected(ZumoSongBase song);
        
        /**
         * Called when the music player has successfully started playing a track.
         * @param song selected song to start playback on.
         */
        public void onPlaybackStarted(ZumoSongBase song);
        
        /**
         * Called when the music player stopped playing a track.
         * @param newQueue if it is a new queue, in which case the current
         *   one should really be discarded.
         */
        public void onPlaybackStopped(boolean newQueue);
        
        /**
         * Called when the music player successfully paused a currently
         * playing track.
         * @param song track that was paused.
         */
        public void onPlaybackPaused(ZumoSongBase song);
        
        /**
         * Called when the music player experienced errors trying to play 
         * the music specified by track. 
         * Also can be called to handle reconnection messages.
         * @param song track that was currently playing when the error occurred.
         * @param type type of player error that occurred.
         * @param what indicates the type of error that has occurred:
         * 		   MEDIA_ERROR_UNKNOWN
         *         MEDIA_ERROR_SERVER_DIED
         * @param extra the extra code, specific to the error. Typically
         *         implementation dependant.
         */
        public void onPlaybackError(ZumoSongBase song, MusicPlayerError type, int what, int extra);
        
        /**
         * Called to update the client about progress made in buffering
         * a data source.
         * @param percent the download percentage.
         */
        public void onBufferingUpdate(int percent);
    }

    // Singleton helpers
    private static MusicPlayerManager instance = null;
    private MusicPlayerManager() {
        Intent mediaButtonResponderIntent =
                new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonResponderIntent.setComponent(mediaButtonResponder);
        
        // RemoteControlClient sends transport controls as a media button broadcast to the receiver
        // component above.
        remoteControlClient =
                new RemoteControlClient(PendingIntent.getBroadcast(ZumoDroid.getInstance().getApplicationContext(),
                        0, mediaButtonResponderIntent, 0));
    }
    
    /**
     * Creates only the missing players. Every player made here is tracked in mediaPlayers so
     * callbacks can tell live players from discarded ones.
     */
    private synchronized void setupPlayers() {
        if (currentMediaPlayer == null) {
            currentMediaPlayer = new ZumoMediaPlayer();
            mediaPlayers.add(currentMediaPlayer);
        }
        if (nextMediaPlayer == null) {
            nextMediaPlayer = new ZumoMediaPlayer();
            mediaPlayers.add(nextMediaPlayer);
        }
    }

    /**
     * Get the singleton instance of this class.
     * @return an incarnation of MusicPlayerManager
     */
    public static synchronized MusicPlayerManager getInstance() {
        if (instance == null) {
            instance = new MusicPlayerManager();
        }
        return instance;
    }
    
    /**
     * Shutdown the MusicPlayerManager singleton.
     * This allows the GC to collect the manager
     * and re-initialize it later if needed.
     */
    public static synchronized void shutdown() {
        // Stops playback and drops the instance. The next getInstance builds a fresh one.
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }
    
    // Cache of loaded songs, keyed by song index
    private final LRUCache<Integer, ZumoSongBase> songQueue = new LRUCache<Integer, ZumoSongBase>(2000);
    /**
     * This is the play order. Position i holds a song index. A null or empty list means no queue,
     * and most queries then return null or 0.
     */
    private List<Integer> shuffleQueue;
    
    // Describe what we're playing within reason.
    private ZumoPlaylist selectedPlaylist;
    private String selectedArtist;
    private String selectedAlbum;
    private String selectedGenre;
    private MusicSort preferredSorting;
    
    /**
     * Field initializers run before the constructor body, so this is set before the constructor
     * builds the media button intent.
     */
    private ComponentName mediaButtonResponder = new ComponentName(ZumoDroid.getInstance().getPackageName(),
            ZumoMediaButtonReceiver.class.getName());
    private RemoteControlClient remoteControlClient;

    /**
     * A position in shuffleQueue, not a song index. nextOffset and prevOffset are step sizes,
     * normally 1, and grow when failed songs are skipped.
     */
    private int offset;
    private int nextOffset = 1;
    private int prevOffset = 1;
    private boolean pagingEnabled = false;
    private ViewFilter viewFilter = ViewFilter.getUnfilteredViewFilter();
    /**
     * Server ids whose songs have started playing since the last playSongs call. handleError uses
     * this to tell a restarting server from one never reached.
     */
    private Set<String> seenServerIds = Collections.synchronizedSet(new HashSet<String>());
    private float volume = 1;
    private boolean random = false;
    private boolean repeating = false;
    private boolean isPaused = false;
    private boolean isActive = false;
    private boolean isReconnecting = false;
    private int bufferPercentage = 0;
    
    private MusicPlayerDelegate delegate;
    /**
     * Only acts during a reconnect from handleError. When the current song's server reports
     * online, it sends RECOVERABLE_ERROR, moves to the next song, and stops listening.
     */
    private BroadcastReceiver serverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isReconnecting) {
                final String serverId = intent.getStringExtra("com.elrador.local.server.serverId");
                final boolean isOnline =
                        intent.getBooleanExtra("com.elrador.local.server.serverStatus", false);
                final ZumoSongBase song = getCurrentSong();
                final String songServerId = song.getServerId();
                
                if (songServerId != null && songServerId.equals(serverId) && isOnline) {
                    isReconnecting = false;
                    if (delegate != null) {
                        delegate.onPlaybackError(song, MusicPlayerError.RECOVERABLE_ERROR, 0, 0);
                    }
                    startNextSong();
                    try {
                        ZumoDroid.getInstance().unregisterReceiver(serverReceiver);
                    } catch (IllegalArgumentException e) { /* Happens due to caller... */ }
                }
            }
        }
    };
    
    private AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only permanent focus loss pauses. Transient losses are ignored.
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                final MusicPlayerManager manager = MusicPlayerManager.this;
                if (manager.isPlaying()) {
                    manager.pause();  
                }
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * Media button and remote control registration is redone each time the screen turns off.
     */
    private BroadcastReceiver screenLockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // Re-register media button handling when the screen turns off.
                AudioManager am = 
                        (AudioManager)ZumoDroid.getInstance().getSystemService(Context.AUDIO_SERVICE);
                am.registerMediaButtonEventReceiver(mediaButtonResponder);
                am.registerRemoteControlClient(remoteControlClient);
            }
        }
    };

    private enum PreparedStatus {
        NOT_PREPARED,
        STARTED,
        FINISHED,
        RESETTING,
        RELEASED
    }
    
    /**
     * Holds every live player. onPrepared and onError release any player not in this set.
     */
    private final Set<ZumoMediaPlayer> mediaPlayers = Collections.synchronizedSet(new HashSet<ZumoMediaPlayer>() {
        private static final long serialVersionUID = -4906922043231321379L;
    });
    
    private ZumoMediaPlayer currentMediaPlayer;
    private ZumoMediaPlayer nextMediaPlayer;
    private Future<?> prefetchFuture;
    private Future<?> songSearchFuture;
    private Future<?> nextSongPlaybackFuture;
    
    /**
     * A MediaPlayer with a status that tracks preparation, because MediaPlayer exposes no prepared
     * state itself. All listeners route back to this manager.
     */
    private class ZumoMediaPlayer extends MediaPlayer {
        private ZumoSongBase preparedSong;
        private boolean seekable;
        private PreparedStatus status;
        private boolean hasError;
        
        public ZumoMediaPlayer() {
            status = PreparedStatus.NOT_PREPARED;
            setVolume(volume, volume);
            setOnBufferingUpdateListener(MusicPlayerManager.this);
            setOnCompletionListener(MusicPlayerManager.this);
            setOnErrorListener(MusicPlayerManager.this);
            setOnInfoListener(MusicPlayerManager.this);
            setOnPreparedListener(MusicPlayerManager.this);
        }
        
        /**
         * Prepared also requires a non-empty queue, so after stop() the players report not
         * prepared even before release.
         */
        boolean isPrepared() {
            return songQueue != null && shuffleQueue != null && shuffleQueue.size() != 0 &&
                    status == PreparedStatus.FINISHED;
        }
        
        /**
         * STARTED counts as set up, so a song still preparing asynchronously is not prepared a
         * second time.
         */
        boolean isSetup(ZumoSongBase song) {
            return songQueue != null && shuffleQueue != null && shuffleQueue.size() != 0 &&
                    song != null && song.equals(preparedSong) &&
                    (status == PreparedStatus.STARTED || status == PreparedStatus.FINISHED);
        }
        
        void betterReset() {
            try {
                // RESETTING during reset() tells onError to ignore errors. The finally block
                // always leaves NOT_PREPARED, even if the retry throws.
                status = PreparedStatus.RESETTING;
                reset();
                hasError = false;
            } catch (Exception e) {
                // If something's wrong, try again...
                Log.w(TAG, "Reset() failed, retrying... Player=" + this, e);
                reset();
                hasError = false;
            } finally {
                status = PreparedStatus.NOT_PREPARED;
            }
        }
        
        void betterPrepare(String songURI, boolean seekable, boolean async)
                throws IllegalStateException, IOException {
            // A released player cannot take a data source, so the call silently does nothing.
            if (status == PreparedStatus.RELEASED) {
                return;
            }
            
            Log.i(TAG, "Preparing song, Player=" + this);
            setDataSource(songURI);
            setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.seekable = seekable;
            
            // Async preparation stays STARTED until onPrepared sets FINISHED. Sync preparation
            // finishes here.
            if (async) {
                status = PreparedStatus.STARTED;
                prepareAsync();
            } else {
                status = PreparedStatus.STARTED;
                prepare();
                status = PreparedStatus.FINISHED;
            }
        }
        
        @Override
        public void start() {
            super.start();
            // Records the song's server as seen once playback actually starts.
            seenServerIds.add(preparedSong.getServerId());
        }
        
        /**
         * RELEASED makes later betterPrepare calls no-ops.
         */
        @Override
        public void release() {
            status = PreparedStatus.RELEASED;
            super.release();
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) +
                    " Prep Status=" + status + ", Seekable=" + seekable + ", Song=" + preparedSong;
        }
    }

    @Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		return currentMediaPlayer != null ? bufferPercentage : 0;
	}

	@Override
	public int getAudioSessionId() {
		return currentMediaPlayer != null ? currentMediaPlayer.getAudioSessionId() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return (currentMediaPlayer != null && currentMediaPlayer.isPrepared()) ?
				currentMediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration() {
		if (getCurrentSong() == null) {
			return 0;
		}
		// Song length is in seconds. For example, 245 s gives 245000 ms.
		int duration = getCurrentSong().getLength() * 1000;
		if (currentMediaPlayer != null && currentMediaPlayer.isPrepared())  {
			// Fall back to the player's duration when the song's length
			// is missing or too short.
			if (duration == 0 || getCurrentPosition() > duration) {
				// The player's own duration replaces a missing length, or one the position has
				// already passed.
				duration = currentMediaPlayer.getDuration();
			}
		}
		return duration;
	}

	@Override
	public boolean isPlaying() {
		return (currentMediaPlayer != null && currentMediaPlayer.isPrepared()) ?
				currentMediaPlayer.isPlaying() : false;
	}
	
	public boolean isPaused() {
		return isPaused;
	}

	public boolean isActive() {
	    return isActive;
	}
	
	@Override
	public void seekTo(int msec) {
		// Seeking to 0 is allowed on any prepared player. Other seeks need a seekable source and a
		// target within the player's duration.
		if (currentMediaPlayer != null && currentMediaPlayer.isPrepared() &&
				// Catch any time seeks so you can reset the player.
				(msec == 0 || (currentMediaPlayer.seekable &&
						msec <= currentMediaPlayer.getDuration()))) {
			// don't seek past the duration if we can
			currentMediaPlayer.seekTo(msec);
		}
	}

	@Override
	public void pause() {
	    pause(true);
	}

    private synchronized void pause(boolean sendPauseNotification) {
        isReconnecting = false;
        isActive = false;
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, which is the usual case here.
            ZumoDroid.getInstance().unregisterReceiver(serverReceiver);
        } catch (IllegalArgumentException e) { /* Happens due to caller... */ }
        if (isPlaying()) {
            // isPaused is set only when something was actually playing.
            isPaused = true;
            currentMediaPlayer.pause();
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            if (sendPauseNotification && delegate != null) {
                delegate.onPlaybackPaused(getCurrentSong());
            }
        }
    }

	public void stop() {
	    stop(false);
	}

    /**
     * newQueue is passed to the delegate to say a new queue replaces this one. The delegate hears
     * about the stop only if songs were loaded.
     */
    private synchronized void stop(boolean newQueue) {
        isReconnecting = false;
        isActive = false;
        isPaused = false;
        try {
            AudioManager am =
                    (AudioManager)ZumoDroid.getInstance().getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(audioFocusListener);
            am.unregisterMediaButtonEventReceiver(mediaButtonResponder);
            am.unregisterRemoteControlClient(remoteControlClient);
            try {
                ZumoDroid.getInstance().unregisterReceiver(serverReceiver);
            } catch (IllegalArgumentException e) { /* Happens due to caller... */ }
            ZumoDroid.getInstance().unregisterReceiver(screenLockReceiver);
        } catch (IllegalArgumentException e) { /* Happens due to caller... */ }
        
        // cancel(false) only stops tasks that have not started. A running prefetch or search
        // finishes on its own.
        if (prefetchFuture != null && !prefetchFuture.isDone()) {
            prefetchFuture.cancel(false);
        }
        if (songSearchFuture != null && !songSearchFuture.isDone()) {
            songSearchFuture.cancel(false);
        }
        if (isPlaying()) {
            pause(false);
        }
        if (delegate != null && songQueue != null && songQueue.usedEntries() > 0) {
            delegate.onPlaybackStopped(newQueue);
        }
        // Releasing the players nulls both references. Callers must run setupPlayers before
        // preparing again, as the playSongs methods do.
        shutdownPlayers();
        songQueue.clear();
        shuffleQueue = null;
        selectedPlaylist = null;
        selectedArtist = null;
        selectedAlbum = null;
        selectedGenre = null;
        preferredSorting = null;
        pagingEnabled =  false;
        viewFilter = ViewFilter.getUnfilteredViewFilter();
        random = false;
        repeating = false;
        nextOffset = 1;
        prevOffset = 1;
        offset = 0;
    }

    private synchronized void shutdownPlayers() {
        for (ZumoMediaPlayer player : mediaPlayers) {
            player.status = PreparedStatus.NOT_PREPARED;
            player.release();
            if (player == currentMediaPlayer) {
                currentMediaPlayer = null;
            }
            if (player == nextMediaPlayer) {
                nextMediaPlayer = null;
            }
        }
        mediaPlayers.clear();
    }

	@Override
	public synchronized void start() {
	    // Does nothing unless the current player finished preparing. onPrepared calls this again
	    // once it has.
	    if (currentMediaPlayer != null && currentMediaPlayer.isPrepared()) {
	        AudioManager am =
	                (AudioManager)ZumoDroid.getInstance().getSystemService(Context.AUDIO_SERVICE);
	        Log.i(TAG, "Registering media button handler: " + mediaButtonResponder);
	        am.registerMediaButtonEventReceiver(mediaButtonResponder);
	        am.registerRemoteControlClient(remoteControlClient);
	        ZumoDroid.getInstance().registerReceiver(screenLockReceiver,
	                new IntentFilter(Intent.ACTION_SCREEN_OFF));

	        remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
	        remoteControlClient.setTransportControlFlags(
	                RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
	                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
	                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
	                RemoteControlClient.FLAG_KEY_MEDIA_STOP |
	                RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
	        final ZumoSongBase song = getCurrentSong();
	        
	        ThumbnailSyncTask task = new ThumbnailSyncTask(song,
	                ThumbnailSize.preview(),
	                new SyncTask.SyncTaskListener() {
                        @Override
                        public void onTaskWasCancelled(SyncTask task) {
                            // Do nothing
                        }
                        @Override
                        public void onTaskDidFinish(SyncTask task, boolean wasSuccessful) {
                            if (wasSuccessful) {
                                ZumoSongBase currentSong = getCurrentSong();
                                // The artwork is applied only if the same song is still current
                                // when the thumbnail arrives.
                                if (currentSong != null && currentSong.equals(song)) {
                                    ArbitraryThumbnail thumbnail = ((ThumbnailSyncTask) task).getThumbnail();
                                    if (thumbnail != null) {
                                        Bitmap bmp = BitmapFactory.decodeFile(thumbnail.getThumbUri().getPath());
                                        remoteControlClient.editMetadata(false)
                                                .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bmp)
                                                .apply();
                                    }
                                }
                            }
                        }
                    });
	        task.enqueue();
	        
	        // editMetadata(true) clears the previous song's fields. Artwork stays empty until the
	        // thumbnail task fills it in.
	        remoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, song.getArtist())
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, song.getAlbum())
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, song.getTitle())
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, song.getLength() * 1000L)
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null)
                    .apply();
	        
	        // The focus result is only logged. Playback starts whatever it returns.
	        int focusResult = am.requestAudioFocus(audioFocusListener,
	                AudioManager.STREAM_MUSIC,
	                AudioManager.AUDIOFOCUS_GAIN);
	        Log.v(TAG, "Request Audio Focus = " + focusResult);
	        
	        Log.d(TAG, "Starting Song=" + song);
	        isActive = true;
	        isPaused = false;
	        currentMediaPlayer.start();
	        
	        if (delegate != null) {
	            delegate.onPlaybackStarted(song);
	        }
	    }
	}
	
	private void startQueueAtCurrentSong() {
	    isActive = true;
	    isPaused = false;
	    // Preparation is async. onPrepared starts playback because isActive is already true.
	    prepareMediaPlayer(currentMediaPlayer, getCurrentSong(), true);
	    
	    if (delegate != null) {
	        delegate.onSongSelected(getCurrentSong());
	    }
	}
	
	private synchronized void futurePrepareMediaPlayer() {
	    if (nextSongPlaybackFuture != null && !nextSongPlaybackFuture.isDone()) {
	        nextSongPlaybackFuture.cancel(false);
	    }
	    // A pending preparation that has not started is replaced, so rapid track changes within
	    // 500 ms prepare only the latest current song.
	    nextSongPlaybackFuture = RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
	        @Override
	        public void safeRun() {
	            prepareMediaPlayer(currentMediaPlayer, getCurrentSong(), true);
	            synchronized (MusicPlayerManager.this) {
	                nextSongPlaybackFuture = null;
	            }
	        }
	    }, 500);
	}
	
	private synchronized void futurePreparePrefetchMediaPlayer() {
	    Log.e(TAG,"futureprepareprefetchMediaPlayer called");
		if (prefetchFuture != null && !prefetchFuture.isDone()) {
			prefetchFuture.cancel(false);
		}
		// Each call pushes the prefetch back. Because every buffering update below 100 calls this,
		// the prefetch runs 3 seconds after the last such update.
		prefetchFuture = RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
			@Override
			public void safeRun() {
				Log.e(TAG,"prefetchFutre starting");
				prepareMediaPlayer(nextMediaPlayer, getNextSong(), true);
				Log.i(TAG, "Prefetching next song");
				synchronized (MusicPlayerManager.this) {
					prefetchFuture = null;
				}
			}
		}, 3000);
	}
	
	/**
	 * Null player or song is a no-op. Any failure, including a DRM-protected song, is routed to
	 * handleError as MEDIA_ERROR_UNKNOWN with extra 0.
	 */
	private void prepareMediaPlayer(ZumoMediaPlayer player, ZumoSongBase song, boolean async) {
	    if (player == null || song == null) {
	        // Invalid inputs
	        return;
	    }
	    
	    URI songURI = null;
	    try {
	        synchronized(player) {
    	        // A player already preparing or prepared with this song is left alone, so repeated
    	        // calls do not restart it.
    	        if (player.isSetup(song)) {
    	            return;
    	        }
    	        
                player.status = PreparedStatus.NOT_PREPARED;
    	        // preparedSong is set before the reset so isSetup and error handling see the song
    	        // being loaded.
    	        player.preparedSong = song;
    	        player.betterReset();
            	// Otherwise prepare!
            	if (song.isDrmProtected()) {
            	    throw new IllegalArgumentException("Attempting to get URI for DRMed song " + song);
            	}
    			songURI = ZumoManager.getInstance().getSongStreamURI(song, true);
    			
    			String finalURI = null;
    			boolean seek = false;
    			// Local files are seekable from the start. Streams start as not seekable until
    			// media info says they need no transcoding.
    			if (URIHelper.isFile(songURI)) {
                    finalURI = new File(songURI).getAbsolutePath();
                    seek = true;
	            } else {
	                finalURI = songURI.toString();
	                seek = false;
	            }
    			// One retry after a fresh reset if the player was in an illegal state for
    			// setDataSource or prepare.
    			try {
                    player.betterPrepare(finalURI, seek, async);
                } catch (IllegalStateException ise) {
                    // Try AGAIN, this time, let's hope it works
                    Log.w(TAG, "Failed to prepare, retrying for Player=" + player, ise);
                    player.betterReset();
                    player.betterPrepare(finalURI, seek, async);
                }
            }
	    } catch (Exception e) {
	        // The URI is only logged when it was resolved. DRM songs fail before that point.
	        if (songURI != null) {
    	        Log.e(TAG, "Error in prepareMediaPlayer(). Player=" + player + ", URI=" + songURI, e);
	        }
            handleError(player, song, (player == currentMediaPlayer), ZumoMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
	    }
	    
	    // The background check below only applies its result if the player still holds the same
	    // song.
	    if (!player.seekable) {
            // If it isn't setup as seekable, go ahead and schedule a late guess on
            // seekability from the Info data in the MediaInfo.
            SafeRunnable runnable = new SafeRunnable() {
                @Override
                public void safeRun() {
                    try {
                        MediaInfo info = ZumoManager.getInstance().getMediaInfo(song, false);
                        if (info != null) {
                            synchronized(player) {
                                if (player.isSetup(song)) {
                                    player.seekable = !info.needsTranscode();
                                }
                            }
                        }
                    } catch (RemoteServerException e) {
                        Log.w(TAG, "Failed to get media info for Song=" +
                                song + ", Reason=" + e);
                    }
                }
            };
            RunnableManager.getInstance().scheduleOneTimeTask(runnable);
        }
	}

	public synchronized ZumoSongBase startNextSong() {
	    if (prefetchFuture != null && !prefetchFuture.isDone()) {
		prefetchFuture.cancel(false);
	    }
	    if (songSearchFuture != null && !songSearchFuture.isDone()) {
		songSearchFuture.cancel(false);
	    }
	    
        ZumoSongBase nextSong = getNextSong();
        if (nextSong != null) {
            // pause(false) stops the old song without sending the delegate a paused event.
            pause(false);
            // Handle the situation where the currentMediaPlayer isn't in a usable state.
            if (currentMediaPlayer.status != PreparedStatus.STARTED &&
                    currentMediaPlayer.status != PreparedStatus.RESETTING) {
                currentMediaPlayer.betterReset();
            } else {
                // The current player is still mid-prepare or mid-reset, so it is not reused. Its
                // listeners are swapped so any late callback just releases it. It is released on
                // its own thread and dropped from mediaPlayers, so onPrepared and onError treat it
                // as discarded. setupPlayers then creates a fresh one, which the swap below turns
                // into the next player.
                currentMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        mp.release();
                        return true;
                    }
                });
                
                currentMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                
                currentMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.release();
                    }
                });
                
                final ZumoMediaPlayer releaseMediaPlayer = currentMediaPlayer;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        releaseMediaPlayer.release();
                    }
                }).start();
                
                mediaPlayers.remove(currentMediaPlayer);
                currentMediaPlayer = null;
                setupPlayers();
            }
            // The next player holds the prefetched next song, so it becomes current. The old
            // current player is reused for later prefetching.
            ZumoMediaPlayer tmp = currentMediaPlayer;
        	currentMediaPlayer = nextMediaPlayer;
        	nextMediaPlayer = tmp;
        	
        	// Skip counts carry over so that going back returns to where we came from. For
        	// example, offset 5 with nextOffset 3 becomes offset 8 with prevOffset 3, so the
        	// previous song is 5 again.
        	int oldNextOffset = nextOffset;
			offset += nextOffset;
        	nextOffset = 1;
        	prevOffset = oldNextOffset;
        	
        	isActive = true;
        	isPaused = false;
        	remoteControlClient.editMetadata(true)
	            .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, nextSong.getArtist())
	            .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, nextSong.getAlbum())
	            .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, nextSong.getTitle())
	            .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, nextSong.getLength() * 1000L)
	            .apply();
        	if (delegate != null) {
            	delegate.onSongSelected(nextSong);
        	}
            // next song -- pre-cache the next next
            if (!currentMediaPlayer.isSetup(nextSong)) {
                // The prefetched player did not hold this song, so it is prepared after a short
                // delay. When it already holds the song, playback starts at once and the following
                // song is queued for prefetch.
                futurePrepareMediaPlayer();
            } else if (!isPlaying()){
                start();
                futurePreparePrefetchMediaPlayer();
            }
        } else {
            stop(false);
        }
        
        return nextSong;
	}

	public synchronized ZumoSongBase startPreviousSong(boolean force) {
		
		// Unless forced, restart the current song when it has played
		// for more than five seconds; otherwise go to the previous song.

    	ZumoSongBase prevSong = null;
    	
    	// Unless forced, a song past 5 seconds (position above 5 * 1000 ms) restarts from 0. Only
    	// earlier than that, or when forced, does this go to the previous song.
    	if (!force && getCurrentPosition() > 5 * 1000) {
    		seekTo(0);
    		start();
    		prevSong = getCurrentSong();
    	} else {
    		prevSong = getPreviousSong();
		    if (prevSong != null) {
				if (prefetchFuture != null && !prefetchFuture.isDone()) {
					prefetchFuture.cancel(false);
				}
				pause(false);
				// Handle the situation where the currentMediaPlayer isn't in a usable state.
				if (currentMediaPlayer.status != PreparedStatus.STARTED &&
						currentMediaPlayer.status != PreparedStatus.RESETTING) {
					currentMediaPlayer.betterReset();
				} else {
					currentMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							mp.release();
							return true;
						}
					});

					currentMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});

					currentMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.release();
						}
					});

					final ZumoMediaPlayer releaseMediaPlayer = currentMediaPlayer;
					new Thread(new Runnable() {
						@Override
						public void run() {
							releaseMediaPlayer.release();
						}
					}).start();

					mediaPlayers.remove(currentMediaPlayer);
					currentMediaPlayer = null;
					setupPlayers();
				}
				// This mirrors startNextSong. The current player becomes the next player, so the
				// song just left can be resumed from it.
				ZumoMediaPlayer tmp = nextMediaPlayer;
				nextMediaPlayer = currentMediaPlayer;
				currentMediaPlayer = tmp;

				// This mirrors the next-song arithmetic. For example, offset 8 with prevOffset 3
				// becomes offset 5 with nextOffset 3.
				int oldPrevOffset = prevOffset;
				offset  -=  prevOffset;
				prevOffset = 1;
				nextOffset = oldPrevOffset;

				isActive = true;
				isPaused = false;
				remoteControlClient.editMetadata(true)
						.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, prevSong.getArtist())
						.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, prevSong.getAlbum())
						.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, prevSong.getTitle())
						.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, prevSong.getLength() * 1000L)
						.apply();
				if (delegate != null) {
					delegate.onSongSelected(prevSong);
				}
				futurePrepareMediaPlayer();
			} else {
				// When there is no previous song, the current one restarts instead.
				seekTo(0);
			}
		}
        return prevSong;
	}
	
	public synchronized void playSongs(String artist, String album, String genre,
			int selectedOffset, ViewFilter viewFilter, boolean shuffle, MusicSort sorting) {
	    Log.i(TAG, "playSongs(artist=" + artist + ", album=" + album + ", genre=" + genre +
	            ", viewFilter=" + viewFilter + ", " + selectedOffset +
	            ", , " + shuffle + ")");
	    // stop(true) tells the delegate the old queue is being replaced. It also nulls both
	    // players, so setupPlayers must follow.
	    stop(true);
        setupPlayers();
	    // Seen servers are tracked per queue.
	    seenServerIds.clear();
	    selectedArtist = artist;
        selectedAlbum = album;
        selectedGenre = genre;
        preferredSorting = sorting;
	    this.viewFilter = viewFilter;
        random = shuffle;
        pagingEnabled = true;
        final int size;
        if (ViewFilter.isLocalViewFilter(viewFilter)) {
            // The total count is cast to int. The queue is then filled page by page in getSong.
            size = (int)LocalSongInfo.getTotalSongs(ZumoDroid.getInstance(), selectedArtist,
                    selectedAlbum, selectedGenre, viewFilter);
        } else {
            size = (int)SongInfo.getTotalSongs(selectedArtist, selectedAlbum,
                    selectedGenre, viewFilter);
        }
        setupShuffleQueue(selectedOffset, size);
        startQueueAtCurrentSong();
	}

	public synchronized void playSongs(ZumoPlaylist playlist, int selectedOffset, ViewFilter viewFilter, boolean shuffle) {
	    Log.i(TAG, "playSongs(playlist=" +
	            (playlist == null ? null : "[" + playlist.getPlaylistId() + ", " +
	            playlist.getServerId() + "]") + ", "+
	            selectedOffset + ", " + viewFilter + ", " + shuffle + ")");
	    if (playlist != null) {
    	    stop(true);
    	    setupPlayers();
    	    seenServerIds.clear();
    	    selectedPlaylist = playlist;
    	    this.viewFilter = viewFilter;
    	    random = shuffle;
    	    pagingEnabled = true;
    	    final int size = playlist.getTracks().size();
    	    setupShuffleQueue(selectedOffset, size);
    	    startQueueAtCurrentSong();
	    }
	}
	
	public synchronized void playSongs(RemoteFile folder, SongInfo selectedSong, boolean shuffle) {
	    Log.i(TAG, "playSongs(folder=" +
	            (folder == null ? null : "[" + folder.getFileId() + ", " +
	            folder.getServerId() + "]") + ", song=" +
	            (selectedSong == null ? null : "[" + selectedSong.getFileId() + ", " +
	            selectedSong.getServerId() + "]") + ", " + shuffle + ")");
	    if (folder != null) {
	        stop(true);
	        setupPlayers();
	        seenServerIds.clear();
	        random = shuffle;
	        List<SongInfo> songs = SongInfo.getSongsForFolder(folder);
	        // Folder playback has paging off (stop cleared it), so all songs are loaded up front
	        // by song index.
	        final int size = loadSongList(songs, 0);
	        // If the selected song is not found, the index stays -1 and the queue starts at
	        // position 0 with nothing pinned.
	        int selectedOffset = -1;
	        if (selectedSong != null) {
	            for (int i = 0; i < size; i++) {
	                if (selectedSong.equals(songQueue.get(i))) {
	                    selectedOffset = i;
	                    break;
	                }
	            }
	        }
	        setupShuffleQueue(selectedOffset, size);
	        startQueueAtCurrentSong();
	    }
	}
	
	/**
	 * Builds the play order over song indexes 0 to size - 1. With a selected index, that index is
	 * pinned at position 0 and the shuffled element it displaces moves to the end. For example,
	 * size 4 with selected 2 gives [0,1,3], shuffled to [3,0,1], then [2,0,1,3]. A negative
	 * selectedOffset means nothing is pinned. The list is built even when random is off, because
	 * its size bounds the queue.
	 */
	private synchronized void setupShuffleQueue(int selectedOffset, int size) {
        List<Integer> shuffleQueue =
                Collections.synchronizedList(new ArrayList<Integer>(size));
        for (int i = 0; i < size; i++) {
            if (i != selectedOffset) {
                shuffleQueue.add(i);
            }
        }
        Collections.shuffle(shuffleQueue);
        if (selectedOffset >= 0) {
            if (shuffleQueue.size() > 0) {
                shuffleQueue.add(shuffleQueue.get(0));
                shuffleQueue.set(0, selectedOffset);
            } else {
                shuffleQueue.add(selectedOffset);
            }
        }
        
        // In random mode the selected song sits at position 0. Otherwise positions equal song
        // indexes, so the offset is the selected index itself.
        if (random) {
        	offset = 0;
        } else {
        	if (selectedOffset >= 0) {
        		offset = selectedOffset;
        	} else {
        		offset = 0;
        	}
        }
        
        this.shuffleQueue = shuffleQueue;
    }
	
	/**
	 * Load the song list into the queue starting at the given offset.
	 * All indexes are raw indexes from the SHUFFLED space in utilizing
	 * the private variable list `shuffleQueue`. 
	 * @param songList list of songs to put into the queue
	 * @param offset song offset to start from
	 * @return the number of songs put into the queue
	 */
	private int loadSongList(List<SongInfo> songList, int offset) {
	    int responseSize = 0;
	    for (int i = 0; i < songList.size(); i++) {
	        // Stops storing once offset + i passes the queue length. With shuffleQueue null, as in
	        // the folder case right after stop(), every song in the list is stored.
	        if (shuffleQueue != null && !(offset + i <= shuffleQueue.size())) {
	            // Bail early if we have more data that Play All would usually give us.
	            break;
	        }
	        songQueue.put(offset + i, songList.get(i));
	        responseSize++;
	    }
	    
	    return responseSize;
	}
	
   /**
     * Load the LOCAL song list into the queue starting at the given offset.
     * @param songList list of songs to put into the queue
     * @param offset song offset to start from
     * @return the number of songs put into the queue
     * @see MusicPlayerManager#loadSongList(List, int)
     */
    private int loadLocalSongList(List<LocalSongInfo> songList, int offset) {
        int responseSize = 0;
        for (int i = 0; i < songList.size(); i++) {
            if (shuffleQueue != null && !(offset + i <= shuffleQueue.size())) {
                // Bail early if we have more data that Play All would usually give us.
                break;
            }
            songQueue.put(offset + i, songList.get(i));
            responseSize++;
        }
        
        return responseSize;
    }

	/**
     * Set the delegate, the delegate may be removed with a null value.
     * @param delegate
     */
    public void setDelegate(MusicPlayerDelegate delegate) {
        this.delegate = delegate;
    }

	/**
	 * Return the current song, remapping if there is shuffle.
	 */
    public ZumoSongBase getCurrentSong() {
        return getSong(offset);
    }
    
    /**
     * Fetch the next song into the queue and return it.
     * @return next song, null if there isn't a next song
     */
    public ZumoSongBase getNextSong() {
        return getSong(offset + nextOffset);
    }
    
    /**
     * Fetch the previous song in the queue and return it.
     * @return previous song, null if there isn't a previous song.
     */
    public ZumoSongBase getPreviousSong() {
        return getSong(offset - prevOffset);
    }
	
    /**
     * Used to completely invalidate the paging cache
     * in the event that something has changed. Only
     * the current song is kept in the cache.
     */
    public synchronized void invalidateCache() {
        // Keeps only the current song, stored under its song index. Everything else is refetched
        // by getSong on demand.
        if (pagingEnabled && shuffleQueue != null && shuffleQueue.size() > 0) {
            int index = offset;
            if (random) {
                index = shuffleQueue.get(index);
            }
            ZumoSongBase song = getCurrentSong();
            Log.i(TAG, "Clearing music cache... Song[" + index + "] = " + song);
            songQueue.clear();
            if (song != null) {
                songQueue.put(index, song);
            }
        }
    }
	
    /**
	 * Return the object contained within the queue.
	 * Remapping will occur if randomization is enabled.
	 * Out of bounds indexes wrap around while repeating.
	 * Loads another page of songs when paging is enabled
	 * and the song isn't cached yet.
	 * @param rawIndex The index of the item in the queue.
	 * @return A file object if one exists at that index, otherwise null.
	 */
	private synchronized ZumoSongBase getSong(int rawIndex) {
		// We need to be super checking on this. If something tries to next()
		// when we just cancelled the current request queue, swallow it dead.
	    if (songQueue == null || shuffleQueue == null || shuffleQueue.size() == 0) {
	        // A queue cleared by stop() makes every lookup return null.
	        return null;
	    }
	    
	    // Without repeat, positions outside the queue mean there is no such song. With repeat,
	    // they fall through to the wrap loops below.
	    if (!repeating && (rawIndex < 0 || rawIndex >= shuffleQueue.size())) {
	    	return null;
	    }
	    
	    // Adjust the index if we need to
		// Wrap indexes before the first item back around.
	    while (rawIndex < 0) {
    	    // For example, with 10 songs, -1 wraps to 9 and 10 wraps to 0. Any distance is
    	    // handled, not just one step.
    	    rawIndex += shuffleQueue.size();
    	}
		// Wrap indexes past the last item back around.
    	while (rawIndex >= shuffleQueue.size()) {
    	    rawIndex -= shuffleQueue.size();
    	}
    	
    	// Start grabbing indexes based on shuffle
		int index = rawIndex;
		// The raw index is a position in the play order. Only with random on is it mapped through
		// shuffleQueue to a song index. songQueue is always keyed by song index.
		if (random) {
			index = shuffleQueue.get(rawIndex);
		}
		
		ZumoSongBase song = songQueue.get(index);
		
		// For when we reach the end of the current page of data that exists in
		// memory and need to go get some more.
		if (pagingEnabled && song == null) {
			int trueOffset = offset;
			if (random) {
				trueOffset = shuffleQueue.get(offset);
			}
			
			ZumoSongBase toStore = null;
			// Pages are 50 songs aligned to multiples of 50. For example, a miss on song index 123
			// gives base 123 - 23 = 100, so songs 100 to 149 are fetched and stored under those
			// indexes.
			int MUSIC_PAGE_SIZE = 50;
			// Only store it if it will be on this page, otherwise
			// it'll get overwritten anyway
			int base = index - (index % MUSIC_PAGE_SIZE);
			// This holds only when the current song's index falls in the page being fetched. Its
			// cached object is saved here and put back after the load, so the page fetch does not
			// replace the object already playing.
			if (base <= trueOffset && base + MUSIC_PAGE_SIZE > trueOffset) {
				toStore = songQueue.get(trueOffset);
			}
			
	        if (selectedPlaylist != null) {
	            // --> if the view filter is local, then search locally on this playlist.
	            // --> Otherwise use a remote and query it remotely.
	            if (ViewFilter.isLocalViewFilter(viewFilter)) {
	                List<LocalSongInfo> songs = 
	                        LocalPlaylist.getPlaylistSongs(ZumoDroid.getInstance(),
	                                selectedPlaylist, MUSIC_PAGE_SIZE, base, viewFilter);
	                loadLocalSongList(songs, base);
	            } else {
	                Playlist playlist = Playlist.getByServerId(
	                        selectedPlaylist.getServerId(), selectedPlaylist.getPlaylistId());
	                if (playlist != null) {
	                    List<SongInfo> response =
	                            playlist.getSongs(MUSIC_PAGE_SIZE, base, viewFilter);
	                    loadSongList(response, base);
	                }
	            }
	        } else {
                // --> The ViewFilter determines whether or not to search
                //     locally or remotely. Only thing that needs to be
                //     done is to insert the new information into the
                //     song queue.
	            if (ViewFilter.isLocalViewFilter(viewFilter)) {
    			    List<LocalSongInfo> songs = LocalSongInfo.getSongs(ZumoDroid.getInstance(),
    			            selectedArtist, selectedAlbum,
    		                selectedGenre, viewFilter,
    	                    MUSIC_PAGE_SIZE, base, preferredSorting);
    	            loadLocalSongList(songs, base);
	            } else {
					List<SongInfo> songs = SongInfo.getSongs(selectedArtist, selectedAlbum,
				            selectedGenre, viewFilter,
				            MUSIC_PAGE_SIZE, base, preferredSorting);
	                loadSongList(songs, base);
	            }
	        }
	        // Restart here, since that will have what we want
    		song = songQueue.get(index);
    		// Store any updated local data in the list
    		if (toStore != null) {
    			songQueue.put(trueOffset, toStore);
    		}
		}

		// Enough checks... return!
		return song;
	}

    public boolean isRandom() {
        return random;
    }

    /**
     * The flag changes at once. The offset is recomputed on a background thread under the manager
     * lock.
     */
    public void setRandom(final boolean rand) {
    	final int oldOffset = offset;
        if (random != rand) {
            random = rand;
            Thread nextThread = new Thread() {
            	@Override
            	public void run() {
					synchronized (MusicPlayerManager.this) {
						// Turning random on rebuilds the order with the current song pinned first,
						// which resets offset to 0.
						if (isRandom() && shuffleQueue != null) {
							setupShuffleQueue(offset, shuffleQueue.size());
						} else {
						    // If we're been updated already, we don't want to override those values.
						    if (rand == isRandom() && MusicPlayerManager.this.offset == oldOffset) {
						    	// Skipped if the mode or offset changed again before this thread
						    	// got the lock.
						    	offset = findOffset(rand,  oldOffset);
						    }
						}
					}
				}
			};
			nextThread.start();
		}
    }

    /**
     * Converts between a song index and a shuffle position. Out-of-range input, or no queue, gives
     * 0.
     */
    private synchronized int findOffset(boolean toRandom,  int oldOffset) {
        int newOffset = 0;
    	if (oldOffset < 0 || shuffleQueue == null || oldOffset >= shuffleQueue.size()) {
    	    newOffset = 0;
    	} else {
    		// Finds the shuffle position that holds the song index.
    		if (toRandom) {
    			for (int i = 0; i < shuffleQueue.size(); i++) {
    				if (shuffleQueue.get(i) == oldOffset) {
    					newOffset = i;
    					break;
    				}
    			}
    		} else {
    			// A shuffle position maps to its song index.
    			newOffset = shuffleQueue.get(oldOffset);
    		}
    	}
    	return newOffset;
    }

    public boolean isLooping() {
        return (currentMediaPlayer != null && currentMediaPlayer.isPrepared()) ?
                currentMediaPlayer.isLooping() : false;
    }

    public void setLooping(boolean looping) {
        if (currentMediaPlayer != null && currentMediaPlayer.isPrepared()) {
            currentMediaPlayer.setLooping(looping);
        }
    }

    /**
     * @return the repeating
     */
    public boolean isRepeating() {
        return repeating;
    }

    /**
     * @param repeating the repeating to set
     */
    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mp == currentMediaPlayer) {
            bufferPercentage = percent;
            if (delegate != null) {
                delegate.onBufferingUpdate(percent);
            }
	        // Buffering updates come only from the current player. Prefetch of the following song
	        // is driven from here.
	        if (percent != 100) {
	            // If we're playing and not done buffering, we need to futurePreparePrefetchMediaPlayer
	            // otherwise we'll never fetch the next song...
    	        synchronized (MusicPlayerManager.this) {
    	            futurePreparePrefetchMediaPlayer();
    	        }
	        }
		}
	}

	@Override
	public synchronized void onPrepared(MediaPlayer player) {
		if (!(player instanceof ZumoMediaPlayer)) {
			Log.e(TAG, "Received Non-ZumoMediaPlayer in onPrepared()! Player=" + player);
		} else {
			ZumoMediaPlayer zumoPlayer = (ZumoMediaPlayer)player;
			if (!mediaPlayers.contains(zumoPlayer)) {
			    // Clear zombie, zombie killing time.
			    zumoPlayer.release();
			    return;
			} else {
                Log.d(TAG, "Media Player has been prepared, Player=" + zumoPlayer);
			}
			
			// A prepared player that is not current, or prepared while inactive, stays idle until
			// it is swapped in and started.
			zumoPlayer.status = PreparedStatus.FINISHED;
			// Only start if it's the one playing
			if (zumoPlayer == currentMediaPlayer && isActive) {
				start();
			}
		}
	}

	@Override
	public synchronized void onCompletion(MediaPlayer player) {
		if (!(player instanceof ZumoMediaPlayer)) {
			Log.e(TAG, "Received Non-ZumoMediaPlayer in onCompletion()! Player=" + player);
		} else {
			ZumoMediaPlayer zumoPlayer = (ZumoMediaPlayer)player;
			// A completion that follows an error must not advance the queue a second time.
			// handleError already chose what to play next.
			if (zumoPlayer.hasError) {
				Log.d(TAG, "Ignoring completion for: " + zumoPlayer);
			} else {
			    // They're done playing, so they aren't prepared anymore.
			    zumoPlayer.status = PreparedStatus.NOT_PREPARED;
				startNextSong();
			}
		}
	}

	@Override
	public boolean onInfo(MediaPlayer player, int what, int extra) {
		switch (what) {
	    case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
	    	Log.w(TAG, "Media Info: Bad interleaving. Player=" + player);
	    	break;
	    case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
	    	Log.w(TAG, "Media Info: Metadata Update. Player=" + player);
	    	break;
	    case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
	    	Log.w(TAG, "Media Info: Not seekable. Player=" + player);
	    	break;
	    case MediaPlayer.MEDIA_INFO_UNKNOWN:
	    	Log.w(TAG, "Media Info: Unknown. Player=" + player);
	    	break;
	    case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
	    	Log.w(TAG, "Media Info: Video track lagging. Player=" + player);
	    	break;
	    default:
	    	Log.w(TAG, "Media Info: Code=" + what + ", Player=" + player);
	    	break;
	    }
		// Info events are only logged and always reported as handled.
		return true;
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		boolean dealtWithIt = false;
		if (!(player instanceof ZumoMediaPlayer)) {
			Log.e(TAG, "Received Non-ZumoMediaPlayer in onError()! Player=" + player);
		} else {
			ZumoMediaPlayer zumoPlayer = (ZumoMediaPlayer)player;
			if (!mediaPlayers.contains(zumoPlayer)) {
			    // Clear zombie, zombie killing time.
			    zumoPlayer.release();
			    return dealtWithIt;
			}
			boolean activeError = false;
			ZumoSongBase song = null;
		    // we won't be able to reset while we're resetting
		    if (zumoPlayer.status == PreparedStatus.RESETTING) {
	            // Errors raised while reset() runs are expected and ignored. The player is already
	            // being returned to NOT_PREPARED.
	            Log.w(TAG, "Media Error: Resetting a player in preparing state. Player=" + zumoPlayer);
	            dealtWithIt = true;
	        } else {
    			// This flag makes onCompletion ignore the completion callback that MediaPlayer
    			// sends when the error listener returns false. It stays set until betterReset.
    			zumoPlayer.hasError = true;
    			synchronized(this) {
    			    activeError = (zumoPlayer == currentMediaPlayer);
    	            song = zumoPlayer.preparedSong;
    	            switch (what) {
        			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
        				Log.e(TAG, "Media Error: Unknown. Player=" + zumoPlayer);
        				// Throw away the failed player and replace it with a fresh one.
        				mediaPlayers.remove(zumoPlayer);
        				// After MEDIA_ERROR_UNKNOWN the player is discarded and a new one takes
        				// its role, current or next, so later preparation uses a usable instance.
        				synchronized (zumoPlayer) {
            				zumoPlayer.release();
        				}
        				if (activeError) {
        				    currentMediaPlayer = new ZumoMediaPlayer();
                            mediaPlayers.add(currentMediaPlayer);
				        } else {
				            nextMediaPlayer = new ZumoMediaPlayer();
                            mediaPlayers.add(nextMediaPlayer);
				        }
        				break;
        			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
        				Log.e(TAG, "Media Error: Server died. Player=" + zumoPlayer);
        				break;
        			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
        				Log.e(TAG, "Media Error: Not valid for progressive playback. Player=" + zumoPlayer);
        				break;
        			default:
        				Log.e(TAG, "Media Info: Code=" + what + ". Player=" + zumoPlayer);
        				break;
        			}
                }
    			// When false is returned, MediaPlayer goes on to call onCompletion, which the
    			// hasError flag turns into a no-op.
    			dealtWithIt = handleError(zumoPlayer, song, activeError, what, extra);
	        }
			
		}
		return dealtWithIt;
	}

    /**
     * Handle a playback error. Determine if the error can be remediated
     * in some way, and notify the delegate about it.
     * @param zumoPlayer player that produced an error
     * @param song song the player was set up with
     * @param isCurrentPlayer True for the currently playing player
     * @param what error code
     * @param extra extra error information
     * @return True if the error was swallowed by the handling, else false.
     */
    private boolean handleError(final ZumoMediaPlayer zumoPlayer, final ZumoSongBase song,
            boolean isCurrentPlayer, final int what, final int extra) {
        // Branch order matters. No queue, then no network, then a server seen this session
        // (reconnect), then an offline server never seen (search ahead), then generic handling.
        boolean dealtWithIt;
        if (songQueue == null || shuffleQueue == null || shuffleQueue.size() == 0) {
			Log.e(TAG, "Playback error because we don't have a queue?! Queue=" + songQueue);
			// Still failed and we're told to do something about it, notify
			if (isCurrentPlayer && delegate != null) {
				delegate.onPlaybackError(song, MusicPlayerError.SINGLE_MEDIA_ERROR, what, extra);
			}
			dealtWithIt = true;
		} else if (!ZumoDroid.isOnline()) {
		    // Can't do anything when we aren't connected. Display no network message.
		    Log.i(TAG, "Playback error because we're not connected... Song=" + song);
			if (isCurrentPlayer && delegate != null) {
		        delegate.onPlaybackError(song, MusicPlayerError.NETWORK_ERROR, what, extra);
		    }
			dealtWithIt = true;
		} else {
		    // If the server was seen in this session and we're seeing issues,
            // change the error message to say the server is rebooting.
		    ZumoServer songServer = null;
		    if (song != null) {
                songServer = ZumoManager.getInstance().getServerById(song.getServerId());
            }
		    Log.w(TAG, "Playback error isCurrent=" + isCurrentPlayer + ", Server=" +
		            songServer + ", Song=" + song + ", Player=" + zumoPlayer);
		    
            // A server whose song already started in this session is treated as restarting.
            // seenServerIds is filled by ZumoMediaPlayer.start().
            if (isCurrentPlayer && songServer != null &&
		            seenServerIds.contains(songServer.getServerInfo().getServerId()) && !song.isDrmProtected()) {
		        Log.i(TAG, "Song server is reconnecting, Server=" + songServer + ", Song=" + song);
                
                // Try to reconnect...
		        LocalServer ls = LocalServer.getByServerId(songServer.getServerInfo().getServerId());
		        // isReconnecting is set only when a local server entry exists. The error counts as
		        // handled either way.
		        if (ls != null) {
		            LocalServerConnectionValidationTask lscvt = new LocalServerConnectionValidationTask(ls);
		            lscvt.enqueue();
		        
    		        // Listen for a success/reboot recovery notification!
    		        isReconnecting = true;
                    ZumoDroid.getInstance().registerReceiver(serverReceiver,
                            new IntentFilter(ZumoDroid.getInstance().getOnlineStatusChangedNotification()));
    		        
    		        // After 15 seconds without a matching online broadcast, the reconnect attempt
    		        // is given up and reported as the server being offline.
    		        RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            if (isReconnecting) {
                                // If it wasn't done, then it ain't gonna happen. Sorry!
                                if (delegate != null) {
                                    delegate.onPlaybackError(song, MusicPlayerError.SONG_SERVER_OFFLINE_ERROR,
                                            what, extra);
                                }
                            }
                            isReconnecting = false;
                            try {
                                ZumoDroid.getInstance().unregisterReceiver(serverReceiver);
                            } catch (IllegalArgumentException e) { /* Happens due to caller... */ }
                        }
    		        }, 15000);
    		        
                    if (delegate != null) {
                        delegate.onPlaybackError(song, MusicPlayerError.SONG_SERVER_RECONNECTING_ERROR,
                                what, extra);
                    }
		        }
                
                dealtWithIt = true;
            } else if (isCurrentPlayer && songServer != null && !songServer.isOnline() &&
		            !seenServerIds.contains(songServer.getServerInfo().getServerId()) &&
		            seenServerIds.size() > 0 &&
		            !song.isDrmProtected()) {
		        // Server for song is offline and we haven't see it, so search for the first
		        // song server in our selection that is online.
		        final long startTime = System.currentTimeMillis();
		        // Searches ahead for a song on an online server for up to 7 seconds while playback
		        // is active. A longer-search notice is sent once after 1 second.
		        songSearchFuture = RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        boolean sentLongSearchAlert = false;
                        // Search for 7 seconds, then alert error!
                        while ((System.currentTimeMillis() - startTime < 7000) && isActive) {
                            if (!sentLongSearchAlert &&
                                    System.currentTimeMillis() - startTime > 1000) {
                                sentLongSearchAlert = true;
                                // Display search message
                                if (delegate != null) {
                                    delegate.onPlaybackError(song,
                                            MusicPlayerError.SONG_LONG_SEARCHING_ERROR,
                                            what, extra);
                                }
                            }
                            // Each pass checks up to 10 songs. nextOffset grows by one per offline
                            // song, so startNextSong jumps past all of them at once. For example,
                            // with songs +1 and +2 offline, nextOffset reaches 3.
                            for (int i = 0; i < 10 && isActive; i++) {
                                ZumoSongBase nextSong = getNextSong();
                                if (nextSong == null) {
                                    // There is no next song, go ahead and stop now.
                                    stop(false);
                                    return;
                                }
                                ZumoServer nextSongServer =
                                        ZumoManager.getInstance().getServerById(nextSong.getServerId());
                                if (nextSongServer != null && nextSongServer.isOnline()) {
                                    // Go ahead and start this song, go ahead and bail out of here
                                    startNextSong();
                                    return;
                                }
                                // Go for the next song, until we exhaust over 10 songs
                                nextOffset++;
                            }
                        }
                        if (delegate != null) {
                            delegate.onPlaybackError(song, MusicPlayerError.SONG_SEARCH_FAILURE_ERROR,
                                    what, extra);
                        }
                    }
		        }, 0);
		        // Display server searching error (can be taking it's time about it)
                if (delegate != null) {
    		        delegate.onPlaybackError(song, MusicPlayerError.SONG_SEARCHING_ERROR,
    		                what, extra);
                }
                dealtWithIt = true;
		    } else {
		        // Only acts while active and when the failed song is still the current or next
		        // one. A stale error for a song already left behind changes nothing.
		        if (song != null) {
                    if (isActive) {
                        if (isCurrentPlayer && song.equals(getCurrentSong())) {
                            Log.i(TAG, "Starting next song after failure");
                            startNextSong();
                        } else if (!isCurrentPlayer && song.equals(getNextSong())) {
                            Log.i(TAG, "Preparing the next song after failure");
                            // The failed prefetch song is skipped by widening the step to the next
                            // song.
                            nextOffset++;
                            prepareMediaPlayer(nextMediaPlayer, getNextSong(), true);
                        } else {
                            // Do not resume playing after error when song has changed...
                            Log.i(TAG, "Doing nothing after failure");
                        }
                    } else {
                        Log.i(TAG, "Doing nothing after failure");
                    }
                }
		        if (song != null && song.isDrmProtected()) {
		            // The song couldn't be served because it's protected by DRM.
		            Log.i(TAG, "Song has DRM, Song=" + song);
		            if (isCurrentPlayer && delegate != null) {
	                    delegate.onPlaybackError(song, MusicPlayerError.SONG_DRM_ERROR, what, extra);
	                }
	                // Returning false here lets MediaPlayer deliver a completion, which
	                // onCompletion ignores because hasError is set.
	                dealtWithIt = false;
		        } else if (songServer != null && !songServer.isOnline()) {
		            // The song couldn't be served because its server is offline.
		            Log.i(TAG, "Song server is offline, Server=" + songServer + ", Song=" + song);
		            if (isCurrentPlayer && delegate != null) {
	                    delegate.onPlaybackError(song, MusicPlayerError.SONG_SERVER_OFFLINE_ERROR,
	                            what, extra);
	                }
	                dealtWithIt = false;
		        } else if (isCurrentPlayer) {
    			    if (delegate != null) {

    				    delegate.onPlaybackError(song, MusicPlayerError.RECOVERABLE_ERROR, what, extra);
    			    }
    			    dealtWithIt = false;
		        } else {
		            // Nothing to do here...
		            dealtWithIt = false;
		        }

			}
		}
        return dealtWithIt;
    }
}
