package com.prividex.common.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Interface that encapsulates file access for mobile and desktop platforms.
 * 
 * This API is intended to fascilitate porting between older Java ME platforms,
 * and desktop Java SE (for debugging purposes). Unless testing for Java ME out
 * of the application's Java ME environment, no Java ME applications should use
 * the library's Java ME-specific features of the library. Instead, the caller
 * should pass a Java ME-capable file access provider. Obviously, we are
 * supposing that the host application uses a Java ME-compatible File I/O API
 * The file access provider's file path formats should be equal to that of the J2ME IO API, except for paths starting with "/".
 */
public interface IFileAccessProvider
{
	/**
	 * Opens a path to a file for writing its contents.
	 * 
	 * Like the J2ME IO API, a call to this method creates the file intermediate
	 * directories and the file itself if it does not exist (as well as creating
	 * intermediate directories if they do not exist).
	 * 
	 * @param relPath
	 *            the file relative path
	 * @throws IOException
	 *             relPath is null
	 * @return an output stream used to write to the file
	 */
	public DataOutputStream openWriteFile(String relPath) throws IOException;

	/**
	 * Opens a path to a file for reading its contents.
	 * 
	 * This method also checks for the existence of the file, like the J2ME IO
	 * API. If the file does not exist, a IOException is thrown.
	 * 
	 * @param relPath
	 *            the file relative path
	 * @throws IOException
	 *             relPath is null
	 * @return an input stream used to read from the file
	 */
	public DataInputStream openReadFile(String relPath) throws IOException;

	/**
	 * Opens the file with writes going to its end; DownloadedFile uses this when resuming at a
	 * positive offset.
	 */
	public DataOutputStream append(String relPath) throws IOException;

	/**
	 * Checks for the existence of a file
	 * 
	 * Note: we sacrifice performance for a smaller API, and limit the number of
	 * implementations; we could have made openReadFile throw a IOException if
	 * the file does not exist
	 * 
	 * @param relPath
	 *            the file relative path
	 * @throws IOException
	 *             relPath is null
	 * @return true if file exists, else false
	 */
	public boolean fileExists(String relPath) throws IOException;

	/**
	 * Creates a directory indicated by relPath. If intermediate directories in
	 * the hierarchy do not exist, they are created.
	 * 
	 * @param relPath
	 *            the directory path
	 * @throws IOException
	 *             relPath is null
	 * @return true if the directory has been created, otherwise false if
	 *         relPath indicates an existing file or directory
	 */
	public boolean createDirectory(String relPath) throws IOException;

	/**
	 * Returns a listing of a directory. E.g. a directory containing 2 files
	 * named 'foobar' and 'barfoo' would return a Vector of 2 strings: "foobar"
	 * and "barfoo".
	 * 
	 * @param relPath
	 *            the directory path
	 * @throws IOException
	 *             relPath is null or not a directory
	 * @return a Vector of directory children names
	 */
	public Vector getFileList(String relPath) throws IOException;

	/**
	 * Returns the length of a file.
	 * 
	 * @param relPath
	 *            the file path
	 * @throws IOException
	 *             relPath is null or not a file
	 * @return the length of the file, in bytes
	 */
	public int getLength(String relPath) throws IOException;

	/**
	 * True if relPath indicates a directory, false otherwise.
	 * 
	 * @param relPath
	 *            the file or directory path
	 * @throws IOException
	 *             relPath is null
	 */
	public boolean isDirectory(String relPath) throws IOException;

	/**
	 * Deletes a file.
	 * 
	 * @param relPath
	 *            the file path
	 * @throws IOException
	 *             relPath is null or if no file exists
	 */
	public void deleteFile(String relPath) throws IOException;

	/**
	 * Renames a file.
	 * 
	 * @param oldRelPath
	 *            the original file path
	 * @param newRelPath
	 *            the new file path
	 * @throws IOException
	 *             oldRelPath and/or newRelPath is null, or a file cannot be
	 *             found at oldRelPath
	 */
	public void renameFile(String oldRelPath, String newRelPath) throws IOException;
}
