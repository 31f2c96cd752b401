/*
 * Holds the outcome of a playlist sync with one server: a status, a last-synced value and the
 * playlists returned, exposed through getCollections. The map constructor turns each map under
 * "playlists" into a ZumoPlaylist bound to the same server, while CREATOR instead rebuilds from a
 * Parcel. writeToParcel and createFromParcel share one field order, so a new field must go into
 * both at the same position.
 */
package com.elrador.api.parcelable.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.utils.APIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The results of issuing a playlist sync command to a particular server.
 * Immutable value object containing information retrieved as a result of
 * performing sync with a particular serverId, including the fetched media
 * objects.
 */
public class PlaylistSyncResults extends CollectionsSyncResults<ZumoPlaylist>
{
	private String serverId;
	private long status;
	private long lastSynced;
	private List<ZumoPlaylist> playlists;

	public static final Parcelable.Creator< PlaylistSyncResults > CREATOR = new
			Parcelable.Creator< PlaylistSyncResults >()
	{
		// Reads server id, status, last-synced, then the typed playlist list, matching
		// writeToParcel.
		public PlaylistSyncResults createFromParcel( final Parcel parcel )
		{
			final String serverId = parcel.readString( );
			final long status = parcel.readLong( );
			final long lastSynced = parcel.readLong( );
			final ArrayList< ZumoPlaylist > playlists = new ArrayList< ZumoPlaylist >( );
			parcel.readTypedList( playlists, ZumoPlaylist.CREATOR );
			return new PlaylistSyncResults( serverId, status, lastSynced, playlists );
		}

		public PlaylistSyncResults[] newArray( final int size )
		{
			return new PlaylistSyncResults[ size ];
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
		parcel.writeTypedList( playlists );
	}

	public PlaylistSyncResults( Map< String, Object > infoMap, LocalServerInfo server ) {
		// A null server is allowed: serverId stays null and null is passed to each ZumoPlaylist.
		serverId = ( ( server == null )? null : server.getServerId( ) );

		status = APIHelper.getLongValue( infoMap, "status", 200L );
		lastSynced = APIHelper.getLongValue( infoMap, "last_synced", 1L );

		// An absent key yields an immutable empty list; a non-list value throws ClassCastException
		// here.
		final List< Map< String, Object > > playlistInfos =
				( List< Map< String, Object > > )infoMap.get( "playlists" );
		if ( playlistInfos == null )
		{
			playlists = Collections.emptyList( );
		}
		else
		{
			// One ZumoPlaylist per map, kept in the response's order.
			playlists = new ArrayList< ZumoPlaylist > ( playlistInfos.size( ) );
			for ( Map< String, Object > playlistInfo : playlistInfos )
			{
				playlists.add( new ZumoPlaylist( playlistInfo, server ) );
			}
		}
	}

	/**
	 * Used by CREATOR; the list is kept as given, not copied.
	 */
	public PlaylistSyncResults( String serverId, long status, long lastSynced,
			List<ZumoPlaylist> playlists ) {
		this.serverId = serverId;
		this.status = status;
		this.lastSynced = lastSynced;
		this.playlists = playlists;
	}

	@Override
	public long getStatus() { return status; }

	@Override
	public long getLastSynced() { return lastSynced; }

	@Override
	public final List<ZumoPlaylist> getCollections() { return playlists; }
}
