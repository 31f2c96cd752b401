/*
 * Holds the outcome of a photo sync with one server: a status, a last-synced value and the photos
 * fetched. Each map under "photos" is turned into a ZumoPhoto bound to the same server, while
 * CREATOR rebuilds an instance from a Parcel. Both Parcel methods walk server id, status,
 * last-synced and the photo list in one fixed order.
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
 * The results of issuing a photo sync command to a particular server.
 * Immutable value object containing information retrieved as a result of
 * performing sync with a particular serverId, including the fetched media
 * objects.
 */
public class PhotoSyncResults extends MediaSyncResults<ZumoPhoto>
{
	private String serverId;
	private long status;
	private long lastSynced;
	private List<ZumoPhoto> photoList;

	public static final Parcelable.Creator< PhotoSyncResults > CREATOR = new
			Parcelable.Creator< PhotoSyncResults >()
	{
		public PhotoSyncResults createFromParcel( final Parcel parcel )
		{
			final String serverId = parcel.readString( );
			final long status = parcel.readLong( );
			final long lastSynced = parcel.readLong( );
			// Starts empty and readTypedList fills it, so a Parcel written from an empty list
			// comes back as an empty, modifiable ArrayList.
			final ArrayList< ZumoPhoto > photoList = new ArrayList< ZumoPhoto >( );
			parcel.readTypedList( photoList, ZumoPhoto.CREATOR );
			return new PhotoSyncResults( serverId, status, lastSynced, photoList );
		}

		public PhotoSyncResults[] newArray( final int size )
		{
			return new PhotoSyncResults[ size ];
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
		parcel.writeTypedList( photoList );
	}

	public PhotoSyncResults( Map< String, Object > infoMap, LocalServerInfo server ) {
		serverId = ( ( server == null )? null : server.getServerId( ) );

		// 200 and 1 are passed to APIHelper as defaults for status and last_synced.
		status = APIHelper.getLongValue( infoMap, "status", 200L );
		lastSynced = APIHelper.getLongValue( infoMap, "last_synced", 1L );

		final List< Map< String, Object > > photoInfos =
				( List< Map< String, Object > > )infoMap.get( "photos" );
		// With no "photos" key the list is immutable, unlike the ArrayList built when photos are
		// present.
		if ( photoInfos == null )
		{
			photoList = Collections.emptyList( );
		}
		else
		{
			// Sized up front to the number of photo maps, with one ZumoPhoto per map in response
			// order.
			photoList = new ArrayList< ZumoPhoto > ( photoInfos.size( ) );
			for ( Map< String, Object > photoInfo : photoInfos )
			{
				photoList.add( new ZumoPhoto( photoInfo, server ) );
			}
		}
	}

	public PhotoSyncResults( String serverId, long status, long lastSynced,
			List<ZumoPhoto> photoList ) {
		this.serverId = serverId;
		this.status = status;
		this.lastSynced = lastSynced;
		this.photoList = photoList;
	}

	@Override
	public long getStatus() { return status; }

	@Override
	public long getLastSynced() { return lastSynced; }

	/**
	 * Declared final so subclasses cannot override it; the stored list is returned directly.
	 */
	@Override
	public final List<ZumoPhoto> getMedia() { return photoList; }
}
