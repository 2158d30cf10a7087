/*
 * Uploads one local file, together with a map of text fields, as a multipart/form-data POST to the
 * class-wide postUrl, and turns the outcome into a ReturnCode. uploadFile opens the connection and
 * stores its output stream in dataStream. It then calls writeFormField once per parameter and
 * writeFileField once for the file, and those helpers write into that same stream. It closes the
 * body with the final boundary, reads the reply through getResponse, and maps the HTTP status or
 * the exception type to a code. Both helpers wrap failures in RuntimeException, which uploadFile's
 * generic catch turns into unknown.
 */
package com.weltavia.iqmobile;

import com.weltavia.InquestLogcatHandler.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class FileUploader
{	
	/**
	 * uploadFile sets noData when the file is missing, http201 for status 200, http401 for any
	 * other status, http400 for a malformed URL, http500 for an IOException and unknown for any
	 * other exception.
	 */
	public static enum ReturnCode		{ noData, unknown, http201, http400, http401, http403, http404, http500 };
	
	public static final String TAG = "FileUploader";

	static String twoHyphens = "--";
	/**
	 * Delimiter shared by the Content-Type header and every part, so all three places must use the
	 * same value. A part opens with "--" + boundary + CRLF, and the body ends with "--" + boundary
	 * + "--" + CRLF.
	 */
	static String boundary = "*****mgd*****";
	static String CRLF = "\r\n";
	static String postUrl = "http://support.example/webservices/MobileService.asmx.asmx";
	/**
	 * Set by uploadFile before either write helper is called and reset to null once the body is
	 * sent, so the helpers only work during an upload.
	 */
	private DataOutputStream dataStream = null;
	public static void setUrl(String url) { postUrl = url;}
	public static String getUrl() {return postUrl;}
	
	public String response = null;
	
	/**
	 * Returns the text from the last dot onward, dot included, or null if there is none;
	 * "img/a.jpg" gives ".jpg", and "dir.v2/file" gives ".v2/file" because path separators are not
	 * checked.
	 */
	public String getExtension(String filepath)
	{
		String extension = null;
		
		int extIndex = filepath.lastIndexOf(".");
		if (extIndex != -1)
			extension = filepath.substring(extIndex);
		
		return extension;
	}

	public ReturnCode uploadFile(String filename, HashMap<String, String> parameters)
	{
		ReturnCode returnCode = ReturnCode.unknown;
		
		HttpURLConnection urlConnection;
		String httpFilename = "photo";	// fieldname when doing HTTP POST
		
		URL urlToDownload;
		
		File file;
		FileInputStream fileInputStream = null;
		
		file = new File(filename);
		if (file.exists()) 
		{
			try
			{
				fileInputStream = new FileInputStream(file);
				
				urlToDownload = new URL(postUrl);
				urlConnection = (HttpURLConnection)urlToDownload.openConnection();
				
				// Allow Inputs & Outputs
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setUseCaches(false);
				
				// Enable POST method
				urlConnection.setRequestMethod("POST");
				
				urlConnection.setRequestProperty("User-Agent", "myGeodiary-V1");
				urlConnection.setRequestProperty("Connection", "Keep-Alive");
				urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				
				urlConnection.connect();
				// The output stream is obtained after connect(), and every part of the body below
				// must be written to it before getResponseCode is called.
				dataStream = new DataOutputStream(urlConnection.getOutputStream());
				
				// Each parameter becomes its own text part ahead of the file part; the order
				// follows the HashMap's iteration order, not insertion order.
				Iterator<Entry<String, String>> i = parameters.entrySet().iterator();
				
				while (i.hasNext()) 
				{
					Map.Entry<String, String> entry = (Map.Entry<String, String>) i.next();
					writeFormField(entry.getKey(), entry.getValue());
				}
				
				writeFileField(httpFilename, file.getName(), "image/jpg", fileInputStream);
				// The closing delimiter has hyphens on both sides, and without it the server
				// cannot tell where the file part ends.
				dataStream.writeBytes(twoHyphens + boundary + twoHyphens + CRLF);
				
				// close streams
				fileInputStream.close();
				dataStream.flush();
				dataStream.close();
				dataStream = null;
				
				getResponse(urlConnection);
				
				int serverResponseCode = urlConnection.getResponseCode();
				urlConnection.getResponseMessage();

					if(serverResponseCode == 200)
					{
						// Upload successful
						returnCode = ReturnCode.http201;
					}
					else
					{
						returnCode = ReturnCode.http401;
					}
			}
			catch (MalformedURLException ex)
			{
				Log.e(TAG, "MalformedURLException", ex);
				returnCode = ReturnCode.http400;
			}
			catch (IOException ioe)
			{
				Log.e(TAG, "IOException", ioe);
				returnCode = ReturnCode.http500;
			}
			catch (Exception e)
			{
				Log.e(TAG, "Exception", e);
				returnCode = ReturnCode.unknown;
			}
			finally
			{
				if (fileInputStream != null)
				{
					try { fileInputStream.close(); } catch (IOException closeEx) { Log.e(TAG, "IOException", closeEx); }
				}
			}
		}
		else
		{
			returnCode = ReturnCode.noData;
		}
		
		return returnCode;
	}
	
	/**
	 * Makes a single read of at most 1024 bytes and decodes it with the platform charset, so a
	 * longer reply is cut short. If getInputStream fails, as it does for error statuses, the
	 * exception is logged and "" is returned.
	 */
	private String getResponse(HttpURLConnection connection)
	{
		String result = "";
		try
		{
			DataInputStream dis = new DataInputStream(connection.getInputStream());
			
			byte[] bres = new byte[1024];
			int l = dis.read(bres, 0, 1024);
			
			dis.close();
			connection.getResponseCode();
				
			if (l > 0)
				result = new String(bres, 0, l);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Exception", ex);
		}
		
		return result;
	}
	
	private void writeFormField(String fieldName, String fieldValue)
	{
		try
		{
			dataStream.writeBytes(twoHyphens + boundary + CRLF);
			dataStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"" + CRLF); 
			dataStream.writeBytes(CRLF);
			dataStream.writeBytes(fieldValue);
			dataStream.writeBytes(CRLF);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Exception", ex);
			throw new RuntimeException(ex);
		}
	}
	
	private void writeFileField(String fieldName, String fieldValue, String type, FileInputStream fis)
	{
		try
		{
			dataStream.writeBytes(twoHyphens + boundary + CRLF);
			dataStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\";filename=\"" + fieldValue + "\"" + CRLF);
			dataStream.writeBytes("Content-Type: " + type + CRLF);
			dataStream.writeBytes(CRLF);
			
			int maxBufferSize = 1024;
			
			// The buffer is sized from available() at the start, so if that reports 0 the buffer
			// is empty, the first read returns 0 and no file bytes are written. The loop also
			// stops whenever a later available() call reports 0.
			int bytesAvailable = fis.available();
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];
			
			int bytesRead = fis.read(buffer, 0, bufferSize);
			while (bytesRead > 0)
			{
				dataStream.write(buffer, 0, bytesRead);
				
				bytesAvailable = fis.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fis.read(buffer, 0, bufferSize);
			}
			
			dataStream.writeBytes(CRLF);
	}
		catch (Exception ex)
		{
			Log.e(TAG, "Exception", ex);
			throw new RuntimeException(ex);
		}
	}
}
