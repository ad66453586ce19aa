/*
 * Places the file-backed viewport cache in a viewport_cache directory under the app's internal
 * files directory, passing the platform's path separator.
 */
package com.prividex.android.utils;

import android.content.Context;

import com.prividex.common.utils.FileProviderViewPortCache;

import java.io.File;
import java.io.IOException;

public class ViewPortCache 
	extends FileProviderViewPortCache
{
	private static final String CACHE_PATH = "/viewport_cache/";
	
	public ViewPortCache(Context context) throws IOException {
		super(new FileAccessProvider(), 
			  context.getFilesDir() + CACHE_PATH, 
			  Character.toString(File.separatorChar));
	}	
}
