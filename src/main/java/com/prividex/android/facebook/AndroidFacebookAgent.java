/*
 * Carries out the REST calls that FacebookAgent builds: executeRequest posts the signed parameter
 * string as a UTF-8 form body or, for a method with data, as a multipart body holding the fields,
 * the signature and the media file, with upload progress passed to the data's listener. The
 * response text is returned only for status 200 and is turned into a DOM node by parseResult.
 * sortArray, md5 and encodeValue supply the sorting, hashing and URL encoding that the base class
 * uses for the parameters and their signature.
 */
package com.prividex.android.facebook;

import android.content.Context;

import com.prividex.android.utils.MediaFileUtils;
import com.prividex.android.utils.MiscUtils;
import com.prividex.common.facebook.FacebookAgent;
import com.prividex.common.facebook.FacebookException;
import com.prividex.common.facebook.FacebookMethod;
import com.prividex.common.utils.OutputStreamWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Node;

/**
 * Sends Facebook REST methods with HttpClient: a form post, or a multipart post carrying the photo
 * or video file of a method with data, with upload progress reported to its listener.
 */
public class AndroidFacebookAgent extends FacebookAgent
{
	private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
	private static final String PARAM_SIG = "&sig=";

	/**
	 * Used to find the file and MIME type of an upload's media; only the multipart path reads it.
	 */
	private Context context_;

	public AndroidFacebookAgent(Context context)
	{
		context_ = context;
	}

	@Override
	protected Node parseResult(String result) throws FacebookException
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(result.getBytes("UTF-8")));
		}
		catch (Exception e)
		{
			throw new FacebookException(e);
		}
	}

	@Override
	protected String executeRequest(FacebookMethod method, String paramString) throws FacebookException
	{
		// A new client is made for each request and its connection manager is shut down in
		// finally, so no connection outlives the call, whether it succeeds or fails.
		HttpClient client = new DefaultHttpClient();
		try
		{
			HttpPost post = new HttpPost(method.getBaseUrl());
			if (method.hasData())
				post.setEntity(createMultipartEntity(method, paramString));
			else
			{
				StringEntity entity = new StringEntity(paramString, "UTF-8");
				entity.setContentType(FORM_CONTENT_TYPE);
				post.setEntity(entity);
			}
			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// The body is read before the status is checked, and a response without an entity
			// gives an empty string; any status other than 200 throws, so callers never get the
			// text of a failed response.
			String body = entity != null ? EntityUtils.toString(entity, "UTF-8") : "";
			if (status != 200)
				throw new FacebookException("Invalid response from Facebook: " + status);
			return body;
		}
		catch (IOException e)
		{
			throw new FacebookException(e);
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * The parameters go as form fields, followed by the signature and the file.
	 */
	private MultipartEntity createMultipartEntity(FacebookMethod method, String paramString) throws IOException
	{
		final FacebookMethod.Data data = method.getData();
		Charset utf8 = Charset.forName("UTF-8");
		MultipartEntity entity = new MultipartEntity();
		Hashtable params = method.getParameters();
		for (Enumeration itr = params.keys(); itr.hasMoreElements();)
		{
			String name = (String) itr.nextElement();
			entity.addPart(name, new StringBody((String) params.get(name), utf8));
		}
		// Takes the text after the last "&sig=" of the encoded string as the signature field, e.g.
		// "a=1&sig=abc" gives lastIndexOf 3, plus 5 is 8, so the field is "abc".
		String sig = paramString.substring(paramString.lastIndexOf(PARAM_SIG) + PARAM_SIG.length());
		entity.addPart("sig", new StringBody(sig, utf8));

		File file = MediaFileUtils.getFile(context_, data.filename_, data.image_);
		String mime = MediaFileUtils.getMimeType(context_, data.filename_);
		// When no MIME type is found for the file, photos default to JPEG and videos to 3GPP.
		if (mime == null)
			mime = data.image_ ? "image/jpeg" : "video/3gpp";
		FileBody body = new FileBody(file, mime)
		{
			@Override
			public void writeTo(OutputStream out) throws IOException
			{
				// Wraps the request stream so writes of the file pass through onWrite, which hands
				// its count to the listener when one is set.
				super.writeTo(new OutputStreamWrapper(out)
				{
					@Override
					protected void onWrite(long count)
					{
						if (data.listener_ != null)
							data.listener_.onUploadProgress(count);
					}
				});
			}
		};
		entity.addPart(file.getName(), body);
		return entity;
	}

	@Override
	protected String[] sortArray(String[] arr)
	{
		// Sorts a copy so the caller's array keeps its order; strings compare in natural order.
		String[] result = arr.clone();
		Arrays.sort(result);
		return result;
	}

	@Override
	protected String md5(String str) throws FacebookException
	{
		try
		{
			byte[] bytes = str.getBytes("UTF-8");
			// Hashes the UTF-8 bytes of the string; both checked exceptions become
			// FacebookException.
			return MiscUtils.md5(bytes, bytes.length);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new FacebookException(e);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new FacebookException(e);
		}
	}

	@Override
	public String encodeValue(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Falls back to the platform's default encoding if UTF-8 is reported as unsupported.
			return URLEncoder.encode(value);
		}
	}
}
