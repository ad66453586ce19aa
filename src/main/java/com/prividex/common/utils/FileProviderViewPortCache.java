package com.prividex.common.utils;

import com.prividex.common.soap.ViewPort;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Implements the IViewPortCache interface using a file directory. Each
 * ViewPort is stored in a separate file within the directory.
 * 
 *
 */
public class FileProviderViewPortCache implements IViewPortCache
{
    private static final String CACHE_EXT = ".cache";
  private IFileAccessProvider provider_;
  private final String cachePath_;
  private String separator_;

  /**
   * Creates a new FileProviderViewPortCache. The provided cache path is
   * created if it does not exist.
   * 
   * @param provider the IFileAccessProvider for the file system
   * @param cachePath the base directory where the cache is stored
   * @param separator the platform separator
   * 
   * @throws IOException if the cache directory cannot be created, or if
   *           cachePath indicates an existing non-directory
   */
  public FileProviderViewPortCache(IFileAccessProvider provider, String cachePath, String separator) throws IOException
  {
    // The provider may throw IOException from fileExists or createDirectory, which this
    // constructor passes on.
    provider_ = provider;
    cachePath_ = cachePath;
    separator_ = separator;

    if (provider_.fileExists(cachePath_))
    {
      if (!provider_.isDirectory(cachePath_))
      {
        throw new IOException(cachePath_ + " exists and is NOT a directory!");
      }
    }
    else
    {
      provider_.createDirectory(cachePath_);
    }
  }

  public void ClearCache()
  {
    // Ids come from the directory listing, so any non-cache files present are also deleted.
    Vector ids = GetPortIds();

    for (int i = 0; i < ids.size(); i++)
    {
      String id = (String) ids.elementAt(i);
      RemovePort(id);
    }
  }

  public ViewPort GetPortById(String id)
  {
    ViewPort result;
    DataInputStream is = null;
    try
    {
      String filename = getFilename(id);
      // Any read or parse failure, including a NullPointerException, makes the port count as
      // absent and returns null.
      result = new ViewPort();
      is = provider_.openReadFile(filename);
      result.load(is);
    }
    catch (IOException e)
    {
      return null;
    }
    catch (FlipException e)
    {
      return null;
    }
    catch (NullPointerException e){
      // A missing or unreadable port is treated as absent
      return null;
    }
    finally
    {
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException e)
        {
          // Swallow
        }
      }
    }
    return result;
  }

  public Vector GetPortIds()
  {
    Vector ids = new Vector();
    try
    {
      // Errors from the listing leave the result empty rather than failing.
      Vector ports = provider_.getFileList(cachePath_);
      for (int i = 0; i < ports.size(); i++)
      {
        String id = getId((String) ports.elementAt(i));
        ids.addElement(id);
      }
    }
    catch (IOException e)
    {
      // Swallow
    }
    return ids;
  }

  public boolean HasPort(String id)
  {
    boolean result = false;
    try
    {
      String filename = getFilename(id);
      result = provider_.fileExists(filename);
    }
    catch (IOException e)
    {
      // Swallow
    }
    return result;
  }

  public void RemovePort(String id)
  {
    try
    {
      String filename = getFilename(id);
      provider_.deleteFile(filename);
    }
    catch (IOException e)
    {
      // Swallow
    }
  }

  /**
   * Write errors are ignored, so a partial file can remain and later load as null.
   */
  public void SetPort(String id, ViewPort data)
  {
    DataOutputStream os = null;
    try
    {
      String filename = getFilename(id);
      os = provider_.openWriteFile(filename);
      data.save(os);
      os.flush();
    }
    catch (IOException e)
    {
      // Swallow
    }
    catch (FlipException e)
    {
      // Swallow
    }
    finally
    {
      if (os != null)
      {
        try
        {
          os.close();
        }
        catch (IOException e)
        {
          // Swallow
        }
      }
    }
  }

  private String getFilename(String id)
  {
    // No separator is inserted, so cachePath must end with one, e.g. "cache/" + "42" gives
    // "cache/42.cache".
    return cachePath_ + id + CACHE_EXT;
  }

  /**
   * Strips any directory prefix and the ".cache" suffix, e.g. "a/42.cache" becomes "42"; names
   * without the suffix are returned whole.
   */
  private String getId(String filename)
  {
    int pos = StringUtils.lastIndexOf(filename, separator_);
    if (pos != -1)
    {
      filename = filename.substring(pos + 1);
    }

    pos = StringUtils.lastIndexOf(filename, CACHE_EXT);
    if (pos != -1)
    {
      return filename.substring(0, pos);
    }

    return filename;
  }
}
