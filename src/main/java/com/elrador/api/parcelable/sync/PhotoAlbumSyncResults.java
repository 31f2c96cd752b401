/*
 * Holds the outcome of a photo album sync with one server: a status, a last-synced value and the
 * albums listed. Unlike the media results it extends CollectionsSyncResults and exposes albums
 * through getCollections. Each map under "albums" becomes a ZumoPhotoAlbum bound to the same
 * server, and CREATOR rebuilds the object from a Parcel in the field order writeToParcel uses.
 */
package com.elrador.api.parcelable.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.utils.APIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The results of issuing a photo album sync command to a particular server.
 * Immutable value object containing information retrieved as a result of
 * performing sync with a particular serverId, including the fetched media
 * objects.
 */
public class PhotoAlbumSyncResults extends CollectionsSyncResults<ZumoPhotoAlbum>
{
	private String serverId;
	private long status;
	private long lastSynced;
	private List<ZumoPhotoAlbum> albums;

	public static final Parcelable.Creator< PhotoAlbumSyncResults > CREATOR = new
			Parcelable.Creator< PhotoAlbumSyncResults >()
	{
		public PhotoAlbumSyncResults createFromParcel( final Parcel parcel )
		{
			final String serverId = parcel.readString( );
			final long status = parcel.readLong( );
			final long lastSynced = parcel.readLong( );
			final ArrayList< ZumoPhotoAlbum > albums = new ArrayList< ZumoPhotoAlbum >( );
			parcel.readTypedList( albums, ZumoPhotoAlbum.CREATOR );
			return new PhotoAlbumSyncResults( serverId, status, lastSynced, albums );
		}

		public PhotoAlbumSyncResults[] newArray( final int size )
		{
			return new PhotoAlbumSyncResults[ size ];
		}
	};

	/**
	 * Returns 0 because no file descriptors are written into the Parcel.
	 */
	public int describeContents( )
	{
		return 0;
	}

	public void writeToParcel( final Parcel parcel, final int flags )
	{
		parcel.writeString( serverId );
		parcel.writeLong( status );
		parcel.writeLong( lastSynced );
		parcel.writeTypedList( albums );
	}

	public PhotoAlbumSyncResults( Map< String, Object > infoMap, LocalServerInfo server ) {
		// A null server is allowed and leaves serverId null; it is still handed to each
		// ZumoPhotoAlbum.
		serverId = ( ( server == null )? null : server.getServerId( ) );

		// 200 and 1 are passed to APIHelper as defaults for status and last_synced.
		status = APIHelper.getLongValue( infoMap, "status", 200L );
		lastSynced = APIHelper.getLongValue( infoMap, "last_synced", 1L );

		// A missing "albums" key gives an immutable empty list; a value that is not a list fails
		// with ClassCastException on this cast.
		final List< Map< String, Object > > albumInfos =
				( List< Map< String, Object > > )infoMap.get( "albums" );
		if ( albumInfos == null )
		{
			albums = Collections.emptyList( );
		}
		else
		{
			albums = new ArrayList< ZumoPhotoAlbum > (albumInfos.size( ) );
			for ( Map< String, Object > albumInfo : albumInfos )
			{
				albums.add( new ZumoPhotoAlbum( albumInfo, server ) );
			}
		}
	}

	/**
	 * Stores the given list as is, so getCollections returns the caller's list itself.
	 */
	public PhotoAlbumSyncResults( String serverId, long status, long lastSynced,
			List<ZumoPhotoAlbum> albums ) {
		this.serverId = serverId;
		this.status = status;
		this.lastSynced = lastSynced;
		this.albums = albums;
	}

	@Override
	public long getStatus() { return status; }

	@Override
	public long getLastSynced() { return lastSynced; }

	@Override
	public final List<ZumoPhotoAlbum> getCollections() { return albums; }
}
