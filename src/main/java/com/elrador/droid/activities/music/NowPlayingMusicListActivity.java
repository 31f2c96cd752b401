/*
 * Adds a now-playing bar to music activities. Once the content is set, it finds the bar and wires
 * a tap that opens the player, a pause/resume button and a next button, then keeps the bar in step
 * with the bound service's player. Player callbacks are registered with setMusicPlayerDelegate on
 * start and resume and cleared on pause. They arrive off the UI thread and are posted back with
 * runOnUiThread. The static mCategory remembers which category paused playback, so a paused track
 * is shown only where getCategory matches it.
 */
package com.elrador.droid.activities.music;

import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.services.IZumoServicePlayerCallback;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.ThumbnailManagerFactory;

/**
 * Classes that extend NowPlayingMusicListActivity get functionality to show the
 * music player controls. Also, if music player is playing, it offers
 * the ui for it in portion of the screen
 */
public abstract class NowPlayingMusicListActivity extends ZumoActivity {

    /**
     * Static, so it is shared by every instance. pause() sets it, and it is cleared when playback
     * stops or nothing is playing.
     */
    private static CategoryInfo.Category mCategory;
	private static final String TAG = NowPlayingMusicListActivity.class.getSimpleName();
	private View mNowPlayingView;
	private TextView mTitleTextView;
	private TextView mArtistTextView;
	private FlexImageView<ZumoSong> mThumbnailView;
    private Button mPauseButton;

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		// onContentChanged runs after setContentView, so the bar is already in the view tree when
		// it is looked up.
		if(canShowNowPlayingView()) {
			setupNowPlayingView();
		}
	}
	
	/**
	 * Category the controls send to the service
	 */
	protected CategoryInfo.Category getCategory() {
		// With this default of null, a track paused while mCategory is null (as after a stop)
		// still counts as a match.
		return null;
	}

    protected void onCategoryChanged() {
        updateNowPlayingView();
    }
	
	
	/**
	 * Sets up listeners and stuff for the view that shows music
	 * player controllers, play, pause, next, etc
	 */
	private void setupNowPlayingView() {
		// The bar is optional: when the layout has none, the other views stay null and every
		// update is skipped.
		mNowPlayingView = findViewById(R.id.nowplayingfragment);
		if(mNowPlayingView !=null) {
			mTitleTextView = (TextView) mNowPlayingView.findViewById(R.id.nowplayingitem_title);
			mArtistTextView = (TextView) mNowPlayingView.findViewById(R.id.nowplayingitem_subtitle);
			mThumbnailView = (FlexImageView<ZumoSong>) mNowPlayingView.findViewById(R.id.nowplayingitem_thumbnail);
			mPauseButton = (Button) mNowPlayingView.findViewById(R.id.nowplayingitem_pause_resume);
            Button nextButton = (Button) mNowPlayingView.findViewById(R.id.nowplayingitem_next);
			
			mThumbnailView.setDefaultImageId(R.drawable.music_artwork_generic);
			
			mNowPlayingView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the player through an implicit intent action with the same reorder and
					// single-top flags as the genre list.
					Intent intent = new Intent("com.elrador.droid.activities.PlaySongs");
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			});


            mPauseButton.setOnClickListener(new View.OnClickListener() {
				   @Override
				   public void onClick(View arg0) {
					   doPauseResume();
				   }
			   }
			);
			
			// The next-song call runs on a new thread so the remote service call stays off the UI
			// thread; any failure is only logged.
			nextButton.setOnClickListener(new View.OnClickListener() {

		           @Override
		           public void onClick(View arg0) {
		        	   (new Thread(new Runnable() {
		        		   @Override
		        		   public void run() {
		        			   try
		        			   {
		        				   getZumoService().playNextSong();
		        			   }
		        			   catch (RemoteException e)
		        			   {
		        				   Log.e(TAG, "Error in nextSong()",e);
		        			   }
		        			   catch (Exception ex)
		        			   {
		        				   Log.e(TAG, "Serious error in nextSong()",ex);
		        			   }
		        		   }
		        	   })).start();
		           }
		       });
			updateNowPlayingView();
		}
	}

	@Override
	protected void onZumoCreate() {
	}

	@Override
	protected void onZumoStart() {
		// Both onZumoStart and onResume register, so the bar is updated once the service is
		// available as well as on every return to the activity.
		setupPlayerCallback(mServiceCallback);
	}

	@Override
	public void onResume() {
		super.onResume();
		setupPlayerCallback(mServiceCallback);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the delegate on pause stops the service from calling this activity while it is
		// in the background.
		setupPlayerCallback(null);
	}
	
	protected boolean canShowNowPlayingView() {
		return true;
	}

	protected final View getNowPlayingView() {
		return mNowPlayingView;
	}

	public void updateNowPlayingView() {

		if(mNowPlayingView!= null && getZumoService() != null) {
			try {

				// The bar is shown while music plays, or while it is paused and the stored
				// category matches this activity's; if getCurrentSong returns null, visibility
				// stays as it was.
				if(getZumoService().isMusicPlaying() ||
                        (getZumoService().isMusicPaused() && mCategory == getCategory())) {

					ZumoSong song = getZumoService().getCurrentSong();

					if(song != null) {

						getNowPlayingView().setVisibility(View.VISIBLE);
						updateNowPlayingViewDetails(song);
					}
				} else {

					getNowPlayingView().setVisibility(View.GONE);

                    // Resetting the shared category means a later pause must set it again before a
                    // paused track is shown.
                    mCategory = null;
				}
			} catch(RemoteException e) {
				Log.e(getClass().getSimpleName(), "Error checking music status", e);
			}
		}
	}

	private void updateNowPlayingViewDetails(ZumoSong song) {
		if(song!=null) {

			mTitleTextView.setText(SongTextHelper.getTitleText(this, song));
			mArtistTextView.setText(SongTextHelper.getArtistText(this, song));
			// Any pending thumbnail request is cancelled first, so a late image for the previous
			// song can't replace the new one.
			ThumbnailManagerFactory.getInstance().getThumbManager(true).cancelRequest(mThumbnailView);
			ThumbnailManagerFactory.getInstance().getThumbManager(true).requestThumbnail(song, mThumbnailView, this);

			updatePausePlay();

		}
	}

	
	/**
	 * Sets up callbacks to get status and info from music player.
	 * @param playerCallback  callback to use
	 */
	private void setupPlayerCallback(IZumoServicePlayerCallback playerCallback) {
		
		// Activities that hide the bar neither register nor clear the player delegate.
		if(canShowNowPlayingView()) {
			
			try {
				
				if(getZumoService() != null) {
					getZumoService().setMusicPlayerDelegate(playerCallback);
					
					// let's update view info during activity creation
					if(playerCallback != null) {
						updateNowPlayingView();
					}
				}
			} catch(RemoteException e) {
				Log.e(getClass().getSimpleName(), "Error setting up music player callbacks", e);
			}
		}
	}
	
	/**
     * Service callback instance to listen to player events
     */
    private final IZumoServicePlayerCallback.Stub mServiceCallback = new IZumoServicePlayerCallback.Stub() {
    	@Override
		public void onSongSelected(final ZumoSong song) throws RemoteException {

			// Each callback checks mNowPlayingView before posting, and does the UI work inside
			// runOnUiThread because binder calls don't arrive on the main thread.
			if (mNowPlayingView != null) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                            mNowPlayingView.setVisibility(View.VISIBLE);
                            updateNowPlayingViewDetails(song);
                    }
                });
			}
		}
		
		@Override
		public void onPlaybackStarted(final ZumoSong song) throws RemoteException {
			if (mNowPlayingView != null) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mNowPlayingView.setVisibility(View.VISIBLE);
                        updateNowPlayingViewDetails(song);
                    }
                });
			}
		}

		@Override
		public void onPlaybackPaused(final ZumoSong song) throws RemoteException {
            if (mNowPlayingView != null) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        mNowPlayingView.setVisibility(View.VISIBLE);
                        updateNowPlayingViewDetails(song);
                    }
                });
            }
		}

		@Override
		public void onPlaybackStopped(boolean serviceInitialized) throws RemoteException {
	          if (mNowPlayingView != null) {

                  // The shared category is cleared on the calling thread, before the hide is
                  // posted.
                  mCategory = null;

                  runOnUiThread(new Runnable() {

                      @Override
                      public void run() {

                          mNowPlayingView.setVisibility(View.GONE);
                      }
                  });
	          }
		}

		// Buffering progress and playback errors don't change the bar.
		@Override
		public void onBufferingUpdate(final int percent) throws RemoteException {
		}

		@Override
		public void onPlaybackError(final ZumoSong song, final int ordinal, final int what,
				final int extra) throws RemoteException {
		}
	};


    /**
     * Pauses when the player reports active and starts otherwise, then asks the service again to
     * choose the button image.
     */
    private void doPauseResume() {
        if (isActive()) {
            pause();
        } else {
            start();
        }
        updatePausePlay();
    }

    /**
     * Any failure, including a missing service that throws a NullPointerException, is logged and
     * reported as inactive.
     */
    public boolean isActive()
    {
        try
        {
            return getZumoService().isMusicPlayerActive();
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "Error in isActive()",e);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Serious error in isActive()",ex);
        }
        return false;
    }

    public void pause()
    {
        // The category is recorded before the pause request, so it is set even if that request
        // fails.
        mCategory = getCategory();
        try
        {
            getZumoService().pauseMusic();
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "Error in pause()",e);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Serious error in pause()",ex);
        }
    }

    public void start()
    {
        try
        {
            getZumoService().playMusic();

        }
        catch (RemoteException e)
        {
            Log.e(TAG, "Error in start()",e);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Serious error in start()",ex);
        }
    }

    private void updatePausePlay()
    {
        // mPauseButton must be set up by setupNowPlayingView before this runs.
        if (isActive())
            mPauseButton.setBackgroundResource(R.drawable.nowplaying_pause);
        else
            mPauseButton.setBackgroundResource(R.drawable.nowplaying_play);
    }
}
