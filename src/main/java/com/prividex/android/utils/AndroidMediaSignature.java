/*
 * Computes an HMAC-SHA1 signature and byte count for a media file on Android, reading it through
 * the content resolver. The parent class supplies the media instance and secret and calls
 * getFileInfo. This override streams the file in chunks and returns a hex digest plus size, or
 * null if anything fails.
 */
package com.prividex.android.utils;

import android.content.Context;
import android.net.Uri;

import com.prividex.common.flipshare.MediaSignature;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AndroidMediaSignature extends MediaSignature {

	private static final String HMAC_SHA1 = "HmacSHA1";
	private Context context_;

	public AndroidMediaSignature(MediaInstance mi, String secret, Context context) {
		super(mi, secret);
		context_ = context;
	}

	@Override
	protected FileInfo getFileInfo(MediaInstance media, String secret) {
		FileInfo fileInfo = new FileInfo();
		
		try {
			// The key is the secret's bytes in the platform default charset, so the digest depends
			// on that encoding as well as on the secret.
			SecretKeySpec key = new SecretKeySpec(secret.getBytes(), HMAC_SHA1);
			Mac mac = Mac.getInstance(HMAC_SHA1);
			mac.init(key);

			Uri uri = Uri.parse(media.localUrl_);
			InputStream is = context_.getContentResolver().openInputStream(uri);
			
			// create a digest of the file
			BufferedInputStream in = new BufferedInputStream(is);
			try {
				int len = 0;
				byte[] buf = new byte[32768];
				// Each chunk goes to the MAC and is added to the size. For example, reads of 32768
				// and then 7232 bytes give a size of 40000.
				while ((len = in.read(buf)) > 0) {
					fileInfo.size += len;
					mac.update(buf, 0, len);
				}
				// doFinal ends the MAC and resets it. Its raw bytes are turned into a hex string.
				fileInfo.hash = MiscUtils.hex2String(mac.doFinal());
			} finally {
				in.close();
			}
			
			return fileInfo;
		} catch (NoSuchAlgorithmException e) {
			Logger.e("HMAC SHA1 is not supported.", e);
		} catch (FileNotFoundException e) {
			Logger.e("Could not open \"" + media.localUrl_ + "\".", e);
		} catch (IOException e) {
			Logger.e("Error while reading from \"" + media.localUrl_ + "\".", e);
		} catch (InvalidKeyException e) {
			Logger.e("HMAC SHA1 signing key is invalid (null).", e);
		}

		// Every caught failure is only logged, so the caller gets null instead of an exception.
		return null;
	}

	
}
