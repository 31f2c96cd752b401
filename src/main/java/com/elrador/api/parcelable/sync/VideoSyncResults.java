/*
 * Holds the outcome of a video sync with one server: a status, a last-synced value and the videos
 * fetched. It is filled either from a response map, where each entry under "videos" becomes a
 * ZumoVideo bound to the same server, or from a Parcel via CREATOR. The Parcel write and read keep
 * one order: server id, status, last-synced, then the video list.
 */
package com.elrador.api.parcelable.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.utils.APIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The results of issuing a video sync command to a particular server.
 * Immutable value object containing information retrieved as a result of
 * performing sync with a particular serverId, including the fetched media
 * objects.
 */
public class VideoSyncResults extends MediaSyncResults<ZumoVideo>
{
	private String serverId;
	private long status;
	private long lastSynced;
	private List<ZumoVideo> videoList;

	/**
	 * Pairs with writeToParcel; reading a field out of order would shift every later value.
	 */
	public static final Parcelable.Creator< VideoSyncResults > CREATOR = new
			Parcelable.Creator< VideoSyncResults >()
	{
		public VideoSyncResults createFromParcel( final Parcel parcel )
		{
			final String serverId = parcel.readString( );
			final long status = parcel.readLong( );
			final long lastSynced = parcel.readLong( );
			final ArrayList< ZumoVideo > videoList = new ArrayList< ZumoVideo >( );
			parcel.readTypedList( videoList, ZumoVideo.CREATOR );
			return new VideoSyncResults( serverId, status, lastSynced, videoList );
		}

		public VideoSyncResults[] newArray( final int size )
		{
			return new VideoSyncResults[ size ];
		}
	};

	public int describeContents( )
	{
		return 0;
	}

	/**
	 * writeTypedList records the size, then each ZumoVideo through its own writeToParcel.
	 */
	public void writeToParcel( final Parcel parcel, final int flags )
	{
		parcel.writeString( serverId );
		parcel.writeLong( status );
		parcel.writeLong( lastSynced );
		parcel.writeTypedList( videoList );
	}

	public VideoSyncResults( Map< String, Object > infoMap, LocalServerInfo server ) {
		serverId = ( ( server == null )? null : server.getServerId( ) );

		// 200 and 1 are passed to APIHelper as defaults for status and last_synced.
		status = APIHelper.getLongValue( infoMap, "status", 200L );
		lastSynced = APIHelper.getLongValue( infoMap, "last_synced", 1L );

		final List< Map< String, Object > > videoInfos =
				( List< Map< String, Object > > )infoMap.get( "videos" );
		// A missing "videos" key gives an immutable empty list; a non-list value fails with
		// ClassCastException on the cast above.
		if ( videoInfos == null )
		{
			videoList = Collections.emptyList( );
		}
		else
		{
			videoList = new ArrayList< ZumoVideo > ( videoInfos.size( ) );
			for ( Map< String, Object > videoInfo : videoInfos )
			{
				videoList.add( new ZumoVideo( videoInfo, server ) );
			}
		}
	}

	/**
	 * Stores the list as given, so getMedia returns the same list the caller passed in.
	 */
	public VideoSyncResults( String serverId, long status, long lastSynced,
			List<ZumoVideo> videoList ) {
		this.serverId = serverId;
		this.status = status;
		this.lastSynced = lastSynced;
		this.videoList = videoList;
	}

	@Override
	public long getStatus() { return status; }

	@Override
	public long getLastSynced() { return lastSynced; }

	@Override
	public final List<ZumoVideo> getMedia() { return videoList; }
}
