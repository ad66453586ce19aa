/*
 * Holds a service URL, a REST URL and a namespace, each falling back to its built-in default when
 * given null. load builds an instance from SharedPreferences keys, and save writes the three
 * values to an editor and clears the dirty flag. setServerInfo marks the instance dirty when any
 * value differs. Both static methods reject a null store or editor with a logged
 * IllegalStateException.
 */
package com.prividex.android.settings;

import android.content.SharedPreferences;

import com.prividex.common.log.Logger;

public class ServerInfo extends FlipSetting
{
	public static final String DEFAULT_URL							= "http://meta.assets-host.example/ViewPortService.asmx";
	public static final String DEFAULT_REST_URL = "http://meta.assets-host.example/api/assetsharing/rest";
	public static final String DEFAULT_NAMESPACE					= "http://tempuri.org/";

	private static final String KEY_URL								= "flip.settings.server.url";
	private static final String KEY_REST_URL						= "flip.settings.server.resturl";
	private static final String KEY_NAMESPACE						= "flip.settings.server.namespace";


	private String serverURL;
	private String serverRestURL;
	private String serverNamespace;


	public ServerInfo()
	{
		serverURL = DEFAULT_URL;
		serverRestURL = DEFAULT_REST_URL;
		serverNamespace = DEFAULT_NAMESPACE;
	}

	/**
	 * Package-private and used by load; each null argument is replaced by its default.
	 */
	ServerInfo(String url, String restUrl, String nmspace)
	{
		serverURL = url;
		if (serverURL == null)
		{
			serverURL = DEFAULT_URL;
		}

		serverRestURL = restUrl;
		if (serverRestURL == null)
		{
			serverRestURL = DEFAULT_REST_URL;
		}

		serverNamespace	= nmspace;
		if (serverNamespace	== null)
		{
			serverNamespace	= DEFAULT_NAMESPACE;
		}

	}

	public String getServerURL()
	{
		return serverURL;
	}

	public String getServerRestURL()
	{
		return serverRestURL;
	}

	public String getServerNamespace()
	{
		return serverNamespace;
	}

	/**
	 * Dirty is computed against the old values before the null fallback. Example: with the URL
	 * already at DEFAULT_URL, passing null still gives dirty = true, because equals(null) is
	 * false, and the URL stays DEFAULT_URL.
	 */
	public void setServerInfo(String valueURL, String valueRestURL, String valueNamespace)
	{
		boolean dirty = !serverURL.equals(valueURL) || !serverRestURL.equals(valueRestURL) || !serverNamespace.equals(valueNamespace);

		serverURL = valueURL;
		if (serverURL == null)
		{
			serverURL = DEFAULT_URL;
		}

		serverRestURL = valueRestURL;
		if (serverRestURL == null)
		{
			serverRestURL = DEFAULT_REST_URL;
		}

		serverNamespace	= valueNamespace;

		if (serverNamespace	== null)
		{
			serverNamespace	= DEFAULT_NAMESPACE;
		}

		super.setDirty(dirty);
	}


	/**
	 * A missing key yields its default, and a stored value is used as is.
	 */
	public static ServerInfo load(SharedPreferences prefs) throws RuntimeException
	{
		String url;
		String restUrl;
		String nmspace;

		if (prefs == null)
		{
			String message = "Preferences have not been set.";
			Logger.e(message);
			throw new IllegalStateException(message);
		}

		url	= prefs.getString(KEY_URL, DEFAULT_URL);
		restUrl	= prefs.getString(KEY_REST_URL, DEFAULT_REST_URL);
		nmspace	= prefs.getString(KEY_NAMESPACE, DEFAULT_NAMESPACE);

		ServerInfo server = new ServerInfo(url, restUrl, nmspace);

		return server;
	}

	/**
	 * Writes the fields directly and clears the dirty flag before the caller commits; serverInfo
	 * must not be null.
	 */
	public static void save(SharedPreferences.Editor editor, ServerInfo serverInfo) throws RuntimeException
	{
		if (editor == null)
		{
			String message = "Preference editor has not been set.";
			Logger.e(message);
			throw new IllegalStateException(message);
		}

		editor.putString(KEY_URL, serverInfo.serverURL);
		editor.putString(KEY_REST_URL, serverInfo.serverRestURL);
		editor.putString(KEY_NAMESPACE, serverInfo.serverNamespace);

		serverInfo.setDirty(false);
	}
}
