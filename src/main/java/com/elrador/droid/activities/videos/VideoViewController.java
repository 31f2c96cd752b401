/*
 * Drives a custom set of playback controls that lives inside a host view, layered over the
 * framework MediaController. The controls sit either in the host layout or in a floating
 * PopupWindow. show() and hide() animate the controls in and out and keep the action bar, HDMI
 * button and overlay play button in step with them. One Handler runs two runnables: one refreshes
 * the seek bar, time labels and button states on each whole-second boundary while the controls are
 * showing, and the other hides the controls after a timeout. The seek bar works on a 0 to 1000
 * scale that maps to the player's duration, and it seeks the player while being dragged.
 */
package com.elrador.droid.activities.videos;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrador.droid.R;

public class VideoViewController extends MediaController {

    private static final String TAG = "VideoViewController";

    /**
     * Milliseconds the controls stay up before auto-hide; hide() also uses it as the retry delay
     * while the player is paused.
     */
    private static final int SEEKBAR_HIDE_TIMEOUT = 3000;

    private Context mContext;
    private View mControllerView;
    private ImageView mPauseButton;
    private ImageView mPrevButton;
    private ImageView mNextButton;
    private ProgressBar mProgress;
    private TextView mTimePosition;
    private TextView mTimeDuration;
    /**
     * Handler() binds to the looper of the constructing thread, so both runnables post back to
     * that thread and may touch views there.
     */
    private Handler mHandler = new Handler();
    private View mAnchorView;
    private MediaPlayerControl mPlayer;
    private boolean mDragging = false;
    /**
     * Starts true because the controls are already visible in the host layout, so the first show()
     * skips the show animation and the first hide() animates them out.
     */
    private boolean mShowing = true;

    // 2 = progressive download, 3 = position only; anything else shows position and duration
    private int mCurrentMode = 5;
    private ActionBar mAttachedActionBar = null;
    private ImageButton mAttachedPlayButton = null;
    private boolean mUseTabletSkin;

    /**
     * Animated and toggled with the other controls only when mIsHdmiSupported is true.
     */
    private ImageView mHdmiButton;

    private boolean mIsHdmiSupported = false;

    /**
     * Non-null only in popup mode; show(), hide() and refreshControllerView() branch on it.
     */
    private PopupWindow mWindow = null;

    private PlayerUtils.OnPauseResumeListener mPauseResumeListener;
    private PlayerUtils.OnDisplayOnTvListener mDisplayOnTvListener;

    /**
     * When true, show() returns at once and hide() no longer keeps the controls up while paused.
     */
    private boolean mHideSeekbar = false;

    private Runnable mHideRunnable = new Runnable() {
        public void run() {
            hide();
        }
    };

    /**
     * The delay 1000 - pos % 1000 aligns the next tick to the next whole second, so pos 12345 ms
     * gives a tick 655 ms later, at 13000. The chain stops while dragging, when hidden or without
     * a player, and is restarted by show(), setMediaPlayer() or the end of a drag.
     */
    private Runnable mUpdateProgressRunnable = new Runnable() {
        public void run() {
            int pos = setProgress();
            updatePausePlay();
            updateSkipButtons();

            if (!mDragging && mShowing && mPlayer != null) {
                mHandler.postDelayed(mUpdateProgressRunnable, 1000 - (pos % 1000));
            }
        }
    };
    
    /**
     * Shared by the controller's pause button and the attached overlay play button.
     */
    private OnClickListener mPauseListener = new OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
        }
    };
    
    private OnClickListener mSkipPreviousListener = new OnClickListener() {
        public void onClick(View v) {
            // Skipping is delegated to the activity, so it does nothing unless the context is a
            // VideoPlayerActivity.
            if (mPlayer != null && mContext instanceof VideoPlayerActivity) {
                ((VideoPlayerActivity) mContext).skipToPrevious();
            }
        }
    };
    
    private OnClickListener mSkipNextListener = new OnClickListener() {
        public void onClick(View v) {
            if (mPlayer != null && mContext instanceof VideoPlayerActivity) {
                ((VideoPlayerActivity) mContext).skipToNext();
            }
        }
    };
    
    private OnClickListener mHdmiButtonListener = new OnClickListener() {
        public void onClick(View v) {
            if (mDisplayOnTvListener != null) {
                mDisplayOnTvListener.onDisplayOnTv();
            }
        }
    };

    /**
     * super(context, false) asks MediaController to leave out fast-forward and rewind. The
     * controls, the top bar and the HDMI button are looked up inside actionBarHost, so that view
     * must contain all three ids.
     */
    public VideoViewController(Context context, View actionBarHost, boolean popupWindow, boolean useTabletSkin) {
        super(context, false);
        mContext = context;
        mUseTabletSkin = useTabletSkin;
        mControllerView = actionBarHost.findViewById(R.id.player_controls); 
        actionBarHost.findViewById(R.id.player_top_bar).setVisibility(View.VISIBLE);
        mHdmiButton = (ImageView)actionBarHost.findViewById(R.id.hdmi_button);
        initControllerView(mControllerView);
        initHdmiButton(mHdmiButton);
        
        /* The player controls are part of the actionBarHost, which serves as 
           the support behind a tinted ActionBar. Passing popupWindow = true
           moves them into a floating window instead. */ 
        if (popupWindow) {
            ((ViewGroup)mControllerView.getParent()).removeView(mControllerView);
            // In popup mode the controller view is detached from the host and becomes the content
            // of a full-width, content-height window.
            mWindow = new PopupWindow(mControllerView);
            mWindow.setWidth(MarginLayoutParams.MATCH_PARENT);
            mWindow.setHeight(MarginLayoutParams.WRAP_CONTENT);
            // Outside touches reach the interceptor as ACTION_OUTSIDE; they hide the controls and
            // are consumed, and all other touches pass through.
            mWindow.setOutsideTouchable(true);
            mWindow.setTouchInterceptor(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = false;
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        hide();
                        handled = true;
                    }
                    return handled;
                }
            });
           // Requests a fresh layout now that the view has moved out of its parent and into the
           // window.
           mControllerView.requestLayout();
        }
    }
    
    /**
     * Swaps in a freshly inflated controller layout at the same place. It then rebinds every child
     * field through initControllerView and resyncs icons, skip buttons and progress, because the
     * old field references point into the discarded view.
     */
    public void refreshControllerView() {
        /* Inflates the controller layout again and puts it in place of
           the current one. */
        if (mControllerView != null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup parentView = (ViewGroup)mControllerView.getParent();
            // The parent is passed only so the new view gets matching layout params, and
            // attachToRoot is false. In popup mode the parent is null because the constructor
            // detached the view, so the window content is replaced instead.
            final View playerControls = inflater.inflate(R.layout.video_player_controller, parentView, false);
            if (parentView != null) {
                parentView.removeView(mControllerView);
            }
            mControllerView = playerControls;
            if (parentView != null) {
                parentView.addView(mControllerView);
            } else if (mWindow != null) {
                mWindow.setContentView(mControllerView);
            }

            // A freshly inflated view is visible, so the hidden state must be reapplied or it
            // would appear while mShowing says hidden.
            if (!mShowing) {
                mControllerView.setVisibility(View.GONE);
            }

            initControllerView(mControllerView);

            updatePausePlay();
            updateSkipButtons();
            setProgress();
        }
    }

    /**
     * Binds the button, seek bar and label fields to children of v and wires their listeners. A
     * missing child is only logged and leaves its field null, which the update methods check
     * before use.
     */
    private void initControllerView(View v) {
        mPauseButton = (ImageView)v.findViewById(R.id.play_button);
        if (mPauseButton == null) {
            Log.e(TAG, "mPauseButton is null");
        } else {
            if (mUseTabletSkin) {
                mPauseButton.setImageResource(R.drawable.pause_button_large_holo_ss);
            } else {
                mPauseButton.setImageResource(R.drawable.btn_playback_pause);
            }
            // Gives the pause button focus, so key navigation starts on it.
            mPauseButton.requestFocus();
            mPauseButton.setOnClickListener(mPauseListener);
        }

        mPrevButton = (ImageView)v.findViewById(R.id.skip_prev_button);
        if (mPrevButton == null) {
            Log.e(TAG, "mPrevButton is null");
        } else {
            mPrevButton.setOnClickListener(mSkipPreviousListener);
        }
        
        mNextButton = (ImageView)v.findViewById(R.id.skip_next_button);
        if (mNextButton == null) {
            Log.e(TAG, "mNextButton is null");
        } else {
            mNextButton.setOnClickListener(mSkipNextListener);
        }
        
        mProgress = (ProgressBar)v.findViewById(R.id.video_seekbar);
        if (mProgress == null) {
            Log.e(TAG, "mProgress is null");
        } else {
            // Only a SeekBar gets the drag listener; a plain ProgressBar is display-only.
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = (SeekBar)mProgress;
                seeker.setOnSeekBarChangeListener(mSeekListener);
            }
            // A max of 1000 makes progress per-mille of the duration; setProgress,
            // setBufferPercentage and the seek listener all assume this scale.
            mProgress.setMax(1000);
        }

        v.setOnTouchListener(new View.OnTouchListener() {
            // Consume touches so they don't reach the views underneath.
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mTimePosition = (TextView)v.findViewById(R.id.time_position);
        mTimeDuration = (TextView)v.findViewById(R.id.time_duration);
    }
    
    /**
     * v must be non-null, which requires the host to contain hdmi_button.
     */
    private void initHdmiButton(View v) {
        v.setOnClickListener(mHdmiButtonListener);
    }

    /**
     * Removing each runnable before posting keeps exactly one of each pending. Progress ticks
     * start after 1 s, and the controls are set to hide after the standard timeout.
     */
    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        mHandler.removeCallbacks(mUpdateProgressRunnable);
        mHandler.postDelayed(mUpdateProgressRunnable, 1000);
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.postDelayed(mHideRunnable, SEEKBAR_HIDE_TIMEOUT);
        super.setMediaPlayer(player);
    }

    /**
     * Reports this class's own visibility flag rather than MediaController's.
     */
    @Override
    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Immediately matches the action bar to the controller view's current visibility; after that,
     * show() and hide() keep it in step.
     */
    public void attachActionBar(ActionBar actionBar) {
        mAttachedActionBar = actionBar;
        if (mControllerView != null && mAttachedActionBar != null) {
            if (mControllerView.getVisibility() == View.VISIBLE) {
                mAttachedActionBar.show();
            } else {
                mAttachedActionBar.hide();
            }
        }
    }
    
    /**
     * play must be non-null. It shares the pause listener, fades with the controls, and
     * updatePausePlay swaps its icon.
     */
    public void attachPlayButton(ImageButton play) {
        mAttachedPlayButton = play;
        mAttachedPlayButton.setOnClickListener(mPauseListener);
    }

    @Override
    public void show() {
        show(SEEKBAR_HIDE_TIMEOUT);
    }

    /**
     * A timeout of 0 keeps the controls up until hide() is called. Progress is refreshed before
     * any animation, and its returned position aligns the next tick.
     */
    @Override
    public void show(int timeout) {
        if (mHideSeekbar) {
            return;
        }
        Log.d(TAG, "show: mCurrentMode = " + mCurrentMode);
        mHandler.removeCallbacks(mHideRunnable);
        int pos = setProgress();

        if (!mShowing) {
            try {
                Animation resAnim;
                if (mWindow != null) {
                    mWindow.setAnimationStyle(R.anim.controller_in);
                    // Needs setAnchorView to have been called first; the window is placed at the
                    // bottom of the anchor, offset upward by the controller view's current height.
                    mWindow.showAtLocation(mAnchorView, Gravity.BOTTOM, 0, -(mControllerView.getBottom() - mControllerView.getTop()));
                } else {
                    resAnim = AnimationUtils.loadAnimation(mContext, R.anim.controller_in);
                    mControllerView.startAnimation(resAnim);
                }
                if (mIsHdmiSupported) {
                    resAnim = AnimationUtils.loadAnimation(mContext, R.anim.hdmi_play_in);
                    mHdmiButton.startAnimation(resAnim);
                }
                if (mAttachedPlayButton != null) {
                    resAnim = AnimationUtils.loadAnimation(mContext, R.anim.controller_in);
                    mAttachedPlayButton.startAnimation(resAnim);
                }
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, "Resources NotFoundException");
            }
            mControllerView.setVisibility(View.VISIBLE);
            if (mIsHdmiSupported) {
                mHdmiButton.setVisibility(View.VISIBLE);
            }
            if (mAttachedActionBar != null) {
                mAttachedActionBar.show();
            }
            mShowing = true;
        }

        // keep the progress bar updating, even while paused
        mHandler.removeCallbacks(mUpdateProgressRunnable);
        // Reposting here restarts the tick chain that stopped when the controls were hidden.
        mHandler.postDelayed(mUpdateProgressRunnable, 1000 - (pos % 1000));
        if (timeout != 0) {
            mHandler.postDelayed(mHideRunnable, timeout);
        }
        updatePausePlay();
        updateSkipButtons();
    }

    /**
     * Cancels the pending hide first so repeated calls don't stack. While showing and paused,
     * unless mHideSeekbar is set, it reschedules itself and returns, so paused controls stay up.
     * mPlayer must be set by the time this runs while showing.
     */
    public void hide() {
        mHandler.removeCallbacks(mHideRunnable);
        if (mShowing) {
            // while the player is paused, keep the controls up and try again later
            if (!mHideSeekbar && !mPlayer.isPlaying()) {
                mHandler.postDelayed(mHideRunnable, SEEKBAR_HIDE_TIMEOUT);
                return;
            }

            // Stops progress ticks, since nothing visible needs them once hidden.
            mHandler.removeCallbacks(mUpdateProgressRunnable);

            try {
                Animation resAnim;
                if (mWindow != null) {
                    mWindow.setAnimationStyle(R.anim.controller_out);
                    mWindow.dismiss();
                } else {
                    resAnim = AnimationUtils.loadAnimation(mContext, R.anim.controller_out);
                    mControllerView.startAnimation(resAnim);
                }
                if (mIsHdmiSupported) {
                    resAnim = AnimationUtils.loadAnimation(mContext, R.anim.hdmi_play_out);
                    mHdmiButton.startAnimation(resAnim);
                }
                if (mAttachedPlayButton != null) {
                    resAnim = AnimationUtils.loadAnimation(mContext, R.anim.controller_out);
                    mAttachedPlayButton.startAnimation(resAnim);
                }
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, "Resources NotFoundException");
            }
            // GONE is set right after the out animation starts.
            mControllerView.setVisibility(View.GONE);
            if (mIsHdmiSupported) {
                mHdmiButton.setVisibility(View.GONE);
            }
            if (mAttachedActionBar != null) {
                mAttachedActionBar.hide();
            }
            mShowing = false;
        }
    }

    /**
     * Removes both pending runnables; neither runs again until show(), setMediaPlayer() or the end
     * of a seek drag posts them.
     */
    public void cancelUpdates() {
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.removeCallbacks(mUpdateProgressRunnable);
    }

    /**
     * Counts a preparing activity as playing, so a press during preparation pauses rather than
     * starting again. It returns false without a player.
     */
    private boolean isPlayerPlaying() {
        return (mPlayer != null) ? mPlayer.isPlaying() || (mContext instanceof VideoPlayerActivity && 
        ((VideoPlayerActivity)mContext).isPreparing()) : false;
    }
    
    /**
     * Toggles playback, tells the pause/resume listener which way it went, and swaps the icons.
     * Pausing calls show(0) so the controls stay up; resuming calls show() with the standard
     * timeout.
     */
    private void doPauseResume() {
        if (mPlayer == null || mPauseButton == null)
            return;
        if (isPlayerPlaying()) {
            mPlayer.pause();
            if (mPauseResumeListener != null) {
                mPauseResumeListener.onPauseResume(true);
            }
            if (mUseTabletSkin) {
                mPauseButton.setImageResource(R.drawable.play_button_large_holo_ss);
            } else {
                mPauseButton.setImageResource(R.drawable.btn_playback_play);
            }
            if (mAttachedPlayButton != null) {
                // While paused the overlay shows a large play icon, and the activity's progress
                // indicator is hidden.
                mAttachedPlayButton.setImageResource(R.drawable.play_button_large_holo_ss);

                if (mContext != null && mContext instanceof VideoPlayerActivity) {
                    ((VideoPlayerActivity)mContext).hideProgressIndicator();
                }
            }
            // keep the controls visible while paused
            show(0);
        } else {
            // Reached when not playing and not preparing.
            mPlayer.start();
            if (mPauseResumeListener != null) {
                mPauseResumeListener.onPauseResume(false);
            }
            if (mUseTabletSkin) {
                mPauseButton.setImageResource(R.drawable.pause_button_large_holo_ss);
            } else {
                mPauseButton.setImageResource(R.drawable.btn_playback_pause);
            }
            if (mAttachedPlayButton != null) {
                // clear the overlay play icon while playing
                mAttachedPlayButton.setImageDrawable(null);
            }
            show(SEEKBAR_HIDE_TIMEOUT);
        }
    }

    /**
     * Brings the icons in line with the player's state without changing playback; it runs on every
     * progress tick.
     */
    private void updatePausePlay() {
        if (mControllerView == null || mPlayer == null || mPauseButton == null)
            return;
        if (isPlayerPlaying()) {
            if (mUseTabletSkin) {
                mPauseButton.setImageResource(R.drawable.pause_button_large_holo_ss);
            } else {
                mPauseButton.setImageResource(R.drawable.btn_playback_pause);
            }
            if (mAttachedPlayButton != null) {
                // clear the overlay play icon while playing
                mAttachedPlayButton.setImageDrawable(null);
            }
        } else {
            if (mUseTabletSkin) {
                mPauseButton.setImageResource(R.drawable.play_button_large_holo_ss);
            } else {
                mPauseButton.setImageResource(R.drawable.btn_playback_play);
            }
            if (mAttachedPlayButton != null) {
                mAttachedPlayButton.setImageResource(R.drawable.play_button_large_holo_ss);

                if (mContext != null && mContext instanceof VideoPlayerActivity) {
                    ((VideoPlayerActivity)mContext).hideProgressIndicator();
                }
            }
        }
    }

    /**
     * Each skip button is fully opaque and enabled, or dimmed to 0.4 alpha and disabled, as the
     * activity reports; the buttons are left alone for other contexts.
     */
    private void updateSkipButtons() {
        if (mContext != null && mContext instanceof VideoPlayerActivity) {
            VideoPlayerActivity player = (VideoPlayerActivity)mContext;
            if (mNextButton != null) {
                if (player.canShowNextButton()) {
                    mNextButton.setAlpha(1.0f);
                    mNextButton.setEnabled(true);
                } else {
                    mNextButton.setAlpha(0.4f);
                    mNextButton.setEnabled(false);
                }
            }
            if (mPrevButton != null) {
                if (player.canShowPreviousButton()) {
                    mPrevButton.setAlpha(1.0f);
                    mPrevButton.setEnabled(true);
                } else {
                    mPrevButton.setAlpha(0.4f);
                    mPrevButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Both values are cast to int before formatting, so durations past Integer.MAX_VALUE ms would
     * wrap. Mode 3 writes only the position label and leaves the action bar subtitle alone.
     */
    private void updateCurrentTime(long position, long duration) {
        if (mTimePosition == null || mTimeDuration == null)
            return;
        String formatPosition = PlayerUtils.stringForTime((int)position);
        String formatDuration = PlayerUtils.stringForTime((int)duration);

        switch (mCurrentMode) {
            case 2: {
                // Mode 2 re-enables the seek bar and pause button on every update.
                setModePd();
                mTimePosition.setText(formatPosition);
                mTimeDuration.setText(formatDuration);
                if (mAttachedActionBar != null) {
                    mAttachedActionBar.setSubtitle(formatDuration);
                }
            } break;
            case 3: {
                mTimePosition.setText(formatPosition);
            } break;
            default: {
                mTimePosition.setText(formatPosition);
                mTimeDuration.setText(formatDuration);
                if (mAttachedActionBar != null) {
                    mAttachedActionBar.setSubtitle(formatDuration);
                }
            } break;
        }
    }

    /**
     * Returns the position in ms that was shown, which callers use to align the next tick. Without
     * a player or while dragging it returns 0 and touches no views, so the next tick comes a full
     * 1000 ms later.
     */
    private int setProgress() {
        if (mPlayer == null || mDragging) {
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        
        // snap to the end within the last second, except in mode 3
        if (mCurrentMode != 3) {
            // Within the last second the display snaps to the end: position 59500 with duration
            // 60000 gives 60500 > 60000, so the position becomes 60000 and the bar reads full.
            if (position + 1000 > duration) {
                position = duration;
            }
        }
        
        if (mProgress != null) {
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                // For example, 30000 of 60000 ms gives 1000 * 30000 / 60000 = 500, the midpoint of
                // the 0 to 1000 scale. A duration of 0 or less leaves the bar unchanged.
                mProgress.setProgress( (int) pos);
            }
        }
        updateCurrentTime(position, duration);
        if (mCurrentMode == 2) {
            // Only mode 2 shows buffering. Buffer percent 0 to 100 becomes 0 to 1000, so 45 gives
            // secondary progress 450.
            int percent = mPlayer.getBufferPercentage();
            if (mProgress != null)
                mProgress.setSecondaryProgress(percent * 10);
        }
        return position;
    }

    /**
     * Maps seek bar drags onto the player; mDragging blocks setProgress from overwriting the thumb
     * while the user holds it.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        // Cached from the player on each user change and reused for the clamp below.
        long duration;
        public void onStartTrackingTouch(SeekBar bar) {
            // show(0) posts a hide and a progress tick, and both are removed just below, so
            // nothing fires during the drag.
            show(0); // no hide timeout while dragging
            mDragging = true;
            // By removing these pending progress messages we make sure
            // that a) we won't update the progress while the user adjusts
            // the seekbar and b) once the user is done dragging the thumb
            // we will post one of these messages to the queue again and
            // this ensures that there will be exactly one message queued up.
            mHandler.removeCallbacks(mHideRunnable);
            mHandler.removeCallbacks(mUpdateProgressRunnable);
            // mPlayer is dereferenced here without a check, so it must be set before the seek bar
            // can be touched. The listener is told "paused" if playback was running, though the
            // player itself is not paused.
            if (mPlayer.isPlaying() && mPauseResumeListener != null) {
                mPauseResumeListener.onPauseResume(true);
            }
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }
            if (mDragging) {
                if (mPlayer != null && mPlayer.canSeekForward()) {
                    duration = mPlayer.getDuration();
                    // Seeks on every user change rather than at release. Progress 250 with
                    // duration 80000 gives 80000 * 250 / 1000 = 20000 ms. Nothing happens if the
                    // player can't seek forward.
                    long newposition = duration * progress / 1000L;
                    mPlayer.seekTo( (int) newposition);
                    // The clamp affects only the displayed time, since the seek has already been
                    // issued.
                    if (newposition > duration)
                        newposition = duration;
                    updateCurrentTime(newposition, duration);
                }
            }
            if (mProgress != null)
                mProgress.setProgress(progress);
        }

        // mDragging must be cleared before setProgress, which returns early while dragging. show()
        // then reposts the tick and the hide timeout.
        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            setProgress();
            updatePausePlay();
            show(SEEKBAR_HIDE_TIMEOUT);

            if (mPlayer.isPlaying() && mPauseResumeListener != null) {
                mPauseResumeListener.onPauseResume(false);
            }
        }
    };

    /**
     * Converts a 0 to 100 percent into the 0 to 1000 bar scale.
     */
    public void setBufferPercentage(int percent) {
        if (mProgress != null)
            mProgress.setSecondaryProgress(percent * 10);
    }

    public void setModePd() {
        Log.d(TAG, "setModePd");

        if (mProgress != null && mPauseButton != null) {
            mProgress.setEnabled(true);

            // This is the int overload of ImageView.setAlpha, on a 0 to 255 scale, so 255 is fully
            // opaque; the skip buttons use the float overload on 0 to 1.
            mPauseButton.setAlpha(255);
            mPauseButton.setEnabled(true);
        }

    }

    /**
     * The stored anchor is what show() positions the popup against; the framework controller
     * receives it too.
     */
    @Override
    public void setAnchorView(View view) {
        mAnchorView = view;
        super.setAnchorView(view);
    }
}
