/*
 * Holds the views of one album song-list row, found once in the list_item_album_song_list layout.
 * Callers fill the artist text, song count, artwork and view-artist button without repeated
 * lookups, and can show or hide the info header.
 */
package com.elrador.droid.views.holders;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.R;
import com.elrador.droid.views.thumbnails.FlexImageView;

public class AlbumSongListViewHolder extends ViewHolder {
	
	private View mInfoHeader;
	private FlexImageView<ZumoSong> mAlbumImage;
	private TextView mArtistName;
	private TextView mSongCount;
	private Button mViewArtistButton;
	
	/**
	 * Lookups search the root the base class returns from getView(). If the layout lacks one of
	 * these ids, that field stays null and its getter returns null.
	 */
	public AlbumSongListViewHolder(Context context) {
		super(context, R.layout.list_item_album_song_list);
		
		View row = getView();
		mInfoHeader = row.findViewById(R.id.album_info_header);
		mArtistName = (TextView) row.findViewById(R.id.text_artist);
		mSongCount = (TextView) row.findViewById(R.id.text_count);
		mAlbumImage = (FlexImageView<ZumoSong>) row.findViewById(R.id.album_image);
		mViewArtistButton = (Button) row.findViewById(R.id.view_artist_button);
	}
	
	public TextView getArtistText() {
		return mArtistName;
	}
	
	public TextView getCountText() {
		return mSongCount;
	}
	
	public FlexImageView<ZumoSong> getImage() {
		return mAlbumImage;
	}
	
	public Button getViewArtistButton() {
		return mViewArtistButton;
	}
	
	public void showInfoHeader() {
		mInfoHeader.setVisibility(View.VISIBLE);
	}
	
	public void hideInfoHeader() {
		mInfoHeader.setVisibility(View.GONE);
	}
}
