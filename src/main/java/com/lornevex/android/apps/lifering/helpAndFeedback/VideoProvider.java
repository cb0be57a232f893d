/*
 * Serves files from the app's assets through content URIs as asset file descriptors, for callers
 * such as a video view given a content path. The other provider operations return 0 or null.
 */
package com.lornevex.android.apps.lifering.helpAndFeedback;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class VideoProvider extends ContentProvider{    

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{		
		return null;
	}

	@Override
	public boolean onCreate()
	{
		return false;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        return null;
    }

    @Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal)
	{		
		// Falls back to ContentProvider's default, which calls the five-argument query above and
		// so also returns null.
		return super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
	        
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
    {    
    	Log.d("Content Provider", "Content Provider");
    	AssetManager assets = getContext().getAssets();
        // path is only checked for null; when segments exist, the asset name is built from all of
        // them instead.
        String path = uri.getLastPathSegment();
        List<String> paths = uri.getPathSegments();
        
        if( path == null) {
            throw new FileNotFoundException();
        }
        
        AssetFileDescriptor ret = null;
        
		try
		{
			// Segments are joined with slashes and the leading slash dropped, so a URI path
			// /videos/intro.mp4 gives segments videos and intro.mp4 and opens asset
			// videos/intro.mp4.
			if(paths != null && paths.size()>0){
				// Join all path segments into the asset path
				StringBuilder buf = new StringBuilder();
				for(String p:paths){
					buf.append("/" + p);
				}
				
				if(buf.toString().length()>0)
            		ret = assets.openFd(buf.toString().substring(1));
			}else
				ret = assets.openFd(path);
		}
		catch (IOException e)
		{
			// A missing asset, or one openFd cannot map, is logged and the method returns null
			// instead of throwing.
			e.printStackTrace();
		}        
		
		return ret;
    }
}
