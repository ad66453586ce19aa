/*
 * Collects static helpers used across the app. They choose the account to act for from
 * FlipSettings, compute MD5 hex digests, check the network and show the matching no-network
 * dialogs, and look up platform and app versions. They also convert dates and time-zone offsets in
 * the server timestamp format, handle URI schemes, log heap use, build media signatures and resend
 * a logon email. The helpers keep no mutable state of their own. getPrimaryAccount may change and
 * save settings by flagging an account as primary, and getSignature and MultiShare.getToken rely
 * on it.
 */
package com.prividex.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.ui.FlipAlertDialog;
import com.prividex.android.ui.R;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.DeviceUtils;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

//-----------------------------------------------------------------------------
public class MiscUtils 
{
	/**
	 * Suffix stripped by removedCachedExtension, which compares it without regard to case.
	 */
	private static final String CACHED_EXT 			= ".cached";


	/**
	 * These values match Android API levels, so they compare directly with getAndroidVersion; a
	 * 2.2 device returns 8, which equals VERSION_OS_2_2.
	 */
	public static int VERSION_OS_1_0			= 1;
	public static int VERSION_OS_1_1			= 2;
	public static int VERSION_OS_1_5			= 3;
	public static int VERSION_OS_1_6			= 4;
	public static int VERSION_OS_2_0 			= 5;
	public static int VERSION_OS_2_0_1 			= 6;
	public static int VERSION_OS_2_1 			= 7;
	public static int VERSION_OS_2_2 			= 8;
	public static int VERSION_OS_2_3 			= 9;


	//-----------------------------------------------------------------------------
	
	protected static final String FLIP_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * Bytes in a mebibyte, 1048576, held as a double so that divisions give fractional sizes.
	 */
	protected static final double oneMB = 1024*1024;

	//-----------------------------------------------------------------------------
	public static AccountInfo getFirstAuthorizedAccount()
	{
		FlipSettings flipSettings = FlipSettings.GetInstance();
		
		AccountInfo primaryAcct = null;
		
		// Walks the accounts in stored order and returns the first one that is logged in and whose
		// authorization token passes GUID validation. Returns null when none qualifies or when
		// there are no accounts.
		for( int i=0; i < flipSettings.getAccountCount(); ++i )
		{
			AccountInfo acct = flipSettings.getAccount(i);
			
			if ( acct.isLogged() )
			{
				// only accounts whose token is a valid GUID count as authorized
				try
				 	{ ValidationUtils.validateGuid( acct.getAuthorizationToken() ); }
				catch ( FlipException ex )
					{ continue; }
				
				primaryAcct = acct;
				break;
			}
		}
	
		return primaryAcct;
	}
	
	//-----------------------------------------------------------------------------
	public static AccountInfo getPrimaryAccount()
	{
		FlipSettings flipSettings = FlipSettings.GetInstance();
				
		// First choice is an account already flagged primary that is logged in or pending; a
		// flagged account in neither state is passed over.
		for( int i=0; i < flipSettings.getAccountCount(); ++i )
		{
			AccountInfo acct = flipSettings.getAccount(i);

			if ( !acct.isPrimaryAccount() )
				continue;
			
			if ( acct.isLogged() || acct.isPending() )
				return acct;
		}
		
		// Second choice is the first authorized account. It is then flagged primary and the
		// settings are saved, so later calls return it from the first loop.
		AccountInfo primaryAcct = getFirstAuthorizedAccount();

		if ( primaryAcct == null )
		{
			// this is a fall-back in case there is an account that is logged 
			// but that isn't authorized
			for( int i=0; i < flipSettings.getAccountCount(); ++i )
			{
				primaryAcct = flipSettings.getAccount(i);
				
				if ( primaryAcct.isLogged() )
				{
					primaryAcct.setPrimaryAccount(true);
					
					FlipSettings.GetInstance().saveSettings();
					
					return primaryAcct;
				}
			}
			
			return null;
		}
		else
		{
			primaryAcct.setPrimaryAccount(true);
			
			FlipSettings.GetInstance().saveSettings();
		}
		
		return primaryAcct;
	}

	//-----------------------------------------------------------------------------

	public static String md5( String s ) throws NoSuchAlgorithmException
	{
		// Hashes every byte of the string in the platform default charset, so for non-ASCII text
		// the digest depends on that encoding.
		return md5( s.getBytes(), s.getBytes().length );
	}
	

	//-----------------------------------------------------------------------------

	public static String md5( byte[] s, int length ) throws NoSuchAlgorithmException
	{
		// Only the first length bytes are hashed. The 16-byte digest comes back as 32 lowercase
		// hex characters.
		MessageDigest algorithm = java.security.MessageDigest.getInstance("MD5");
		algorithm.update( s, 0, length );
		
		byte[] digest = algorithm.digest();
		
		return hex2String(digest);
	}

	//-----------------------------------------------------------------------------

	public static String md5( InputStream file ) 
		throws NoSuchAlgorithmException,
		IOException
	{
		MessageDigest algorithm = java.security.MessageDigest.getInstance("MD5");
		
		// Reads in 16 KB chunks until read returns 0 or -1. The stream is left open for the caller
		// to close.
		byte in[] = new byte[4096*4];
		int n=0;
		
		while ( (n=file.read(in)) > 0 )
			algorithm.update( in, 0, n );
	
		byte[] digest = algorithm.digest();
		
		return hex2String(digest);
	}

	//-----------------------------------------------------------------------------
	
	private static String hex2char[] = {"0","1","2","3","4","5","6","7","8","9","a","b","c","d","e","f"};
	
	//-----------------------------------------------------------------------------

	public static String hex2String (byte hex[])
	{
		String signature="";
		
		for (int i=0;i<hex.length;i++)
		{
			// Each byte becomes two characters, high nibble first. Masking after the shift drops
			// sign extension: byte 0xAB (-85) shifts to -6, which masks to 10 and gives 'a', and
			// the low nibble 11 gives 'b', producing "ab". An empty array yields an empty string.
			byte lsbits = (byte)(hex[i]&0xf);
			byte msbits = (byte)((hex[i]>>4)&0xf);
	
			signature += hex2char[msbits];
			signature += hex2char[lsbits];
		}
			
		return signature;
	 }
	 
//-----------------------------------------------------------------------------

	public static String streamToString(java.io.InputStream is)
		throws IOException
	{
		// Decodes with the default charset and drops line terminators, so "a\nb" comes back as
		// "ab". The stream is not closed here.
		BufferedReader rd =
			new BufferedReader(new InputStreamReader(is));

		StringBuffer outputData = new StringBuffer();
		
		String line;
		
		while ( (line=rd.readLine()) != null ) 
			outputData.append( line );
			
		return outputData.toString();
	}

	//-----------------------------------------------------------------------------
    public static boolean onWifi( Context context )
    {
    	boolean result = false;
    
    	// Returns false when the connectivity service is missing, or when the Wi-Fi network info
    	// is absent, unavailable or not connected.
    	ConnectivityManager mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

    	if ( mgr != null )
    	{
    		NetworkInfo wifi = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    		
			if ( wifi != null && wifi.isAvailable() && wifi.isConnected() )
				result = true;
		}
    	
    	return result;
    }
    
	//-----------------------------------------------------------------------------
	/// 
	/// returns true if the media is a local file or a network is available
	///
	//
    public static boolean canPlayMedia( Context context, MediaInstance media )
    {
    	boolean playable = false;
    	
    	// A local file plays without any network. A null media or a remote one falls back to
    	// whether some network is active.
    	if ( media != null && media.localFile_ )
    		playable = true;
    	else
    		playable = hasActiveNetwork( context );
    	
    	return playable;
    }
    
	//-----------------------------------------------------------------------------
    public static boolean hasActiveNetwork( Context context )
    {
    	boolean result = false;
    	
    	ConnectivityManager mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// True only when an active network exists and reports itself both available and connected;
    	// unlike onWifi, any network type counts.
    	NetworkInfo netInfo = mgr.getActiveNetworkInfo();
    	
    	if ( netInfo != null && netInfo.isAvailable() && netInfo.isConnected() )
			result = true;

    	return result;
    }
    
	//-----------------------------------------------------------------------------
    public static void showNoNetworkDialog( Context context )
	{
		// A null listener makes showDialog install a do-nothing OK handler.
		showNoNetworkDialog( context, null );		
	}

	public static void showNoNetworkDialog( Context context, DialogInterface.OnClickListener listener )
	{
		showDialog( R.string.no_network_dialog_title, R.string.no_network_general_message, context, listener );
	}
 	
	/**
	 * These variants share the no-network title, differ only in the message string and take no
	 * listener.
	 */
	public static void showNoNetworkListDialog( Context context )
	{
		showDialog( R.string.no_network_dialog_title, R.string.no_network_list, context, null );
	}
	
	public static void showNoNetworkItemDialog( Context context )
	{
		showDialog( R.string.no_network_dialog_title, R.string.no_network_list_item, context, null );
	}
	
	public static void showNoNetworkFacebookDialog( Context context )
	{
		showDialog( R.string.no_network_dialog_title, R.string.no_network_facebook, context, null );
	}

	public static void showNoNetworkAddAcountDialog( Context context )
	{
		showDialog( R.string.no_network_dialog_title, R.string.no_network_add_account, context, null );
	}

	public static void showNoNetworkAccountSettingsDialog( Context context )
	{
		showDialog( R.string.no_network_dialog_title, R.string.no_network_account_settings, context, null );
	}

	public static void showNoNetworkRemoveAccountDialog( Context context )
	{
		showDialog( R.string.no_network_dialog_title, R.string.no_network_remove_account, context, null );
	}

	public static void showNoNetworkNotificationDialog( Context context )
	{
		showDialog( R.string.no_network_dialog_title, R.string.no_network_notification, context, null );
	}

	//-----------------------------------------------------------------------------
	private static void showDialog( 
			int title_id,
			int message_id,
			Context context, 
			DialogInterface.OnClickListener listener )
	{
		// The context must be an Activity because it is cast for FlipAlertDialog. The title and
		// message are resolved from resource ids.
		String title = context.getResources().getString(title_id);
		String message = context.getResources().getString(message_id);

		//-------------------------------------------------------------------------

		AlertDialog confirmDialog = new FlipAlertDialog((Activity)context);

		confirmDialog.setTitle(title);
		confirmDialog.setMessage(message);
		confirmDialog.setIcon( android.R.drawable.ic_dialog_alert );

		// When no handler is given the OK button gets a no-op one, so setButton always receives a
		// listener.
		if ( listener == null )
			listener = new DialogInterface.OnClickListener()
				{
				   public void onClick(DialogInterface dialog, int whichButton)
				   {
				   }
				};

		String ok = context.getResources().getString(R.string.no_network_ok_button);
   		confirmDialog.setButton(ok, listener);

		confirmDialog.show();
	}

	//-----------------------------------------------------------------------------
	public static int getAndroidVersion()
	{
	    // Parses the SDK level string of the running platform, such as "8" on Android 2.2, for
	    // comparison with the VERSION_OS constants.
	    int result = Integer.parseInt(Build.VERSION.SDK);

	    return result;
	}
	
	//-----------------------------------------------------------------------------
	
	public static String getFlipShareVersion( final Context context)
	{
	  String versionName = null;
	  
	  try
	  {
	      PackageManager packageManager = context.getPackageManager();
	      // Reads this app's own package info. If the lookup fails, the error is logged and null
	      // is returned.
	      PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

	      versionName = packageInfo.versionName;
	  	}
	  catch (PackageManager.NameNotFoundException e)
	  	{
	  		Logger.e("Could not extract application version", e);
	  	}

	  return  versionName;
	}	

	//-----------------------------------------------------------------------------
	
	public static Date toLocalTime( final Date date ) 
	{
	  GregorianCalendar cal = new GregorianCalendar();
	  
	  // Uses the zone and DST offset in effect now, not at the given date. In a zone at UTC+2 with
	  // no DST, 10:00 becomes 12:00. toGMT subtracts the same amount, so the two undo each other
	  // when called close together.
	  long gmtOffset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
	  Date shifted = new Date( date.getTime() + gmtOffset );
	  
	  return shifted;
	}

	//-----------------------------------------------------------------------------
	
	public static Date toGMT( final Date date ) 
	{
	  GregorianCalendar cal = new GregorianCalendar();
	  
	  long gmtOffset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
	  Date shifted = new Date( date.getTime() - gmtOffset );
	  
	  return shifted;
	}
		
 	//-----------------------------------------------------------------------------

 	public static Date getDate( String timeStampString ) throws FlipException
    {
		 try
		  {
		 	 // The pattern has no zone field, so the text is read in the device's default time
		 	 // zone. A fresh formatter per call means no SimpleDateFormat instance is shared, and
		 	 // a ParseException is rethrown wrapped in FlipException.
		 	 SimpleDateFormat dateFormat = new SimpleDateFormat( FLIP_DATE_FORMAT );
		 	 return dateFormat.parse( timeStampString );
		 	}
		 catch ( ParseException ex )
		 {
			 throw new FlipException( ex );
		 }
    }

	//-----------------------------------------------------------------------------
 	
 	public static String getTimeStampString( Date date )
    {
	 	// Writes the same seconds-precision pattern that getDate reads, in the default time zone,
	 	// so the two round-trip apart from milliseconds.
	 	SimpleDateFormat dateFormat = new SimpleDateFormat( FLIP_DATE_FORMAT );
		 return dateFormat.format(date);
    }
 	
 	//-----------------------------------------------------------------------------
 	public static String getCurrentTimeZoneOffset() 
 	{
 		// Builds "hh:mm", with a leading "-" for zones behind UTC. The minutes come first:
 		// UTC+5:30 is 19800000 ms, which is 330 minutes, and 330 % 60 = 30. Then the hours:
 		// 19800000 / 3600000 = 5, giving "05:30". For UTC-3:30 the parts are -30 and -3, giving
 		// "-03:30".
 		int offsetFromUtc = TimeZone.getDefault().getOffset( System.currentTimeMillis() ) / 1000 / 60 % 60;
 		String offsetFromUtcString = String.format( "%02d", Math.abs(offsetFromUtc) );
 		offsetFromUtc = TimeZone.getDefault().getOffset( System.currentTimeMillis() ) / 1000 / 3600;
 		String hourOffset =  String.format( "%02d", Math.abs(offsetFromUtc) );  
 		if ( offsetFromUtc >= 0 )
 			offsetFromUtcString = hourOffset  + ":" +offsetFromUtcString;
 		else
 			offsetFromUtcString = "-" + hourOffset  + ":" +offsetFromUtcString;
 		return offsetFromUtcString;
 	} 	
 	
	//-----------------------------------------------------------------------------
 	public static boolean hasScheme( final String uri )
 	{
 		Uri theUri = Uri.parse( uri );
 		
 		return theUri.getScheme() != null && theUri.getScheme().length() > 0;	
 	}
 	
 	//-----------------------------------------------------------------------------
 	public static boolean isContentScheme( final String uri )
 	{
 		Uri theUri = Uri.parse( uri );
 		
 		return theUri.getScheme() != null && theUri.getScheme().equals("content");	
 	}
 	
 	//-----------------------------------------------------------------------------
 	public static boolean isFileScheme( final String uri )
 	{
 		Uri theUri = Uri.parse( uri );
 		
 		return theUri.getScheme() == null || theUri.getScheme().length() == 0 || theUri.getScheme().equals("file");	
 	}
 	
 	//-----------------------------------------------------------------------------
 	public static String normalizeUri( String uri )
 	{
 		if ( !hasScheme( uri ) )
 			return "file://" + uri;
 		
 		return uri;
 	}
 	
 	//-----------------------------------------------------------------------------
 	public static String removeScheme( String uri )
 	{
 		Uri theUri = Uri.parse( uri );
 		
 		if ( theUri.getScheme() != null && theUri.getScheme().length() > 0 )
 			return uri.substring( theUri.getScheme().length() + "://".length() );
 		
 		return uri;
 	}
 	
 	//-----------------------------------------------------------------------------
	public static String removedCachedExtension( String uri )
	{
		// Matching ignores case but only the suffix is removed, so "clip.mp4.CACHED" becomes
		// "clip.mp4".
		if (uri.toLowerCase().endsWith(CACHED_EXT))
			return uri.substring(0, uri.length() - CACHED_EXT.length());
			
		
		return uri;
	}
 	
 	//-----------------------------------------------------------------------------
 	public static void logHeap( Class clazz )
 	{
 		// Native heap figures come from Debug and Java heap figures from Runtime, all in bytes
 		// with exactly two decimals. The package prefix is removed from the class name in the log
 		// line.
 		double allocated = Debug.getNativeHeapAllocatedSize(); 
 		double available = Debug.getNativeHeapSize(); 
 		double free = Debug.getNativeHeapFreeSize(); 
 		
 		DecimalFormat df = new DecimalFormat(); 
 		df.setMaximumFractionDigits(2); 
 		df.setMinimumFractionDigits(2); 
 		
 		Log.d("FlipShare", "debug. =================================" ); 
 		Log.d("FlipShare", "debug.heap native: allocated " + df.format(allocated) + " of " 
 				+ df.format(available) + " (" + df.format(free) + " free) in [" 
 				+ clazz.getName().replaceAll("com.prividex.android.", "") + "]" ); 
 		Log.d("FlipShare", "Total Memory: allocated: " + df.format((double)Runtime.getRuntime().totalMemory()) + " of " 
				+ df.format((double)Runtime.getRuntime().maxMemory()) + " (" + df.format((double)Runtime.getRuntime().freeMemory()) 
				+ " free)" );
 	}

 	//-----------------------------------------------------------------------------
 	public static String getSignature( Context context, MediaInstance media )
 	{
 		String result = null;
 		
		// The signature is built from the primary account's email, and the result is null when
		// there is no primary account. Looking it up may flag and save an account as primary.
		AccountInfo info = getPrimaryAccount();
	
		if ( info != null )
		{
			AndroidMediaSignature signature = new AndroidMediaSignature( media, info.getEmail(), context );
			result = signature.generate();
		}
		
		return result;
 	}


	//-----------------------------------------------------------------------------
 	public static void resendLogOnEmail( final AccountInfo account )
 	{
		// Only accounts not yet logged in get a new LogOnTask. The outcome of the request is only
		// logged, and a FlipException from building the task is logged as well.
		if ( !account.isLogged() )
		{
			String deviceId = DeviceUtils.getDeviceIdAsGuid();
			
			try
			{
				new LogOnTask(
						account.getEmail(), 
						account.getName(),
						deviceId,
						new FlipShareTask.ITaskListener()
						{
							@Override
							public void onSuccess( Object taskId, Object result )
							{
								Logger.i("email resent");
							}
		
					        //-------------------------------------------------------------------------
					        @Override 
							public void onFailure( Object taskId, FlipException ex )
					        {
					        	Logger.e("could not resent logon email", ex );
					        }
					    }, account );
			}
			catch (FlipException e)
			{
				Logger.e("Failed resent login email for "+account.getEmail(), e );
			}
		}
 		
 	}
}


//-----------------------------------------------------------------------------
