/*
 * The activity and the player service talk both ways. Commands from the buttons, the seek bar and
 * the launch intent go through runCommand on a fresh thread. Service events come back through
 * mPlayerCallback and are moved to the UI thread, where updateViews redraws. The callback is
 * installed from onZumoStart and onResume and removed in onPause, and a one-second Handler loop
 * refreshes the seek bar and times only while the screen is resumed. A launch intent waits in
 * mPendingIntent until the service is connected, then startRequestedPlayback uses it once.
 * Positions on the seek bar use a 0 to 1000 per mille scale.
 */
package com.elrador.droid.activities.music;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.constants.MusicSort;
import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.activities.videos.PlayerUtils;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.managers.ViewFilterManagerFactory;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.IZumoServicePlayerCallback;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.holders.MusicPlayerViewHolder;
import com.elrador.droid.views.thumbnails.ThumbnailManagerFactory;

/**
 * The music player screen. An intent carrying browse criteria (artist, album, genre, playlist or
 * folder, plus offset and shuffle) starts that queue in the service; an intent without them, such
 * as the PlaySongs action, just shows what is playing.
 */
public class SongPlayerActivity extends ZumoActivity {

    private static final String TAG = SongPlayerActivity.class.getSimpleName();
    /**
     * Prefix of the extras that describe a queue; an extra whose key starts with it marks the
     * intent as a play request.
     */
    private static final String EXTRA = "com.elrador.droid.activities.SongPlayerActivity.";
    /**
     * Uses a different prefix, with .music. in it, so startRequestedPlayback matches it by
     * equality rather than through the EXTRA prefix.
     */
    private static final String EXTRA_SHUFFLE = "com.elrador.droid.activities.music.SongPlayerActivity.Shuffle";

    private MusicPlayerViewHolder mHolder;
    /**
     * Created with the activity, so it posts mProgressUpdater to the UI thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * The intent whose play request has not been sent to the service yet.
     */
    private Intent mPendingIntent;
    /**
     * True while the user holds the seek bar thumb; updateProgress then leaves the bar alone.
     */
    private boolean mDragging;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHolder = new MusicPlayerViewHolder(this);
        setContentView(mHolder.getView());
        setupControls();
        // A recreated screen must not restart the queue it was opened with.
        if (savedInstanceState == null) {
            mPendingIntent = getIntent();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as both the activity's intent and the pending request; with no service yet,
        // onZumoCreate sends it once the service connects.
        setIntent(intent);
        mPendingIntent = intent;
        if (getZumoService() != null) {
            startRequestedPlayback();
        }
    }

    @Override
    protected void onZumoCreate() {
        // Sends a play request that arrived before the service connected, or otherwise just draws
        // the current state.
        startRequestedPlayback();
    }

    @Override
    protected void onZumoStart() {
        // Registers for player events; setPlayerDelegate also redraws the screen.
        setPlayerDelegate(mPlayerCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setPlayerDelegate(mPlayerCallback);
        // Starts the once-a-second progress loop; onPause removes it, so it runs only while the
        // screen is resumed.
        mHandler.post(mProgressUpdater);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The service has one delegate; the screen resumed next installs its own.
        setPlayerDelegate(null);
        mHandler.removeCallbacks(mProgressUpdater);
    }

    private void setupControls() {
        View.OnClickListener controls = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Read here on the UI thread, so the command thread works with the toggle state
                // this tap produced.
                final boolean checked = v instanceof CompoundButton && ((CompoundButton) v).isChecked();
                runCommand(new Command() {
                    public void run(IZumoService service) throws RemoteException {
                        // Dispatches on the tapped view; the final else handles the repeat button,
                        // the only other view given this listener.
                        if (v == mHolder.getPlayButton()) {
                            // Play doubles as pause: an active player is paused and an idle one
                            // started.
                            if (service.isMusicPlayerActive()) {
                                service.pauseMusic();
                            } else {
                                service.playMusic();
                            }
                        } else if (v == mHolder.getNextButton()) {
                            service.playNextSong();
                        } else if (v == mHolder.getPrevButton()) {
                            service.playPreviousSong(false);
                        } else if (v == mHolder.getShuffleButton()) {
                            service.setMusicRandom(checked);
                        } else {
                            service.setMusicRepeating(checked);
                        }
                    }
                });
            }
        };
        mHolder.getPlayButton().setOnClickListener(controls);
        mHolder.getNextButton().setOnClickListener(controls);
        mHolder.getPrevButton().setOnClickListener(controls);
        mHolder.getShuffleButton().setOnClickListener(controls);
        mHolder.getRepeatButton().setOnClickListener(controls);
        // Per mille scale: progress 0 to 1000 stands for the share of the song played.
        mHolder.getSeekBar().setMax(1000);
        mHolder.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                mDragging = true;
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Seeking happens once, when the thumb is released; changes during the drag send
                // nothing.
                mDragging = false;
                final int progress = bar.getProgress();
                runCommand(new Command() {
                    // The 1L makes the product a long; in int, any duration above about 2147483 ms
                    // (roughly 36 minutes) times a progress of 1000 would overflow.
                    public void run(IZumoService service) throws RemoteException {
                        // per mille of the song, e.g. 250 of 200000 ms seeks to 50000
                        service.setSongPosition((int) (1L * service.getSongDuration() * progress / 1000));
                    }
                });
            }
        });
    }

    /**
     * Sends the pending intent's play request, if it has one, off the UI thread.
     */
    private void startRequestedPlayback() {
        // Taken and cleared at once, so a later call finds nothing and the same request is never
        // sent twice.
        final Intent intent = mPendingIntent;
        mPendingIntent = null;
        boolean request = false;
        if (intent != null && intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                // The |= keeps request true once any key matches, whatever keys follow.
                request |= key.startsWith(EXTRA) || key.equals(EXTRA_SHUFFLE);
            }
        }
        if (request) {
            runCommand(new Command() {
                public void run(IZumoService service) throws RemoteException {
                    play(service, intent);
                }
            });
        } else {
            // No queue to start, so the screen just shows what the service is already playing.
            updateViews();
        }
    }

    private void play(IZumoService service, Intent intent) throws RemoteException {
        boolean shuffle = intent.getBooleanExtra(EXTRA_SHUFFLE, false);
        // -1 pins no song, so the queue starts at its first (or a random) one
        int offset = intent.getIntExtra(EXTRA + "SongOffset", -1);
        String serverId = intent.getStringExtra(EXTRA + "ServerId");
        long playlistId = intent.getLongExtra(EXTRA + "PlaylistId", 0);
        // The ViewFilter travels under its class's simple name; without one, the music category's
        // current filter applies.
        ViewFilter filter = intent.getParcelableExtra(ViewFilter.class.getSimpleName());
        if (filter == null) {
            filter = ViewFilterManagerFactory.getInstance()
                    .getViewFilterManager(CategoryInfo.Category.MUSIC).getViewFilter();
        }

        // A folder request wins over a playlist, and a playlist over the artist, album and genre
        // query; an intent with both SongParentId and PlaylistId plays the folder.
        if (intent.hasExtra(EXTRA + "SongParentId")) {
            service.playSongsFromFolder(intent.getLongExtra(EXTRA + "SongParentId", 0), serverId,
                    intent.getLongExtra(EXTRA + "SongFileId", 0), shuffle);
        } else if (playlistId > 0) {
            // A playlist may be on a different server than serverId names; its own server id is
            // used when given.
            String playlistServerId = intent.getStringExtra(EXTRA + "PlaylistServerId");
            ZumoPlaylist playlist = service.getPlaylistWithTracksById(
                    playlistServerId != null ? playlistServerId : serverId, playlistId, filter);
            service.playPlaylist(playlist, offset, filter, shuffle);
        } else {
            // NATURAL is the order the song lists show, so the offset names the tapped song
            service.playSongs(intent.getStringExtra(EXTRA + "ArtistName"),
                    intent.getStringExtra(EXTRA + "AlbumName"), intent.getStringExtra(EXTRA + "Genre"),
                    offset, filter, shuffle, MusicSort.NATURAL.ordinal());
        }
    }

    /**
     * One piece of work against the service, run off the UI thread by runCommand.
     */
    private interface Command {
        void run(IZumoService service) throws RemoteException;
    }

    /**
     * Player commands may load songs and prepare streams, so they run on their own thread; the
     * player callback brings the result to the screen.
     */
    private void runCommand(final Command command) {
        // Read once on the calling thread, so the command uses the service connected at tap time;
        // with no service the command is dropped.
        final IZumoService service = getZumoService();
        if (service == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run(service);
                } catch (RemoteException e) {
                    // A failed call is only logged, and the screen keeps what it last drew.
                    Log.e(TAG, "Error in music player command", e);
                }
            }
        }).start();
    }

    /**
     * Installs or clears the service's player callback; a non-null callback also causes a full
     * redraw, since no events reached the screen while it was detached.
     */
    private void setPlayerDelegate(IZumoServicePlayerCallback callback) {
        IZumoService service = getZumoService();
        if (service != null) {
            try {
                service.setMusicPlayerDelegate(callback);
                if (callback != null) {
                    updateViews();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error setting up music player callbacks", e);
            }
        }
    }

    /**
     * Shows the current song and the player state.
     */
    private void updateViews() {
        IZumoService service = getZumoService();
        if (service == null) {
            return;
        }
        try {
            // With no current song, the texts and artwork keep their previous contents and only
            // the controls below are refreshed.
            ZumoSong song = service.getCurrentSong();
            if (song != null) {
                mHolder.getSongText().setText(SongTextHelper.getTitleText(this, song));
                mHolder.getArtistText().setText(SongTextHelper.getArtistText(this, song));
                mHolder.getAlbumText().setText(SongTextHelper.getAlbumText(this, song));
                // Drops any earlier thumbnail request on the artwork view before asking for this
                // song's artwork.
                ThumbnailManagerFactory.getInstance().getThumbManager(false).cancelRequest(mHolder.getArtworkView());
                ThumbnailManagerFactory.getInstance().getThumbManager(false)
                        .requestThumbnail(song, mHolder.getArtworkView(), this);
            }
            boolean active = service.isMusicPlayerActive();
            // Shows pause while the player is active and play while it is idle, which matches what
            // a tap on the button does.
            mHolder.getPlayButton().setBackgroundResource(
                    active ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            // active but not yet playing: the song is still being prepared
            mHolder.getProgressIndicator().setVisibility(
                    active && !service.isMusicPlaying() ? View.VISIBLE : View.GONE);
            mHolder.getShuffleButton().setChecked(service.isMusicRandom());
            mHolder.getRepeatButton().setChecked(service.isMusicRepeating());
        } catch (RemoteException e) {
            Log.e(TAG, "Error reading the music player state", e);
        }
        // The times and the seek bar are refreshed on every redraw as well as by the one-second
        // loop.
        updateProgress();
    }

    private void updateProgress() {
        IZumoService service = getZumoService();
        // Returns early while dragging; the first tick after release picks up again.
        if (service == null || mDragging) {
            return;
        }
        try {
            int position = service.getSongPosition();
            int duration = service.getSongDuration();
            // Maps the position onto 0 to 1000: for example, 50000 of 200000 ms gives 250. A
            // duration of 0 or less shows 0 instead of dividing.
            mHolder.getSeekBar().setProgress(duration > 0 ? (int) (1000L * position / duration) : 0);
            mHolder.getCurrentPositionText().setText(PlayerUtils.stringForTime(position));
            mHolder.getDurationText().setText(PlayerUtils.stringForTime(duration));
        } catch (RemoteException e) {
            Log.e(TAG, "Error reading the song position", e);
        }
    }

    /**
     * Refreshes the progress, then posts itself again a second later; the loop ends only when
     * onPause removes it.
     */
    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * One shared instance, posted by each player event that needs a full redraw.
     */
    private final Runnable mViewUpdater = new Runnable() {
        @Override
        public void run() {
            updateViews();
        }
    };

    /**
     * Player events arrive off the UI thread; each one redraws the screen from the player state.
     */
    private final IZumoServicePlayerCallback.Stub mPlayerCallback = new IZumoServicePlayerCallback.Stub() {
        @Override
        public void onSongSelected(ZumoSong song) {
            runOnUiThread(mViewUpdater);
        }

        @Override
        public void onPlaybackStarted(ZumoSong song) {
            runOnUiThread(mViewUpdater);
        }

        @Override
        public void onPlaybackPaused(ZumoSong song) {
            runOnUiThread(mViewUpdater);
        }

        @Override
        public void onPlaybackStopped(boolean clearMusicList) {
            runOnUiThread(mViewUpdater);
        }

        @Override
        public void onBufferingUpdate(final int percent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Buffering arrives as 0 to 100 percent; times 10 puts it on the seek bar's 0
                    // to 1000 scale, so 45 becomes 450.
                    mHolder.getSeekBar().setSecondaryProgress(percent * 10);
                }
            });
        }

        @Override
        public void onPlaybackError(ZumoSong song, int errorType, int what, int extra) {
            // The error is logged and the screen redrawn from whatever state the player is left
            // in.
            Log.w(TAG, "Playback error " + errorType + " (" + what + ", " + extra + ") for " + song);
            runOnUiThread(mViewUpdater);
        }
    };
}
