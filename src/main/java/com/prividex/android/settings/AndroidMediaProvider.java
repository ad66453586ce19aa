package com.prividex.android.settings;

import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class to supply local storage of ViewPort non-user data.
 * This implements MediaProvider
 */
public class AndroidMediaProvider implements ViewPorts.MediaProvider
{
	/** Local filename we're using */
	private String filename_;
	
	/**
	 * constructor
	 * @param filename is used internally for saving to local storage
	 */
	public AndroidMediaProvider(String filename)
	{
		filename_ = filename;
	}
	
	/**
	 * Delete any local storage.
	 */
	public void delete()
	{
		File file = new File(filename_);
		if (file.exists())
			file.delete();
	}
	
	/**
	 * This returns any previously downloaded MediaInstance,
	 * if they exist.
	 * @return instances we have saved
	 */
	@Override
	public Hashtable loadMedia()
	{
		Hashtable instances = new Hashtable();
		File file = new File(filename_);
		
		if (file.exists())
		{
			try 
			{
				FileInputStream in = new FileInputStream(file);
				DataInputStream ds = new DataInputStream(in);
				// The file starts with an int count followed by that many serialized instances.
				// Instances are keyed by id, so duplicate ids keep only the last one.
				int len = ds.readInt();
				
				for (int i = 0; i < len; ++i)
				{
					MediaInstance instance = new MediaInstance();
					instance.load(ds);
					instances.put(instance.mediaInstanceId_, instance);
				}
			} 
			catch (FlipException e) 
			{
				// On a read error the instances loaded so far are still returned. The stream is
				// never closed on either path.
				Logger.e("Error while loading media instance",e);
			}
			catch (IOException e) 
			{
				Logger.e("Error while loading media instance",e);
			}
		}
		
		return instances;
	}
	
	/**
	 * Save the current set of instances that we have.
	 * 
	 * @param instances Hashtable of MediaInstance objects
	 * @return true if saved 
	 */
	@Override
	public boolean saveMedia(Hashtable instances)
	{
		boolean ok = false;
		
		File file = new File(filename_);
		try {
			// createNewFile returns false without error when the file already exists;
			// FileOutputStream then truncates it.
			file.createNewFile();
		} catch (IOException e) 
		{
			Logger.e("Could not create/open file \"" + filename_ + "\" for saving media instance.",e);
			return false;
		}
		try 
		{
			FileOutputStream fos = new FileOutputStream(file);
			DataOutputStream ds = new DataOutputStream(fos);
			// The size is written first because loadMedia reads exactly this many instances back.
			// Keys are cast to String, so a non-String key raises ClassCastException, which is not
			// caught here.
			ds.writeInt(instances.size());
			
			Enumeration enm = instances.keys();
			
			// store each instance into the file
			while (enm.hasMoreElements())
			{
				String key = (String)enm.nextElement();
				MediaInstance instance = (MediaInstance)instances.get(key);
				instance.save(ds);
			}
			ds.flush();
			ds.close();
			ok = true;
		}
		catch (IOException e) 
		{
			// On failure the file may be left partly written and the stream stays open; the method
			// returns false.
			Logger.e("Error while saving media instance",e);
		}
		catch (FlipException e) 
		{
			Logger.e("Error while saving media instance",e);
		}
		
		return ok;
	}
}
