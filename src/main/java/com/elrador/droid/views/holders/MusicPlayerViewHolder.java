/*
 * Gathers every widget of the music player screen into one holder, found once in
 * activity_music_player. That covers the song, album and artist labels, the artwork, seek bar,
 * position and duration labels, the loading indicator, the play, next and previous buttons, and
 * the shuffle and repeat toggles. The holder keeps no playback state. Callers use the getters to
 * attach listeners and push track data, so all behaviour belongs to whatever code drives these
 * views.
 */
package com.elrador.droid.views.holders;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.R;
import com.elrador.droid.views.thumbnails.FlexImageView;

public class MusicPlayerViewHolder extends ViewHolder {
	private TextView songText, albumText, artistText;
	private FlexImageView<ZumoSong> artworkView;
	private SeekBar seekBar;
	private Button playButton, nextButton, prevButton;
	private ToggleButton shuffleButton, repeatButton;
	private TextView currentPositionText, durationText;
	private ProgressBar progressIndicator;

	/**
	 * Uses the activity layout rather than a list row, so getView() here is the root of the whole
	 * player screen. Every id carries the MusicPlayer_ prefix.
	 */
	public MusicPlayerViewHolder(Context context) {
		super(context, R.layout.activity_music_player);

		View row = getView();
		songText = (TextView) row.findViewById(R.id.MusicPlayer_songText);
		albumText = (TextView) row.findViewById(R.id.MusicPlayer_albumText);
		artistText = (TextView) row.findViewById(R.id.MusicPlayer_artistText);
		artworkView = (FlexImageView<ZumoSong>) row.findViewById(R.id.MusicPlayer_artworkView);
		progressIndicator = (ProgressBar) row.findViewById(R.id.MusicPlayer_progressIndicator);
		seekBar = (SeekBar) row.findViewById(R.id.MusicPlayer_seekBar);
		playButton = (Button) row.findViewById(R.id.MusicPlayer_playButton);
		nextButton = (Button) row.findViewById(R.id.MusicPlayer_nextButton);
		prevButton = (Button) row.findViewById(R.id.MusicPlayer_prevButton);
		shuffleButton = (ToggleButton) row.findViewById(R.id.MusicPlayer_shuffleButton);
		repeatButton = (ToggleButton) row.findViewById(R.id.MusicPlayer_repeatButton);
		currentPositionText = (TextView) row.findViewById(R.id.MusicPlayer_currentPositionText);
		durationText = (TextView) row.findViewById(R.id.MusicPlayer_durationText);
		
		// Set right after the lookups so the artwork shows the generic music image until something
		// else is shown, for example when the screen first opens before a song loads.
		artworkView.setDefaultImageId(R.drawable.music_artwork_generic);
	}

	public TextView getSongText() {
		return songText;
	}

	public TextView getAlbumText() {
		return albumText;
	}

	public TextView getArtistText() {
		return artistText;
	}

	public FlexImageView<ZumoSong> getArtworkView() {
		return artworkView;
	}

	public TextView getCurrentPositionText() {
		return currentPositionText;
	}

	public TextView getDurationText() {
		return durationText;
	}

	public ProgressBar getProgressIndicator() {
		return progressIndicator;
	}

	public SeekBar getSeekBar() {
		return seekBar;
	}

	public Button getPlayButton() {
		return playButton;
	}

	public Button getNextButton() {
		return nextButton;
	}

	public Button getPrevButton() {
		return prevButton;
	}

	public ToggleButton getShuffleButton() {
		return shuffleButton;
	}

	public ToggleButton getRepeatButton() {
		return repeatButton;
	}
}
