/*
 * Wraps the platform VideoView so that seekTo, getCurrentPosition and isPlaying log an
 * IllegalStateException instead of throwing, giving back 0 or false where a value is expected.
 * Every seekTo call then notifies an optional seek listener, even if the seek itself failed. A
 * nested RelativeLayout forwards all of its touch events to its child with the videoview id, which
 * it looks up after inflation.
 */
package com.elrador.droid.activities.videos;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.elrador.droid.R;

/**
 * Extended Video view so calls to VideoView API work well when state of used views is invalid...
 * mostly IllegalStateExceptions
 */
public class VideoView extends android.widget.VideoView {

    /**
     * Notified after every seekTo call, including calls whose seek was rejected.
     */
    private OnSeekListener mOnSeekListener;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public void setOnSeekListener(OnSeekListener listener) {
        mOnSeekListener = listener;
    }

    @Override
    public void seekTo(int msec) {
        try {
            super.seekTo(msec);
        } catch (IllegalStateException e) {
            Log.e(VideoView.class.getName(),
                    "Attempted to seek video view to " + msec + " while in invalid state.", e);
        }
        if (mOnSeekListener != null) {
            mOnSeekListener.onSeek();
        }
    }

    @Override
    public int getCurrentPosition() {
        int currentPosition;
        try {
            currentPosition = super.getCurrentPosition();
        } catch (IllegalStateException e) {
            Log.e(VideoView.class.getName(),
                    "Attempted to get video current position while in an illegal state", e);
            // Reports the start of the video while the player cannot give a position.
            currentPosition = 0;
        }
        return currentPosition;
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying;
        try {
            isPlaying = super.isPlaying();
        } catch (IllegalStateException e) {
            Log.e(VideoView.class.getName(), "Call to isPlaying() in illegal state", e);
            // An invalid player state is reported as not playing.
            isPlaying = false;
        }
        return isPlaying;
    }


    /**
     *
     * A {@link RelativeLayout} that forwards its touch events to the contained video view.
     *
     */
    public static class VideoViewTouchDelegate extends RelativeLayout {
        View mVideoView = null;

        public VideoViewTouchDelegate(Context context) {
            super(context);
        }

        public VideoViewTouchDelegate(Context context, AttributeSet attrs){
            super(context, attrs);
        }

        public VideoViewTouchDelegate(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public void onFinishInflate() {
            super.onFinishInflate();
            // Children exist only after inflation has finished, so the lookup is done here rather
            // than in a constructor.
            mVideoView = findViewById(R.id.videoview);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Before inflation, or without a videoview child, touches are reported as not handled;
            // otherwise only the video view receives them, and no other child does through this
            // path.
            if (mVideoView == null) {
                return false;
            } else {
                return mVideoView.dispatchTouchEvent(ev);
            }
        }

    }
}
