/*
 * Holds the outcome of syncing the contents of one photo album from a server: a status, a next id,
 * a guid and the photos returned. The map constructor reads photos from the "metadata" list,
 * unwrapping each entry's "data" map before building a ZumoPhoto bound to the same server, while
 * CREATOR rebuilds the object from a Parcel instead. Parcel reads and writes run through six
 * fields in the same order, so both sides change together.
 */
package com.elrador.api.parcelable.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.utils.APIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The results of issuing a photo album contents sync command to a particular server.
 * Immutable value object containing information retrieved as a result of
 * performing sync with a particular serverId, including the fetched media
 * objects.
 */
public class PhotoAlbumContentsSyncResults extends MediaSyncResults<ZumoPhoto>
{
	private String serverId;
	private long status;
	/**
	 * Only the six-argument constructor assigns this; from the map constructor it keeps the
	 * default 0, yet it is still written to the Parcel.
	 */
	private long albumId;
	private long nextId;
	private String guid;
	private List<ZumoPhoto> photoList;

	public static final Parcelable.Creator< PhotoAlbumContentsSyncResults > CREATOR = new
			Parcelable.Creator< PhotoAlbumContentsSyncResults >()
	{
		// Order must match writeToParcel: server id, status, album id, next id, guid, then photos.
		public PhotoAlbumContentsSyncResults createFromParcel( final Parcel parcel )
		{
			final String serverId = parcel.readString( );
			final long status = parcel.readLong( );
			final long albumId = parcel.readLong( );
			final long nextId = parcel.readLong( );
			final String guid = parcel.readString( );
			final ArrayList< ZumoPhoto > photoList = new ArrayList< ZumoPhoto >( );
			parcel.readTypedList( photoList, ZumoPhoto.CREATOR );
			return new PhotoAlbumContentsSyncResults( serverId, status, albumId, nextId, guid, photoList );
		}

		public PhotoAlbumContentsSyncResults[] newArray( final int size )
		{
			return new PhotoAlbumContentsSyncResults[ size ];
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
		parcel.writeLong( albumId );
		parcel.writeLong( nextId );
		parcel.writeString( guid );
		parcel.writeTypedList( photoList );
	}

	public PhotoAlbumContentsSyncResults( Map< String, Object > infoMap, LocalServerInfo server ) {
		serverId = ( ( server == null )? null : server.getServerId( ) );

		status = APIHelper.getLongValue( infoMap, "status", 200L );
		// 0 and null are passed to APIHelper as defaults for next_id and guid.
		nextId = APIHelper.getLongValue( infoMap, "next_id", 0L );
		guid = APIHelper.getValue( infoMap, "guid", null );

		final List< Map< String, Object > > metadataList =
				( List< Map< String, Object > > )infoMap.get( "metadata" );
		if ( metadataList == null )
		{
			photoList = Collections.emptyList( );
		}
		else
		{
			photoList = new ArrayList< ZumoPhoto > ( metadataList.size( ) );
			for ( Map< String, Object > metadataEntry : metadataList )
			{
				// Each metadata entry wraps the photo fields under "data"; a non-map value there
				// throws ClassCastException, and a missing "data" passes null on to ZumoPhoto.
				final Map< String, Object > photoInfo =
						( Map< String, Object > )metadataEntry.get( "data" );
				photoList.add( new ZumoPhoto( photoInfo, server ) );
			}
		}
	}

	public PhotoAlbumContentsSyncResults( String serverId, long status, long albumId,
			long nextId, String guid, List<ZumoPhoto> photoList ) {
		this.serverId = serverId;
		this.status = status;
		this.albumId = albumId;
		this.nextId = nextId;
		this.guid = guid;
		this.photoList = photoList;
	}

	@Override
	public long getStatus() { return status; }

	public long getNextId() { return nextId; }

	public String getGuid() { return guid; }

	@Override
	public final List<ZumoPhoto> getMedia() { return photoList; }

	/**
	 * No last-synced value is kept for album contents, so this always returns 0.
	 */
	@Override
	public long getLastSynced() { return 0; }

}
