/*
 * Implements IFileAccessProvider on java.io.File, using full path strings. The read and write
 * methods return Data streams that the caller must close; openReadFile and openWriteFile buffer
 * theirs, and append does not. getFileList returns full child paths, which deleteFile uses to
 * empty a directory tree before deleting the directory itself.
 */
package com.prividex.android.utils;

import com.prividex.common.utils.IFileAccessProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * File access provider based on the Android I/O subsystem.
 * 
 */
public class FileAccessProvider implements IFileAccessProvider {

	@Override
	public boolean createDirectory(String fullPath) throws IOException {

		File dir = new File(fullPath);
		if (dir.exists()) {
			// An existing path counts as success only if it is a directory; an existing plain file
			// with that name returns false.
			return dir.isDirectory();
		}

		dir.mkdirs();
		return true;
	}

	@Override
	public void deleteFile(String fullpath) throws IOException {

		File file = new File(fullpath);
		// Children are deleted first, because File.delete fails on a non-empty directory.
		if (file.isDirectory()) {
			Vector files = getFileList(fullpath);
			for (int i = 0; i < files.size(); i++) {
				deleteFile((String) files.elementAt(i));
			}
		}

		// Throws when deletion fails, which includes a path that does not exist.
		if (!file.delete()) {
			throw new IOException("Could not delete " + fullpath);
		}
	}

	@Override
	public boolean fileExists(String fullpath) throws IOException {
		File file = new File(fullpath);
		return file.exists();
	}

	@Override
	public Vector getFileList(String fullpath) throws IOException {
		Vector result = new Vector();

		if (isDirectory(fullpath)) {
			// A trailing slash lets child names be appended directly, e.g. "/sdcard/app" plus
			// "x.jpg" gives "/sdcard/app/x.jpg". A missing path or a plain file yields an empty
			// vector.
			if (fullpath.charAt(fullpath.length() - 1) != '/') {
				fullpath = fullpath + '/';
			}

			String path;
			File dir = new File(fullpath);
			String[] files = dir.list();
			// File.list returns null on an I/O error, which the loop guard turns into an empty
			// result.
			for (int i = 0; files != null && i < files.length; i++) {
				path = fullpath + files[i];
				result.add(path);
			}
		}

		return result;
	}

	@Override
	public boolean isDirectory(String fullpath) throws IOException {

		File dir = new File(fullpath);
		return dir.exists() && dir.isDirectory();
	}

	@Override
	public DataOutputStream openWriteFile(String fullPath) throws IOException {

		File file = new File(fullPath);
		OutputStream output = new FileOutputStream(file);
		output = new BufferedOutputStream(output);

		DataOutputStream dataOutput = new DataOutputStream(output);

		return dataOutput;
	}

	@Override
	public DataInputStream openReadFile(String fullPath) throws IOException {

		File file = new File(fullPath);
		// A missing file gives null rather than an exception, so callers must check for null.
		if (!file.exists()) {
			return null;
		}

		InputStream stream = new FileInputStream(file);
		stream = new BufferedInputStream(stream);

		DataInputStream dataStream = new DataInputStream(stream);
		return dataStream;
	}

	@Override
	public DataOutputStream append(String fullPath) throws IOException {
		File file = new File(fullPath);

		if (!file.exists()) {
			file.createNewFile();
		}

		// The true flag opens in append mode, so new bytes go after the existing content.
		return (new DataOutputStream(new FileOutputStream(file, true)));
	}

	@Override
	public int getLength(String fullPath) throws IOException {
		File file = new File(fullPath);

		if (!file.exists()) {
			// -1 marks a missing file, as distinct from an existing empty one of length 0.
			return -1;
		}

		return (int) file.length();
	}

	@Override
	public void renameFile(String fullPath, String newName) throws IOException {

		File file = new File(fullPath);

		if (!file.exists()) {
			throw new FileNotFoundException(fullPath + " does not exist!");
		}

		// newName is resolved within the file's own directory: renaming "/a/b/c.txt" to "d.txt"
		// targets "/a/b/d.txt".
		int pos = file.getAbsolutePath().lastIndexOf("/");
		if (pos == -1) {
			throw new IOException("Invalid path!");
		}

		String s = file.getAbsolutePath().substring(0, pos + 1) + newName;
		File newFile = new File(s);

		// Refuses to replace an existing file of the target name.
		if (newFile.exists()) {
			throw new IOException(s + " already exists!");
		}

		if (!file.renameTo(newFile)) {
			throw new IOException("Could not rename " + fullPath + " to " + s);
		}
	}

}
