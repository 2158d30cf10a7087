/*
 * Downloads a document over HTTP into the app's file cache, then records the local path, a derived
 * display name, an MD5 hex signature and a success flag that callers read through getters once a
 * download finishes. downloadFile sends a session cookie and builds a file name from the MIME
 * type, the Content-Disposition header and the URL. Links for report PDFs are routed to
 * downloadFileAsContent, which always saves under a timestamped .pdf name. Both methods stream
 * through a progress display and feed each chunk to a digest. On failure they log the error, show
 * it in a dialog run on the UI thread and clear successFlag.
 */
package com.weltavia.iqmobile;

import android.app.AlertDialog;
import android.net.Uri;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.plugin.FileViewerPlugin;
import com.weltavia.service.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Date;

public class FileViewer
{
	public static final String TAG = "FileViewer";
		
	/**
	 * Fixed path that createCacheFile empties and recreates.
	 */
	public static final String CACHE_FILE = new String("/sdcard/iqcache.txt");
	public static final String DELIMITER = new String("::");
	
	FileViewerPlugin pluginInstance = null;
	IqProgressDisplay _progress = null;
	
	/**
	 * Full cached path of the last file written, set before any bytes are streamed, so it can name
	 * a partly written file after a failure.
	 */
	String localcopy = null;
	
	private String filename;
	/**
	 * MD5 hex of the downloaded bytes, unless setSignature already gave a value, in which case the
	 * download keeps that value.
	 */
	private String signature;	
	/**
	 * True only when the last download method ran to its end without an exception; each failure
	 * path sets it back to false.
	 */
	boolean successFlag = false;
	
	public FileViewer(FileViewerPlugin plugin) 
	{
		pluginInstance = plugin;
		// Needs the plugin's cordova activity at construction, so the plugin must already be
		// attached.
		_progress = new IqProgressDisplay(pluginInstance.cordova.getActivity());
	}
	
    /**
     * Dialogs have to be built on the UI thread, while downloads run on the caller's thread, so
     * the builder is posted to the activity.
     */
    private void showDialog(final String dialogString)
    {
		pluginInstance.cordova.getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
			    AlertDialog.Builder alertbox1 = new AlertDialog.Builder(pluginInstance.cordova.getActivity());
				
			    alertbox1.setMessage(dialogString);
			    alertbox1.show();
			}
	    });
    }
	
	// This method creates the cache file
	public void createCacheFile()
	{
		try
		{
			File tmpFile = new File(CACHE_FILE);
			// Deleting first leaves an empty file even if an old one existed; any error is only
			// logged.
			if (tmpFile.exists())
			{
				tmpFile.delete();
			}
			
			tmpFile.createNewFile();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Exception", ex);
		}
	}
	
	public String getLocalName()
	{
		return localcopy;
	}
	
	/**
	 * The file name is refined step by step: a timestamped guess from the MIME type, then
	 * Content-Disposition, then fixed .pdf names for item and markup links, then cleanup. The
	 * bytes are streamed to the cache path while the progress bar and the MD5 digest are updated.
	 */
	public void downloadFile(String weblink)
	{
		String session = Configuration.getCurrentZoneData().getSession();
		InputStream is = null;
		FileOutputStream fos = null;
		
		try 
		{
			// Report PDFs are fetched as embedded content
			if(weblink.toLowerCase().contains("DownloadReportAsPdf".toLowerCase()))
			{
				// The return from inside the try still runs the finally block, and
				// downloadFileAsContent sets successFlag on its own.
				downloadFileAsContent(weblink);
				return;			
			}
			
			URL TmpUrl = new URL(weblink);
			filename = new String(weblink);
			
			HttpURLConnection connection = (HttpURLConnection) TmpUrl.openConnection();
			// The session comes from the current zone configuration and is sent as a cookie value.
			connection.setRequestProperty("Cookie", String.format("InQuestCollaboration=token=%s", session));
			
			connection.setAllowUserInteraction(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.8.1.6) Gecko/20061201 Firefox/2.0.0.6 (Ubuntu-feisty)");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			connection.connect();
			String mimeType = connection.getContentType();
			
			is = connection.getInputStream();
			Date d = new Date();
			
			// Fallback name, e.g. "File_1234567890.pdf"; a null content type throws in
			// getExtension and ends in the catch below.
			this.filename = new String("File_"+d.getTime()+getExtension(mimeType,this.filename));
			
			// Without a Content-Length header the length stays 0, and the progress total is then
			// 0.
			String lengthOfFile = connection.getHeaderField("Content-Length");
			int length = 0;
			if (lengthOfFile != null)
			{
				length = Integer.parseInt(lengthOfFile.trim());
			}
			
			try
			{
				// For `attachment; filename="a b.pdf"` the second segment splits on "=" into `"a
				// b.pdf"`, and the quotes are removed later. A header with no ";" is used whole. A
				// missing header throws here, is logged, and the timestamp name is kept.
				String disposition = connection.getHeaderField("Content-Disposition");
				String values[] = disposition.split(";");
				
				this.filename = disposition;
				if (values != null && values.length > 1)
				{
					String kv[] = values[1].split("=");
					if (kv != null && kv.length > 1)
					{
						this.filename = kv[1];
					}
					else
					{
						this.filename = kv[0];
					}
				}
				else if (values != null)
				{
					this.filename = values[0];
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Exception", ex);
			}

			// Item-PDF and markup links replace any derived name with "<millis>.pdf".
			if (weblink.toLowerCase().contains("DownloadItemAsPdf".toLowerCase()))
			{
				this.filename = d.getTime()+".pdf";
			}
				
			else if (weblink.toLowerCase().contains("markup".toLowerCase()))
				this.filename = d.getTime()+".pdf";

			// Quotes are stripped and slashes turned into dashes so the name stays one path
			// segment under the cache directory.
			this.filename = this.filename.replace("\"", "");
			this.filename = this.filename.replaceAll("/", "-");
			String fullName = IQUtils.getCachedFileName(this.filename);
			
			// With no dot in the path, the extension comes from the "fileformat" query parameter;
			// if that parameter is absent, getQueryParameter returns null and the text "null"
			// becomes the extension.
			int idx = fullName.lastIndexOf(".");
			if (idx == -1)
			{
				Uri uri = Uri.parse(weblink);
				String ext = uri.getQueryParameter("fileformat");
				fullName = fullName.concat("." + ext);
			}
			
			// replaceFirst takes a regular expression and changes only the first match, so
			// "clip.3gp" becomes "clip.mp4".
			fullName = fullName.replaceFirst(".mp3", ".mp4");	
			fullName = fullName.replaceFirst(".MP3", ".MP4");	
			
			fullName = fullName.replaceFirst(".3gp", ".mp4");	
			fullName = fullName.replaceFirst(".3GP", ".MP4");	
			
			localcopy = fullName;
			
			File tmpFile = new File(fullName);
			if (!tmpFile.exists())
			{
				tmpFile.createNewFile();
			}
				
			fos = new FileOutputStream(fullName);
			int chunk = 1024;
			int moveit = 0;	
			
			byte[] data = new byte[1024];
			// The digest is updated with exactly the bytes written to the file, so the signature
			// matches the saved copy.
			MessageDigest md = MessageDigest.getInstance("MD5");
	        int x = 1;
	        
	        if (_progress != null)
	        {
	        	_progress.initializeProgressBar("Downloading...");
	        }
	        
	        while (x > 0) 
	        {
	        	x = is.read(data, 0, chunk);
	        	if (x > 0)
	        	{
	        		fos.write(data, 0, x);
	        		md.update(data, 0, x);
	        		moveit += x;
	        		
	        		// calculate our progress
	        		if (moveit % 10000 == 0 && _progress != null)
	        		{
	        			// Both arguments are in 1024-byte units, and an update fires only when the
	        			// byte total is an exact multiple of 10000; at 20000 bytes it passes
	        			// (length/1024, 19).
	        			_progress.updateProgress((int)((float)length / (float)chunk), (int)((float)moveit / (float)chunk));
	        		}
	        	}
	        }
	        
	        if (_progress != null)
	        {
	        	_progress.finish();
	        }
	        
	        InputStream dis = null;
	    	try 
	    	{
	    	  dis = new DigestInputStream(is, md);
	    	} 
	    	catch (Throwable t)
	    	{
	    		is.close();
	    		throw t;
	    	}
			
	    	dis.close();
			byte[] digest = md.digest();
			
	    	dis.close();
	    	fos.close();
	    	
	    	// A signature preset through setSignature is kept; otherwise the hex of the computed
	    	// digest is stored.
	    	if (null == signature)
	    	{
	    		signature = toHex(digest);
	    	}
		}
		catch (Exception e)
		{
			// Any failure, including a bad URL, a null MIME type or a write error, leaves
			// successFlag false and shows the exception text to the user.
			Log.e(TAG, "Exception", e);
			successFlag = false;
			
			showDialog(e.toString());
			return;
		}
		
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException ex)
				{
					Log.e(TAG, "IOException", ex);
				}
			}
			
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ex)
				{
					Log.e(TAG, "IOException", ex);
				}
			}
		}
		
		successFlag = true;
	}

	// Downloads the document as embedded content into a cached PDF file
	public void downloadFileAsContent(String url)
	 {
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		
		try 
		{
			//connect to the URL indicated
			conn = (HttpURLConnection) new URL(url+"&embedded=true").openConnection();
			// The URL is taken to already carry a query string, since "&embedded=true" is appended
			// to it, and the session here comes from IQUtils.SESSIONID rather than the zone
			// configuration.
			conn.setRequestProperty("Cookie", String.format("InQuestCollaboration=token=%s", IQUtils.SESSIONID));
			conn.setRequestMethod("GET");
			conn.connect();
			
			is = conn.getInputStream();
			// getContentLength returns -1 when the length is unknown, which makes the progress
			// total negative.
			long lengthOfFile = conn.getContentLength();
			int moveit = 0;

			Date d = new Date();
			// This path always saves under a timestamped .pdf name and takes nothing from the
			// response headers.
			this.filename = new String("File_"+d.getTime()+".pdf");
			
			String fullName = IQUtils.getCachedFileName(this.filename);
			localcopy = fullName;
			
			File tmpFile = new File(fullName);
			if (!tmpFile.exists())
			{
				tmpFile.createNewFile();
			}
				
			fos = new FileOutputStream(fullName);
				
			byte[] data = new byte[4096];
			MessageDigest md = MessageDigest.getInstance("MD5");
	        int x = 1;
	        
	        if (_progress != null)
	        {
	        	_progress.initializeProgressBar("Downloading...");
	        }
	        while (x > 0) 
	        {
	        	x = is.read(data, 0, 4096);
	        	if (x > 0)
	        	{
	        		fos.write(data, 0, x);
	        		md.update(data, 0, x);
	        		moveit += x;
	        		// calculate our progress
	        		if (moveit % 10000 == 0 && _progress != null)
	        		{
	        			// Same rule as in downloadFile but in 4096-byte units: at 40000 bytes the
	        			// call is (length/4096, 9).
	        			_progress.updateProgress((int)((float)lengthOfFile / 4096f), (int)((float)moveit / 4096f));
	        		}
	        	}
	        }
	        
	        if (_progress != null)
	        {
	        	_progress.finish();
	        }
	        
	        InputStream dis = null;
	    	dis = new DigestInputStream(is, md);
			
	    	dis.close();
			byte[] digest = md.digest();
			
	    	if (null == signature)
	    	{
	    		signature = toHex(digest);
	    	}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception", e);
			successFlag = false;
			
			showDialog(e.toString());
			return;
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException ex)
				{
					Log.e(TAG, "IOException", ex);
				}
			}
			
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ex)
				{
					Log.e(TAG, "IOException", ex);
				}
			}
		}
		
		successFlag = true;
	}
	
	public String getFileName()
	{
		return this.filename;
	}	

	public String getSignature()
	{
		return signature;
	}
	
	/**
	 * Two lowercase hex digits per byte, so a 16-byte MD5 gives 32 characters; a negative byte
	 * such as -1 prints as "ff".
	 */
	private static String toHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
		{
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
	
	/**
	 * Set this before downloading to keep a known signature, because the download methods do not
	 * overwrite a non-null one.
	 */
	public void setSignature(String stmp)
	{
		this.signature = new String(stmp);
	}
	
	/**
	 * Returns the same value as getFileName.
	 */
	public String getClosestMatch()
	{
		return this.filename;
	}
	
	/**
	 * Returns the first match in a fixed order. The URL is checked first for PDF download actions,
	 * then the MIME type for text/html, then substrings in either the MIME type or the URL, then
	 * exact MIME types, with ".bin" as the default. The order decides ties: "image/jpeg" does not
	 * contain "jpg" and so reaches ".jpeg", any "mp3" maps to ".mp4", and an "officedocument" type
	 * matches "doc" first. A null stmp throws.
	 */
	public String getExtension(String stmp,String url)
	{
		if(url.toLowerCase().contains("DownloadItemAsPdf".toLowerCase()))
			return ".pdf";
		else if(url.toLowerCase().contains("DownloadReportAsPDF".toLowerCase()))
			return ".pdf";
		else if(stmp.toLowerCase().contains("text/html"))
			return ".html";
		else if (stmp.toLowerCase().contains("pdf") || url.toLowerCase().contains("pdf"))
			return ".pdf";
		else if (stmp.toLowerCase().contains("txt") || url.toLowerCase().contains("txt"))
			return ".txt";
		else if (stmp.toLowerCase().contains("doc") || url.toLowerCase().contains("doc"))
			return ".doc";
		else if(stmp.toLowerCase().contains("jpg") || url.toLowerCase().contains("jpg"))
			return ".jpg";
		else if (stmp.toLowerCase().contains("jpeg") || url.toLowerCase().contains("jpeg"))
			return ".jpeg";
		else if (stmp.toLowerCase().contains("png") || url.toLowerCase().contains("png"))
			return ".png";
		else if (stmp.toLowerCase().contains("gif") || url.toLowerCase().contains("gif"))
			return ".gif";
		else if (stmp.toLowerCase().contains("mpg") || url.toLowerCase().contains("mpg"))
			return ".mpg";
		else if (stmp.toLowerCase().contains("mpeg") || url.toLowerCase().contains("mpeg"))
			return ".mpeg";
		else if (stmp.toLowerCase().contains("avi") || url.toLowerCase().contains("avi"))
			return ".avi";
		else if (stmp.toLowerCase().contains("bmp") || url.toLowerCase().contains("bmp"))
			return ".bmp";
		else if (stmp.toLowerCase().contains("dat") || url.toLowerCase().contains("dat"))
			return ".dat";
		else if (stmp.toLowerCase().contains("mp3") || url.toLowerCase().contains("mp3"))
			return ".mp4";
		else if (stmp.toLowerCase().contains("wmv") || url.toLowerCase().contains("wmv"))
			return ".wmv";
		else if (stmp.toLowerCase().contains("3gp") || url.toLowerCase().contains("3gp"))
			return ".3gp";
		else if (stmp.toLowerCase().contains("htm") || url.toLowerCase().contains("htm"))
			return ".html";
		else if (stmp.toLowerCase().contains("application/msword"))
			return ".doc";
		else if (stmp.toLowerCase().contains("application/postscript"))
			return ".ps";
		else if (stmp.toLowerCase().contains("application/rtf"))
			return ".rtf";
		else if (stmp.toLowerCase().contains("application/octet-stream"))
			return ".bin";
		else if (stmp.toLowerCase().contains("application/vnd.ms-powerpoint"))
			return ".ppt";
		else if (stmp.toLowerCase().contains("application/x-compressed"))
			return ".tgz";
		else if (stmp.toLowerCase().contains("application/vnd.ms-powerpoint"))
			return ".ppt";
		else if (stmp.toLowerCase().contains("application/x-gtar"))
			return ".gtar";
		else if (stmp.toLowerCase().contains("application/x-gzip"))
			return ".gz";
		else if (stmp.toLowerCase().contains("application/x-javascript"))
			return ".js";
		else if (stmp.toLowerCase().contains("application/x-shockwave-flash"))
			return ".swf";
		else if (stmp.toLowerCase().contains("application/x-tar"))
			return ".tar";
		else if (stmp.toLowerCase().contains("application/zip"))
			return ".zip";
		else if (stmp.toLowerCase().contains("audio/x-mpegurl"))
			return ".m3u";
		else if (stmp.toLowerCase().contains("image/tiff"))
			return ".tiff";
		else if (stmp.toLowerCase().contains("application/x-tar"))
			return ".tar";
		else if (stmp.toLowerCase().contains("video/quicktime"))
			return ".mov";
		else if (stmp.toLowerCase().contains("video/x-msvideo"))
			return ".avi";
		else if (stmp.toLowerCase().contains("audio/x-wav"))
			return ".wav";
		else
			return ".bin";
	}
	
	/**
	 * Replaces the name that the download methods derived.
	 */
	public void setFileName(String file)
	{
		this.filename = file;
	}
	
	/**
	 * Reflects only the most recent call to either download method.
	 */
	public boolean isSuccess()
	{
		return successFlag;
	}
}
