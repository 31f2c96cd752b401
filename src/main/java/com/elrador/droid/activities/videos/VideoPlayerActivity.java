/*
 * The intent goes through readExtras into mFile. playFile then asks the service for a stream URI
 * on a background thread and hands it to the VideoView on the UI thread. The prepared listener
 * starts playback, and the completion listener either closes the screen or shows the controls
 * again. Playback waits for the service: onZumoCreate plays the launch file, and onNewIntent plays
 * at once only when the service is connected. Skipping finds the neighbour's id in mVideoList,
 * fetches its file from the service off the UI thread and feeds it back into playFile.
 */
package com.elrador.droid.activities.videos;

import android.app.ActionBar;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.services.IZumoService;

/**
 * Plays one video, streamed through the service, with VideoViewController's controls. When the
 * launcher passed the ids of the neighbouring videos, the controls can skip through them.
 */
public class VideoPlayerActivity extends ZumoActivity {

    private static final String TAG = VideoPlayerActivity.class.getSimpleName();
    /**
     * Prefix of every extra read from the launch intent.
     */
    private static final String EXTRA = "com.elrador.droid.activities.video.";

    private VideoView mVideoView;
    private VideoViewController mController;
    private View mProgressIndicator;
    private ZumoFile mFile;
    /**
     * Whether the list holds video node ids (launched with a ZumoVideo) or file ids.
     */
    private boolean mIsVideoNode;
    /**
     * Ids in the launcher's order; each is a Number, compared by its long value with the playing
     * file's id.
     */
    private Object[] mVideoList;
    /**
     * When true, the activity finishes as a video ends instead of showing the controls again.
     */
    private boolean mAutoReturn;
    /**
     * True from the stream request in playFile until the player reports the video prepared.
     */
    private boolean mPreparing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        mVideoView = (VideoView) findViewById(R.id.videoview);
        mProgressIndicator = findViewById(R.id.video_progress);
        // Only fills the fields; playback itself waits for the service in onZumoCreate.
        readExtras(getIntent());
        mController = new VideoViewController(this, findViewById(android.R.id.content), false,
                getIntent().getBooleanExtra(EXTRA + "skin", false));
        mController.attachActionBar(getActionBar());
        mVideoView.setMediaController(mController);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Clears the preparing state and the spinner, then starts the video with the
                // controls shown.
                mPreparing = false;
                hideProgressIndicator();
                mVideoView.start();
                mController.show();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // With autoReturn the screen closes at the end; otherwise the controls are shown
                // again.
                if (mAutoReturn) {
                    finish();
                } else {
                    mController.show(0);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The new intent replaces the file and the list; it plays now if the service is connected,
        // and otherwise onZumoCreate plays it.
        readExtras(intent);
        if (getZumoService() != null) {
            playFile(mFile);
        }
    }

    @Override
    protected void onZumoCreate() {
        playFile(mFile);
    }

    @Override
    protected void onZumoStart() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only pauses; the playback is stopped in onDestroy.
        mVideoView.pause();
    }

    @Override
    protected void onDestroy() {
        // Controller updates are cancelled before the playback they read is stopped.
        mController.cancelUpdates();
        mVideoView.stopPlayback();
        super.onDestroy();
    }

    private void readExtras(Intent intent) {
        // A ZumoVideo extra takes precedence over a plain ZumoFile and switches skipping to video
        // node lookups; with neither extra, mFile is null and playFile does nothing.
        ZumoVideo video = intent.getParcelableExtra(EXTRA + "zumo_video");
        mIsVideoNode = video != null;
        mFile = video != null ? video.toBasicZumoFile()
                : (ZumoFile) intent.getParcelableExtra(EXTRA + "zumo_file");
        // Without a list mVideoList is null, so currentIndex returns -1 and neither skip button is
        // allowed.
        mVideoList = (Object[]) intent.getSerializableExtra(EXTRA + "video_list");
        mAutoReturn = intent.getBooleanExtra(EXTRA + "autoReturn", false);
    }

    /**
     * Asks the service for the stream of the file off the UI thread, then plays it.
     */
    private void playFile(final ZumoFile file) {
        final IZumoService service = getZumoService();
        if (file == null || service == null) {
            return;
        }
        // Set again here because skipTo passes in a newly fetched file.
        mFile = file;
        mPreparing = true;
        mProgressIndicator.setVisibility(View.VISIBLE);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(file.getFileName());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String uri = null;
                try {
                    // A blocking service call, hence the background thread.
                    uri = service.getVideoStreamURI(file, 0, false);
                } catch (RemoteException e) {
                    Log.e(TAG, "Error getting the stream of " + file, e);
                }
                final String streamUri = uri;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Without a stream there is nothing to show, so the screen closes.
                        if (streamUri == null) {
                            Log.e(TAG, "No stream for " + file);
                            finish();
                        } else if (file == mFile) {
                            mVideoView.setVideoPath(streamUri);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Position of the playing video in the launcher's list, or -1.
     */
    private int currentIndex() {
        if (mVideoList != null && mFile != null) {
            for (int i = 0; i < mVideoList.length; i++) {
                // The first match wins; with the list [11, 12, 13] and file 12 playing, the index
                // is 1.
                if (((Number) mVideoList[i]).longValue() == mFile.getFileId()) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void skipTo(final int index) {
        final IZumoService service = getZumoService();
        if (service == null) {
            return;
        }
        // Neighbours are looked up on the current file's server.
        final String serverId = mFile.getServerId();
        final long fileId = ((Number) mVideoList[index]).longValue();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ZumoFile next = null;
                try {
                    // The list holds node ids or file ids, so the lookup follows how the screen
                    // was launched.
                    if (mIsVideoNode) {
                        ZumoVideo video = service.getVideoNodeById(serverId, fileId);
                        next = video == null ? null : video.toBasicZumoFile();
                    } else {
                        next = service.getFileById(serverId, fileId);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Error getting video " + fileId, e);
                }
                final ZumoFile file = next;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed lookup gives null, which playFile ignores, so the current video
                        // keeps playing.
                        playFile(file);
                    }
                });
            }
        }).start();
    }

    public boolean canShowNextButton() {
        int index = currentIndex();
        // Index 1 in a three-item list allows next, since 1 < 2; -1 never does, and the list
        // length is read only after the index check passes.
        return index >= 0 && index < mVideoList.length - 1;
    }

    public boolean canShowPreviousButton() {
        return currentIndex() > 0;
    }

    public void skipToNext() {
        // Checks again before skipping, so a call while the last video plays is ignored.
        if (canShowNextButton()) {
            skipTo(currentIndex() + 1);
        }
    }

    public void skipToPrevious() {
        if (canShowPreviousButton()) {
            skipTo(currentIndex() - 1);
        }
    }

    public boolean isPreparing() {
        return mPreparing;
    }

    public void hideProgressIndicator() {
        mProgressIndicator.setVisibility(View.GONE);
    }
}
