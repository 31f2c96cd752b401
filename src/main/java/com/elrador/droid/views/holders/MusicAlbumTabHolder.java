/*
 * Holds the artwork, song count and album name of one album tab in a view pager. It shows a
 * highlight only while that tab is centred, as reported through the ViewPagerTabListener
 * callbacks.
 */
package com.elrador.droid.views.holders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.droid.R;
import com.elrador.droid.interfaces.ViewPagerTabListener;
import com.elrador.droid.views.thumbnails.FlexImageView;

public class MusicAlbumTabHolder<T extends ZumoIdentifiable> extends ViewHolder implements
		ViewPagerTabListener {

	private FlexImageView<T> image;
	private TextView songCount;
	private TextView albumName;
	private View highlight;

	public MusicAlbumTabHolder(Context context) {
		this(context, R.layout.tab_item_music_album);
	}

	protected MusicAlbumTabHolder(Context context, int resourceID) {
		super(context, resourceID);
		image = (FlexImageView<T>) getView().findViewById(R.id.image);
		songCount = (TextView) getView().findViewById(R.id.text_song_count);
		albumName = (TextView) getView().findViewById(R.id.text_album_name);
		highlight = getView().findViewById(R.id.music_tab_highlight);
	}

	public FlexImageView<T> getImage() {
		return image;
	}

	public TextView getSongCountText() {
		return songCount;
	}

	public TextView getAlbumName() {
		return albumName;
	}
	
	public void showHighlight() {
		highlight.setVisibility(View.VISIBLE);
	}
	
	/**
	 * INVISIBLE keeps the highlight's space reserved, so centring or uncentring a tab does not
	 * change its size.
	 */
	public void hideHighlight() {
		highlight.setVisibility(View.INVISIBLE);
	}

	/**
	 * The pager callbacks map straight to the highlight toggles, so the highlight follows
	 * whichever tab the pager reports as centred.
	 */
	@Override
	public void onTabCentered() {
		showHighlight();
	}

	@Override
	public void onTabUncentered() {
		hideHighlight();
	}
}
