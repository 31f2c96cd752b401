/*
 * Holds the outcome of a music sync with one server: a status, a last-synced value and the songs
 * returned. It is built either from a decoded response map, where each entry under "songs" becomes
 * a ZumoSong tied to the same server, or from a Parcel through CREATOR. writeToParcel and
 * createFromParcel must keep the same field order, so adding a field means changing both.
 */
package com.elrador.api.parcelable.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.utils.APIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The results of issuing a music sync command to a particular server.
 * Immutable value object containing information retrieved as a result of
 * performing sync with a particular serverId, including the fetched media
 * objects.
 */
public class MusicSyncResults extends MediaSyncResults<ZumoSong>
{
	private String serverId;
	private long status;
	private long lastSynced;
	private List<ZumoSong> songList;

	/**
	 * Reads fields in exactly the order writeToParcel writes them: server id, status, last-synced,
	 * then the typed song list.
	 */
	public static final Parcelable.Creator< MusicSyncResults > CREATOR = new
			Parcelable.Creator< MusicSyncResults >()
	{
		public MusicSyncResults createFromParcel( final Parcel parcel )
		{
			final String serverId = parcel.readString( );
			final long status = parcel.readLong( );
			final long lastSynced = parcel.readLong( );
			final ArrayList< ZumoSong > songList = new ArrayList< ZumoSong >( );
			parcel.readTypedList( songList, ZumoSong.CREATOR );
			return new MusicSyncResults( serverId, status, lastSynced, songList );
		}

		public MusicSyncResults[] newArray( final int size )
		{
			return new MusicSyncResults[ size ];
		}
	};

	public int describeContents( )
	{
		return 0;
	}

	public void writeToParcel( final Parcel parcel, final int flags )
	{
		parcel.writeString( serverId );
		parcel.writeLong( status );
		parcel.writeLong( lastSynced );
		parcel.writeTypedList( songList );
	}

	public MusicSyncResults( Map< String, Object > infoMap, LocalServerInfo server ) {
		serverId = ( ( server == null )? null : server.getServerId( ) );

		// 200 and 1 are passed to APIHelper as defaults for the status and last_synced keys.
		status = APIHelper.getLongValue( infoMap, "status", 200L );
		lastSynced = APIHelper.getLongValue( infoMap, "last_synced", 1L );

		// Unchecked cast: a "songs" value that is not a list throws ClassCastException here, while
		// a missing key leaves an immutable empty list instead.
		final List< Map< String, Object > > musicInfos =
				( List< Map< String, Object > > )infoMap.get( "songs" );
		if ( musicInfos == null )
		{
			songList = Collections.emptyList( );
		}
		else
		{
			songList = new ArrayList< ZumoSong > ( musicInfos.size( ) );
			for ( Map< String, Object > musicInfo : musicInfos )
			{
				songList.add( new ZumoSong( musicInfo, server ) );
			}
		}
	}

	/**
	 * Used by CREATOR; the list is stored as given, so the caller's list becomes the one getMedia
	 * returns.
	 */
	public MusicSyncResults( String serverId, long status, long lastSynced, List<ZumoSong> songList ) {
		this.serverId = serverId;
		this.status = status;
		this.lastSynced = lastSynced;
		this.songList = songList;
	}

	@Override
	public long getStatus() { return status; }

	@Override
	public long getLastSynced() { return lastSynced; }

	@Override
	public final List<ZumoSong> getMedia() { return songList; }

}
