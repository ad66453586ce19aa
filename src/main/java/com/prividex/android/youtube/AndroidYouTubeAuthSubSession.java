/*
 * Adds AuthSub credentials and a developer key header to an outgoing request, which may be an
 * HttpURLConnection or an HttpClient HttpRequestBase. For either type it builds a string of
 * method, URL, Unix seconds and a random nonce. When YouTubeCertificate supplies a private key, it
 * signs that string with SHA1withRSA and sends token, data, signature and algorithm in the
 * Authorization header. Without a key only the token is sent. A GeneralSecurityException is logged
 * and leaves both headers unset, and any other request type is only logged.
 */
package com.prividex.android.youtube;

import com.prividex.common.log.Logger;
import com.prividex.common.youtube.YouTubeSession;

import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.text.MessageFormat;


import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.HttpRequestBase;

public class AndroidYouTubeAuthSubSession extends YouTubeSession {

	private static final String AUTHORIZATION = "Authorization";
	/**
	 * {0} is the token; the secure form adds the signed data, its Base64 signature and the
	 * algorithm name.
	 */
	private static final String AUTHORIZATION_VALUE = "AuthSub token={0}";
	private static final String AUTHORIZATION_VALUE_SECURE =
		"AuthSub token=\"{0}\" data=\"{1}\" sig=\"{2}\" sigalg=\"{3}\"";

	private static final String GDATA_KEY = "X-GData-Key";
	private static final String GDATA_KEY_VALUE = "key=";
	private static final String YOUTUBE_DOMAIN = "youtube.com";

	@Override
	public void sign(Object request, String singleUseToken) {
		// Read once per call; null selects the unsigned header form.
		PrivateKey privateKey = YouTubeCertificate.getPrivateKey();
		if (request instanceof HttpURLConnection) {
			HttpURLConnection httpUrlConnection = (HttpURLConnection) request;
			
			try {
				String stringToSign = getData(httpUrlConnection);
				String signature = getSignature(privateKey, stringToSign);
				String authorization = getAuthorization(privateKey, singleUseToken, stringToSign, signature);
				// setRequestProperty replaces any earlier Authorization value on the connection.
				httpUrlConnection.setRequestProperty(AUTHORIZATION, authorization);
				
				httpUrlConnection.setRequestProperty(GDATA_KEY, GDATA_KEY_VALUE + getDeveloperKey());
			} catch (GeneralSecurityException ex) {
				Logger.e("Could not sign request", ex);
			}
		} else if (request instanceof HttpRequestBase) {
			HttpRequestBase httpRequestBase = (HttpRequestBase) request;
			try {
				String stringToSign = getData(httpRequestBase);
				String signature = getSignature(privateKey, stringToSign);
				String authorization = getAuthorization(privateKey, singleUseToken, stringToSign, signature);
				// addHeader appends to whatever headers the request already has.
				httpRequestBase.addHeader(AUTHORIZATION, authorization);
				
				httpRequestBase.addHeader(GDATA_KEY, GDATA_KEY_VALUE + getDeveloperKey());
			} catch (GeneralSecurityException ex) {
				Logger.e("Could not sign request", ex);
			}
		} else {
			Logger.w("Invalid YouTube connection type to sign");
		}
	}
	
	/**
	 * Example: a GET to a URL at timestamp 1000 with nonce 42 gives "GET <url> 1000 42". A new
	 * nonce and timestamp are drawn on every call.
	 */
	private String getData(HttpURLConnection httpUrlConnection) {
		String method = httpUrlConnection.getRequestMethod();
		String urlString = httpUrlConnection.getURL().toExternalForm();
		long timeStamp = System.currentTimeMillis() / 1000L;
        SecureRandom sr = new SecureRandom();
        long nonce = Math.abs(sr.nextLong());
        String result = String.format("%s %s %s %s", method, urlString, timeStamp, nonce);
        return result;
	}

	/**
	 * Same format as the connection variant, with the URL taken from getURI.
	 */
	private String getData(HttpRequestBase httpRequestBase) {
		String method = httpRequestBase.getMethod();
		String urlString = httpRequestBase.getURI().toString();
		long timeStamp = System.currentTimeMillis() / 1000L;
        SecureRandom sr = new SecureRandom();
        long nonce = Math.abs(sr.nextLong());
        String result = String.format("%s %s %s %s", method, urlString, timeStamp, nonce);
        return result;
	}
	
	/**
	 * Signs the platform-default bytes of the string and returns the Base64 text, or an empty
	 * string when there is no key.
	 */
	private String getSignature(PrivateKey privateKey, String stringToSign)
			throws SignatureException, NoSuchAlgorithmException, InvalidKeyException {
		
		String signatureBase64;
		if (privateKey == null) {
			signatureBase64 = "";
		} else {
	        Signature signer = Signature.getInstance("SHA1withRSA");
	        signer.initSign(privateKey);
	        signer.update(stringToSign.getBytes());
	        byte[] signature = signer.sign();
	        signature = Base64.encodeBase64(signature);
	        signatureBase64 = new String(signature, 0, signature.length);
		}
        return signatureBase64;
	}
	
	/**
	 * dataToSend is the same string that getSignature signed; the signature and data are only
	 * included when a key exists.
	 */
	private String getAuthorization(PrivateKey privateKey, String singleUseToken, String dataToSend, String signatureBase64) {
		String authorization;
        if (privateKey != null) {
        	authorization = MessageFormat.format(
        			AUTHORIZATION_VALUE_SECURE,
        			singleUseToken,
        			dataToSend,
        			signatureBase64,
        	        "rsa-sha1");
        } else {
        	authorization = MessageFormat.format(
        			AUTHORIZATION_VALUE,
        			singleUseToken);
        }
        return authorization;
	}
}
