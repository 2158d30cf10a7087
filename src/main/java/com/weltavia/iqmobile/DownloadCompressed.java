package com.weltavia.iqmobile;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.UpdateScripts.ScriptRunnerEngine;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.service.Configuration;
import com.weltavia.service.PollingHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class DownloadCompressed {

	public static final String TAG = "DownloadCompressed";

	// Whether the zone is already installed (update) or not (new installation).
	private boolean IsZoneExists;

	// To get the current plugin instance.
	IQMobile pluginInstance = null;

	// Callback that was passed for downloading the html version.
	GenericCallBackHandler _callback = null;

	// To hold the version param
	String mVersion = "";

	String mSiteName = null;

	// To load corresponding zone html.
	boolean mloadZone = false;

	/*
	 * Constructor to set the plugin instance and plugin callback.
	 */
	public DownloadCompressed(IQMobile callbackContext_,
			GenericCallBackHandler callback) {
		pluginInstance = callbackContext_;
		_callback = callback;

	}

	/*
	 * Method to download the version
	 */
	public boolean downloadVersion(String mZoneName, String version,
			final String siteUrl, boolean isexists) {

		//to lowercase the zonename
		mZoneName= mZoneName.toLowerCase();
		
		mVersion = version;

		mSiteName = mZoneName;

		this.IsZoneExists=isexists;

		Resources res = pluginInstance.getResources();

		if (Configuration.isDatabaseRefreshed()) {
			IQUtils.updateProgressMessage("Reinitializing this device...", "",
					IQUtils.MAX_PERCENTAGE, false, false, pluginInstance);

		} else if (Configuration.isAppZoneReInitialized()) {
			IQUtils.updateProgressMessage(res
					.getString(R.string.reinitilization_server_call_msg), "",
					IQUtils.MAX_PERCENTAGE, false, false, pluginInstance);

		} else if (IsZoneExists) {
			Configuration.writeAppInstallLog(IQMobile.appMobile.getResources()
					.getString(R.string.Making_request_update_HIL_pkg));

			IQUtils.updateProgressMessage("", "", 0, false, false,
					pluginInstance);
		} else {

			Configuration.writeAppInstallLog(IQMobile.appMobile.getResources()
					.getString(R.string.Making_request_download_HIL_pkg));

			IQUtils.updateProgressMessage(res
					.getString(R.string.progress_initialize_title), "", 0,
					false, false, pluginInstance);

		}

		pluginInstance.runOnUiThread(new Runnable() {
			public void run() {

				unzipFile(siteUrl);

			}
		});

		return true;

	}

	/*
	 * Once the version is dowloaded then finally load the corresponding zone
	 * html.
	 */
	public boolean loadVersionHtml() throws Exception {

		String hilName = IQUtils.getHilVersionHtmlName(pluginInstance,
				mVersion);


		// Check whether Hil folder exists or not before loading it.
		if (!IQUtils.checkHilVersionFolder(pluginInstance, mVersion)) {

			failedToDownloadVersion();

			return false;
		}

		// Get the name of the HIL version to be loaded into the webview.
		String loadUrl = hilName + "?fromhilsite=" + mSiteName + "&fromhilsession=" + IQUtils.SESSIONID;


		// to load corresponding zone if user click on Zone item/zone ID hyper
		// link
		if (IQMobile.ViewSmartItem == true && mloadZone == true) {

			loadUrl = loadUrl + IQUtils.URL;

			IQMobile.ViewSmartItem = false;
		}

		JSONObject data = new JSONObject();

		data.put("url", loadUrl);


		if(!Configuration.isAppZoneReInitialized() && !Configuration.isDatabaseRefreshed())
		{
			if(IsZoneExists)
			{
				Configuration.setAppReinitializeState(Constants.AppReinitializeState.STATE_APP_UPDATE.getReinitializeDeviceState());
				IQUtils.cancelProgress(IQMobile.appMobile);

			}
			else
			{
				Configuration.setAppReinitializeState(Constants.AppReinitializeState.STATE_NEW_INSTALLATION.getReinitializeDeviceState());

			}
		}

		_callback.onSuccess(data);

		return true;
	}

	/*
	 * Show alert dialog when downloading the version fails.
	 */
	public boolean failedToDownloadVersion() {

		IQUtils.deleteHilVersionFolder(pluginInstance, mVersion);

		IQUtils.showErrorDialog(pluginInstance);

		_callback.onFailed(new Exception("Failed to download Hil version"));
		return false;
	}

	public void unzipFile(String Siteurl) {
		try {

			myHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0: { // when download is successful
						try {
							// the package is unzipped so set the marker.
							PollingHandler.SetIntialStatusHilPkgDownloadCompleted();

							Configuration
									.writeAppInstallLog(IQMobile.appMobile
											.getResources().getString(
													R.string.Unzip_HIL_pkg));

							loadVersionHtml();

							// delete the HIL version folder
							IQUtils.deleteHilVersionFolder(pluginInstance,
									mVersion);

							// Run scripts
							UpdateScripts();

						}

						catch (Exception ex) {

							Log.e(TAG, "Exception", ex);

							// Handle failed download.
							failedToDownloadVersion();

						}
					}
						break;

					case 3: {

						failedToDownloadVersion();
					}
						break;

					}
					super.handleMessage(msg);
				}
			};

			Thread download = new Thread(new UnZip(Siteurl, mVersion));
			download.start();
		} catch (Exception ex) {
			Log.e(TAG, "Exception", ex);

			// Handle failed download.
			failedToDownloadVersion();

		}

	}

	/**
	 * Rejects zip entries that resolve outside the destination directory.
	 */
	private void ensureZipPathSafety(final File outputFile, final String destDirectory) throws Exception {
		File f = new File(destDirectory);
		String canonicalDestinationPath = f.getCanonicalPath();

		String canonicalOutputPath = outputFile.getCanonicalPath();
		String destinationPrefix = canonicalDestinationPath.endsWith(File.separator)
				? canonicalDestinationPath : canonicalDestinationPath + File.separator;
		if (!canonicalOutputPath.equals(canonicalDestinationPath)
				&& !canonicalOutputPath.startsWith(destinationPrefix)) {
			throw new Exception(
					String.format("Found Zip Path Traversal Vulnerability with %s", canonicalOutputPath));
		}
	}

	/**
	 * Runs the update scripts unless the database is empty.
	 */
	private void UpdateScripts() {
		// Skip when the DB was just initialized and has no records
		if (Configuration.IsDatabaseEmpty == false) {
			ScriptRunnerEngine sr = new ScriptRunnerEngine();
			try {
				sr.runAllScripts();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	static Handler myHandler;

	public class UnZip implements Runnable {
		File archive;

		String outputDir;

		String siteUrl;

		public UnZip(String siteurl, String version) {
			archive = new File(IQUtils.getHilVersionFile(pluginInstance,
					version));
			outputDir = Configuration.getCurrentZoneCodeDir();
			siteUrl = siteurl;
		}

		public

		void log(String logStatement) {
			Log.v("unzip", logStatement);
			Log.e("unzip", logStatement);
		}

		@SuppressWarnings("rawtypes")
		public void run() {
			try {
				if (!downloadFile(siteUrl)) {
					throw new IOException("Package download failed");
				}

				Log.d(TAG, String.format("Archive exists: %b",
						archive.exists()));

				if (archive.exists()) {
					Log.d(TAG,
							String.format("Size of Archive: %d bytes",
									archive.length()));
				}

				ZipFile zipfile = new ZipFile(archive);
				try {

				Enumeration e = zipfile.entries();

				while (e.hasMoreElements()) {

					ZipEntry entry = (ZipEntry) e.nextElement();

					try {

						unzipEntry(zipfile, entry, outputDir);

					} catch (IOException ioe) {
						log("Error while extracting file " + ioe);
						throw ioe;
					}
				}
				} finally {
					zipfile.close();
				}

				Message msg = new Message();
				msg.what = 0;
				myHandler.sendMessage(msg);

			} catch (Exception e) {

				Log.e(TAG, "exception", e);
				
				// write in to log.
				Configuration.writeAppInstallLog(  e.getMessage());
				
				Message msg = new Message();
				msg.what = 3;
				myHandler.sendMessage(msg);

				log("Error while extracting file " + archive);
			}
		}

		public boolean downloadFile(String fileURL) {
			boolean flag = false;
			// Total bytes downloaded and bytes read per chunk
			int bytes = 0, noOfbytes = 0;

			// the input stream that reads from the HTTP connection
			InputStream in = null;

			// the output stream that writes to the file
			FileOutputStream out = null;

			try {
				URL url = new URL(fileURL);

				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();

				// send the session token as a cookie
				urlConnection.setRequestProperty("Cookie",
						String.format("InQuestCollaboration=token=%s",
								IQUtils.SESSIONID));

				urlConnection.setAllowUserInteraction(false);

				// 10 mins.
				urlConnection.setConnectTimeout(10 * 60 * 1000);

				urlConnection.setReadTimeout(10 * 60 * 1000);

				urlConnection.setInstanceFollowRedirects(true);

				urlConnection.setRequestMethod("GET");

				urlConnection.connect();

				// use the URLConnection here
				in = urlConnection.getInputStream();

				// to download the package from server.
				int totalBytes = urlConnection.getContentLength();

				if (!archive.exists()) {

					archive.createNewFile();

				}

				out = new FileOutputStream(archive.getAbsolutePath());

				int percentage = 0;

				// buffer for writing file
				byte buffer[] = new byte[IQUtils.MAXBYTES];

				{

					// read a buffer at a time
					while ((noOfbytes = in.read(buffer, 0, IQUtils.MAXBYTES)) > 0) {

						// write the bytes read to the output stream
						out.write(buffer, 0, noOfbytes);

						bytes += noOfbytes;

						if (totalBytes == -1) {
							// length unknown, no percentage to show
						} else if (Configuration.isDatabaseRefreshed()
								|| Configuration.isAppZoneReInitialized()) {

							// The first MAX_PERCENTAGE is already done, so the
							// download covers the remaining 30 %
							percentage = (int) (((float) bytes / totalBytes) * 30);

							// display percentage in UI on top of MAX_PERCENTAGE.
							IQUtils.updateProgressPercentage((IQUtils.MAX_PERCENTAGE + percentage), pluginInstance);
						} else {

							if (!IsZoneExists) {
								// this is the main percentage
								// porgression.(initialization)
								percentage = (int) (((float) bytes / totalBytes) * 50);

							}

							else {
								// this is the main percentage
								// porgression.(bootstrap)
								percentage = (int) (((float) bytes / totalBytes) * 99);

							}

							IQUtils.updateProgressPercentage(percentage,pluginInstance);
						}

						flag = true;

					}

				}

				Log.d(TAG, String.format("Downloaded %d bytes from %s", bytes,
						fileURL));

				return flag;

			} catch (Exception e) {

				// write in to log.
				Configuration.writeAppInstallLog(e.getMessage());

				IQUtils.showErrorDialog(pluginInstance);

				flag = false;

			} finally {

				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {

					Log.e(TAG, "IOException", e);

				}
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {

					Log.e(TAG, "IOException", e);

				}
			}
			return flag;
		}

		private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {

			File outputFile = new File(outputDir, entry.getName());
			try
			{	ensureZipPathSafety(outputFile,outputDir);
			} catch(Exception e){ e.printStackTrace(); return; }

			if (entry.isDirectory()) {
				createDir(outputFile);
				return;
			}

			if (!outputFile.getParentFile().exists()) {
				createDir(outputFile.getParentFile());
			}

			BufferedInputStream inputStream = new BufferedInputStream(
					zipfile.getInputStream(entry));
			BufferedOutputStream outputStream;
			try {
				outputStream = new BufferedOutputStream(
						new FileOutputStream(outputFile));
			} catch (IOException ioe) {
				inputStream.close();
				throw ioe;
			}

			try {
				int offset = 0;
				// buffer for writing file
				byte buffer[] = new byte[IQUtils.MAXBYTES];

				// forcing to max value
				int count = IQUtils.MAXBYTES;

				while ((offset = inputStream.read(buffer, 0, count)) != -1) {
					outputStream.write(buffer, 0, offset);
				}

			} finally {
				outputStream.close();
				inputStream.close();
			}
		}

		private void createDir(File dir) {
			log("Creating dir " + dir.getName());

			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					throw new RuntimeException("Can not create dir " + dir);
				}
			}
		}
	}

}
