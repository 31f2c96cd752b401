package com.motorola.httpserver.webserver;

import android.content.res.Resources;

import com.motorola.httpserver.utility.Cache;

import java.util.Hashtable;
import java.util.Map;

/**
 * Class for getting the actual path from a virtual path.<br>
 * It has a list of pairs virtual-absolute paths and also the www root path<br>
 * When a request has a file to serve, this help to get the corresponding absolute path of the file, even if it is not in the www root folder.<br>
 * <b>Ex.</b> if for the virtual directory &quotvir/&quot is [root\www\test], for the resource &quot/vir/test.html&quot will be returned &quot[root]/www/test/test.html&quot
 */
public class VirtualPaths
{
	// Singleton instance...
	private static VirtualPaths sInstance = new VirtualPaths();
	
	private Hashtable <String, String> mVirtualPathsTbl = new Hashtable <String, String>();
	
	private Cache<StringBuilder> mBuilderCache = null;
	
	private String mRootPath = null;

	private VirtualPaths()
	{ 
		mBuilderCache = new Cache<StringBuilder>();
		
		for( int j = 0; j < 5; j++)
		{
			mBuilderCache.addCacheEntry( new StringBuilder(256) );
		}
	}
	
	/**********************************************************************
	 * Returns an instance of VirtualPaths.
	 * Singleton Pattern...
	 * @return	The VirtualPaths object.
	 ***********************************************************************/	
	public static VirtualPaths getInstance()  { return sInstance; }
	
	/**********************************************************************
	 * Stores the document root; no virtual path pairs are loaded.
	 * @param rootPath Document root path.
	 * @param res Resources instance.
	 ***********************************************************************/
	public void init(String rootPath, Resources res)
	{
		mRootPath = rootPath;
	}

	/**********************************************************************
	 * Gets the corresponding absolute path for the a virtual url <br>
	 * It is possible tha there is not-virtual/absolute path for that virtual path.<br>
	 * In that case, the document root path will be used as base path.
	 * If there is no path at all this function will return null.<br>
	 * @param virPath	Virtual path for seeking the absolute path.
	 * @return The absolute path where the file described by the virtual path would be. <br> 
	 * Null in case there is not a pair vir-^abs path loaded and the pathRoot was set to null when creating this instance.
	 ***********************************************************************/	
	public String getAbsPathFromVirPath(String virPath)
	{
		StringBuilder buf = mBuilderCache.getEntry();
		
		String value = null;
		String key = null;
		boolean found = false;
		String ret = null;
		
		try
		{
			for( Map.Entry<String, String> entry : mVirtualPathsTbl.entrySet() )
			{
				if( virPath.equals( entry.getKey() ) || 
						virPath.equals( (String)entry.getKey()+"/" ) ||
						virPath.startsWith( (String)entry.getKey()+"/" )	)
				{
					found = true;
					key = entry.getKey();
					value = entry.getValue();
				}
			}
	
			if( found == true)
			{
				buf.append(value);
	
				String path = virPath.substring( key.length() );
				
				if( value.endsWith("/") && path.startsWith("/") )	buf.append( path.substring(1) );
				else if( !value.endsWith("/") && !path.startsWith("/") )	buf.append("/").append( path );
				else buf.append( path );
				
				ret = buf.toString();
			}
			else if( mRootPath != null )
			{
				buf.append(mRootPath);
				
				if(	mRootPath.endsWith("/") && virPath.startsWith("/") ) buf.append( virPath.substring(1) );
				else if( !mRootPath.endsWith("/") && !virPath.startsWith("/") ) buf.append("/").append(virPath);
				else buf.append(virPath);
				
				ret = buf.toString();
			}
		}
		finally
		{
			buf.setLength(0);
			buf.ensureCapacity(256);
			mBuilderCache.releaseEntry(buf);
		}
		
		return ret;
		
	}
}
