/*
 * Shows a full-screen progress dialog that the user cannot dismiss, and switches it between a
 * progress state (animated GIF logo and percentage) and an alert state (retry and close buttons).
 * newInstance packs the title, message, percentage and flags into the arguments. onCreate copies a
 * raw GIF into a cache folder, and onCreateView then reads the arguments to pick which section to
 * show. Callers update the visible dialog through the public setters. Button clicks clear install
 * state, switch to a backup folder when one exists, and then retry, cancel an upload or end the
 * process, depending on the static upload flag that every instance shares.
 */
package com.weltavia.iqmobile;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weltavia.GifDecoder.GifImageView;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.core.NetworkUtils;
import com.weltavia.service.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProgressDialogFragment extends DialogFragment implements
		View.OnClickListener {

	private static final String ARG_TITLE = "initializeMsg";
	private static final String ARG_MSG = "message";
	private static final String ARG_PERCENTAGE = "percentage";
	private static final String ARG_SHOW_ALERT = "showAlert";
	private static final String ARG_CONTENT_UPLOAD = "contentUpload";

	private TextView mProgressTitle;
	private TextView mProgressMessage;
	private TextView mProgressPercentage;
	private LinearLayout mAlertView;

	private LinearLayout mRetryOrCancel;

	private Button mCloseAction;
	private ImageView mImageFailureAlert;

	private TextView mAlertMsg;
	private Button mRetryAction;
	private Button mCloseApp;
	private RelativeLayout mProgressBar;
	public static final String TAG = "ProgressDialogFragment";

	/**
	 * Set in copyGifFileTocacheDir when a raw resource named GIF_NAME exists; it decides whether
	 * the GIF is loaded in onCreateView and stopped in hideAnimationLogo.
	 */
	private boolean mIsGifResIdentifierAvailable;

	/**
	 * Cached GIF location, set both when copying and in openSample; onResume starts the animation
	 * only while this is non-null.
	 */
	private File file;

	private static String GIF_NAME = "applogo";

	private FrameLayout mGifFrameLayout;
	private GifImageView mGifImageView;
	/**
	 * Static, so all instances share it and the last writer wins; it switches onClick between
	 * cancelling an upload and exiting, and changes which branch setProgressAlert takes.
	 */
	public static boolean mIsFileUploadOperation;
	private ScrollView view_id;
	private ImageView mAppLogo;

	/**
	 * The percentage selects the progress display: 0 or more shows the bar with text such as
	 * "25%", -100 shows the bar with blank text, and other negatives leave the bar as the layout
	 * defines it.
	 */
	public static ProgressDialogFragment newInstance(String initializeMsg,
			String msg, boolean show, int mProgress, boolean showAlertView,
			boolean contentUpload) {
		ProgressDialogFragment mProgressDialogFragment = new ProgressDialogFragment();

		Bundle args = new Bundle();
		args.putString(ARG_TITLE, initializeMsg);
		args.putString(ARG_MSG, msg);
		args.putInt(ARG_PERCENTAGE, mProgress);
		args.putBoolean(ARG_SHOW_ALERT, showAlertView);
		// The upload flag goes into the bundle and into a static field, which the most recently
		// created dialog decides.
		args.putBoolean(ARG_CONTENT_UPLOAD, contentUpload);
		mIsFileUploadOperation = contentUpload;

		mProgressDialogFragment.setArguments(args);

		return mProgressDialogFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Reading the flag back from the arguments restores this instance's value, since
			// another newInstance call may have overwritten the static field.
			mIsFileUploadOperation = getArguments().getBoolean(ARG_CONTENT_UPLOAD);
		}
		// Back presses and outside touches do not close the dialog, so it ends only through the
		// buttons or code.
		setCancelable(false);
		// Must run before onCreateView, which checks mIsGifResIdentifierAvailable; it uses
		// getActivity, so the fragment must already be attached.
		copyGifFileTocacheDir();
		setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View mView = inflater.inflate(R.layout.ac_progress_dialog, container,
				false);
		view_id = (ScrollView) mView.findViewById(R.id.view_id);
		mGifFrameLayout = (FrameLayout) mView.findViewById(R.id.gifLayout);
		mGifFrameLayout.setVisibility(View.VISIBLE);
		mGifImageView = (GifImageView) mView.findViewById(R.id.giflogo);
		mAppLogo= (ImageView) mView.findViewById(R.id.logo);
		// View.setBackground exists only from API 16, so older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < 16) {
			mAppLogo.setBackgroundDrawable(getResources().getDrawable(R.drawable.applogo));
		} else {
			mAppLogo.setBackground(getResources().getDrawable(R.drawable.applogo));
		}
		
		
		
		mProgressTitle = (TextView) mView.findViewById(R.id.progress_Title);
		mProgressMessage = (TextView) mView.findViewById(R.id.progress_Message);
		mProgressBar = (RelativeLayout) mView.findViewById(R.id.circularprogress);
		mProgressPercentage = (TextView) mView
				.findViewById(R.id.text_percentage);

		mAlertView = (LinearLayout) mView.findViewById(R.id.alert_view);
		mRetryOrCancel = (LinearLayout) mView
				.findViewById(R.id.retryOrCancel);

		mCloseAction = (Button) mView.findViewById(R.id.close_action);
		mCloseAction.setOnClickListener(this);

		mImageFailureAlert = (ImageView) mView.findViewById(R.id.alertImage);
		mAlertMsg = (TextView) mView.findViewById(R.id.alert_msg);

		mRetryAction = (Button) mView.findViewById(R.id.retry_action);
		mRetryAction.setOnClickListener(this);

		mCloseApp = (Button) mView.findViewById(R.id.close_app);
		mCloseApp.setOnClickListener(this);

		if (mIsGifResIdentifierAvailable) {
			openSample(GIF_NAME);
		}

		if (getArguments() != null) {
			Bundle params = getArguments();
			mProgressTitle.setText(params.getString(ARG_TITLE));
			String msg = params.getString(ARG_MSG);
			// The message line is hidden by default and shown only when the argument is non-empty.
			mProgressMessage.setVisibility(View.GONE);

			if (!IQUtils.empty(msg)) {
				mProgressMessage.setVisibility(View.VISIBLE);
				mProgressMessage.setText(params.getString(ARG_MSG));
			}

			// The alert flag takes priority: with showAlert true and percentage 40, the alert
			// appears and no "40%" text is set.
			if (params.getBoolean(ARG_SHOW_ALERT)) {
				mAlertView.setVisibility(View.VISIBLE);
				mRetryOrCancel.setVisibility(View.VISIBLE);
			} else if (params.getInt(ARG_PERCENTAGE) >= 0) {
				mProgressBar.setVisibility(View.VISIBLE);

				mProgressPercentage.setText(getArguments().getInt(
						ARG_PERCENTAGE)
						+ "%");
			} else if (params.getInt(ARG_PERCENTAGE) == -100) {
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressPercentage.setText("");
			}

			// During an upload the close_app button becomes a visible Cancel button, and onClick
			// then cancels the upload instead of exiting.
			if (mIsFileUploadOperation) {
				mCloseApp.setText(getResources().getString(
						R.string.button_cancel));
				mCloseApp.setVisibility(View.VISIBLE);
			}
		}

		return mView;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onClick(View v) {

		int mAppCurrentState = Configuration.getAppInstallState();
		switch (v.getId()) {
		case R.id.close_action:
		case R.id.close_app:
			// If a backup folder exists, the app switches to it instead of deleting anything;
			// otherwise an unfinished install loses its zone data and state file, so the next
			// start begins from scratch.
			if(isBackUpDirExists())
			{
				
					IQUtils.pointToBackUpDir();
			}
			else 
			{
				if (mAppCurrentState != Constants.AppInstallState.INSTALL_STATE_COMPLETE
						.ordinal()) {
					IQMobile.deleteZoneData();
					IQUtils.deleteFile(Configuration
							.getCurrentAppStateFilePath());
				}
			}

			
			// Cancelling an upload needs the host activity to be an IQMobile; any other case
			// finishes the activity and ends the whole process.
			if (mIsFileUploadOperation) {
				IQUtils.cancelProgress(((IQMobile)getActivity()));
			} else {
				getActivity().finish();
				System.exit(0);
			}

			break;

		case R.id.retry_action:

			try {
				// Online, an unfinished install also has its refresh and re-initialization flags
				// reset before it retries through the backup folder or zone central; offline, the
				// same data is removed, but without a backup the dialog can only offer the close
				// message.
				if (NetworkUtils.isNetworkAvailable(getActivity()
						.getApplicationContext())) {
					if (mAppCurrentState != Constants.AppInstallState.INSTALL_STATE_COMPLETE
							.ordinal()) {
						
						IQMobile.deleteZoneData();
						
						Configuration.setDatabaseRefreshExecuting(false);
						Configuration.setAppZoneReInitializationFlag(false);
						IQUtils.deleteFile(Configuration
								.getCurrentAppStateFilePath());
					}

					if(isBackUpDirExists())
					{
						UpdateAppViewIfBackUpDirExists();
					}
					else 
					{
						IQMobile.redirectToZoneCentral();
						
					}

					
				} else {

					if (mAppCurrentState != Constants.AppInstallState.INSTALL_STATE_COMPLETE
							.ordinal()) {
						IQMobile.deleteZoneData();
						
						IQUtils.deleteFile(Configuration
								.getCurrentAppStateFilePath());
						
					}
					
					if(isBackUpDirExists())
					{
						UpdateAppViewIfBackUpDirExists();
					}
					
					else 
					{
						enableKillApp(getResources().getString(
								R.string.progress_close_msg));
					}

				}
			} catch (Exception e) {
				// Any exception here, including one from the network check, is logged and leaves
				// the dialog unchanged.
				Log.e(TAG, "Exception", e);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * The null check lets callers use this before onCreateView has inflated the views.
	 */
	public void setProgressTitle(String message) {
		if (mProgressTitle != null)
			mProgressTitle.setText(message);
	}

	public void setProgressMessage(String message) {
		if (mProgressMessage != null)
			mProgressMessage.setText(message);
	}

	/**
	 * Only two combinations act: an error outside an upload shows retry/close with the static
	 * logo, and a non-error during an upload shows a completion view with an OK button and hides
	 * the failure image when the network is up. mAlertView being non-null is the sign that all
	 * views were inflated.
	 */
	public void setProgressAlert(boolean isError) {

		if (isError && mAlertView != null && !mIsFileUploadOperation) {

			mProgressBar.setVisibility(View.GONE);
			mProgressMessage.setVisibility(View.VISIBLE);
			mRetryOrCancel.setVisibility(View.VISIBLE);
			mAlertView.setVisibility(View.VISIBLE);

			hideAnimationLogo();
			showNormalAppLogo();

		} else if (!isError && mAlertView != null && mIsFileUploadOperation) {
			mProgressBar.setVisibility(View.GONE);
			mProgressMessage.setVisibility(View.VISIBLE);
			mCloseApp.setText(getString(R.string.button_ok));

			mAlertView.setVisibility(View.VISIBLE);
			mAlertMsg.setVisibility(View.GONE);

			try {
				if (NetworkUtils.isNetworkAvailable(getActivity()
						.getApplicationContext())) {
					mImageFailureAlert.setVisibility(View.GONE);
				}
			} catch (Exception e) {

			}
			hideAnimationLogo();
			showNormalAppLogo();

		}
	}
	private void showNormalAppLogo()
	{
		
		mAppLogo.setVisibility(View.VISIBLE);


	}

	/**
	 * -100 shows the bar with blank percentage text, while other negative values do nothing.
	 */
	public void setProgressBarVisibility(int progress) {

		if (progress >= 0 && mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			if (progress == -100) {
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressPercentage.setVisibility(View.VISIBLE);
				mProgressPercentage.setText("");
			}
		}
	}

	/**
	 * Negative values are ignored, so passing -100 here keeps the previous percentage text.
	 */
	public void setProgressPercentage(int progress) {
		if (mProgressPercentage != null && progress >= 0)
			mProgressPercentage.setText(progress + "%");
	}

	/**
	 * Puts the dialog in a final state where only the message and the close button remain;
	 * pressing close then runs the exit or cancel path in onClick.
	 */
	public void enableKillApp(String closeMsg) {
		mProgressMessage.setText(closeMsg);
		mProgressMessage.setVisibility(View.VISIBLE);
		mProgressTitle.setVisibility(View.GONE);
		mAlertView.setVisibility(View.GONE);
		mRetryOrCancel.setVisibility(View.GONE);
		mCloseApp.setVisibility(View.VISIBLE);
	}

	public void setButtonLabel(String label) {
		mCloseApp.setText(label);
		mProgressBar.setVisibility(View.GONE);
		mProgressMessage.setVisibility(View.GONE);
	}
	@Override
	public void onResume() {
		Log.e("DEBUG", "onResume of HomeFragment");
		super.onResume();
		// The GIF plays only when it was cached and the bar is showing; otherwise, for example
		// after an alert, the static logo replaces the animation.
		if(file != null && mProgressBar.getVisibility()==View.VISIBLE){
			mAppLogo.setVisibility(View.GONE);
		mGifImageView.play();
		}else
		{
			hideAnimationLogo();
			showNormalAppLogo();
		}
		

		if (getDialog() != null) {

			/** Sticky immersive mode, with the layout extending behind the status bar **/
			View decorView = getDialog().getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOptions);

		}

	}

	private void hideAnimationLogo() {
		// The GIF is stopped only when it was loaded, but its frame is always hidden.
		if (mIsGifResIdentifierAvailable)
			mGifImageView.stop();
		
			mGifFrameLayout.setVisibility(View.GONE);

	}

	/**
	 * Copies the raw GIF into the cache only when the sizes differ, which avoids rewriting it on
	 * every dialog; it uses getActivity, so the fragment must be attached.
	 */
	public void copyGifFileTocacheDir() {
		int id = getActivity().getResources().getIdentifier(
				getActivity().getPackageName() + ":raw/" + GIF_NAME, null,
				null);

		// getIdentifier returns 0 when no resource matches.
		mIsGifResIdentifierAvailable = id > 0;

		if (!mIsGifResIdentifierAvailable)
			return;

		File rootDir = Configuration.getDir(
				Configuration.getCacheDir(getActivity()), "gif-cache");
		file = new File(rootDir, GIF_NAME + ".gif");
		InputStream is = getResources().openRawResource(id);
		// available() serves as the resource size; if it throws, the size stays 0.
		long fileSizeFromRawDir = 0;
		try {
			fileSizeFromRawDir = is.available();
		} catch (IOException e1) {

			e1.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		long fileSizeFromDir = 0;
		if (file.exists()) {
			fileSizeFromDir = file.length();
		}

		// A missing cache file counts as length 0, so a non-empty resource is copied; matching
		// lengths such as 2048 and 2048 skip the copy.
		if (fileSizeFromDir == fileSizeFromRawDir) {
			return;
		}
		InputStream in;
		OutputStream out;
		try {

			in = getResources().openRawResource(id);
			// FileOutputStream replaces any old file, and the loop copies 1024-byte chunks until
			// read returns -1.
			out = new FileOutputStream(file);
			// Copy the bits from input stream to output stream

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		try {
			// Blocks the calling thread for 500 ms after each copy attempt; from onCreate that is
			// the UI thread.
			Thread.sleep(500);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

	}

	/**
	 * The parameter shadows the field, hence this.file; the path matches the one
	 * copyGifFileTocacheDir writes, and playback is skipped when the cache root is null.
	 */
	private void openSample(String file) {

		File rootDir = Configuration.getCacheDir(getActivity()
				.getApplicationContext());
		if (rootDir != null) {
			File tmpDir = Configuration.getDir(rootDir, "gif-cache");
			this.file = new File(tmpDir, file + ".gif");

			mGifImageView.setFile(this.file);
			mGifImageView.play();
		}
	}
	/**
	 * Resets the dialog to a plain busy state (GIF playing, blank texts, bar showing, alert and
	 * buttons hidden) before reloading from the backup.
	 */
	private void updateProgressView()
	{
		mAppLogo.setVisibility(View.GONE);
		mGifFrameLayout.setVisibility(View.VISIBLE);
		mGifImageView.play();
		mProgressTitle.setText("");
		mProgressMessage.setText("");
		mProgressBar.setVisibility(View.VISIBLE);

		mProgressPercentage.setText("");
		mRetryOrCancel.setVisibility(View.GONE);
		mAlertView.setVisibility(View.GONE);
	
		
	}
	private boolean isBackUpDirExists()
	{
		
		return IQUtils.isDirExists(Configuration
				.getCurrentAppBackUpFolder());
		
	}
	
	/**
	 * Starts database initialization on the shared IQMobile.appMobile after pointing at the
	 * backup; if it throws, the dialog falls back to the close message.
	 */
	private void UpdateAppViewIfBackUpDirExists()
	
	{
		IQUtils.pointToBackUpDir();
		
		try {
			updateProgressView();
			IQMobile.appMobile.initializeDatabase(IQMobile.appMobile);
		} catch (Exception e) {
			e.printStackTrace();
			enableKillApp(getResources().getString(
					R.string.progress_close_msg));
		}
	}
	
@Override
public void onPause()
{
	super.onPause();
	// stopAll is static and stops every GifImageView; onResume restarts this one when its
	// conditions hold.
	GifImageView.stopAll();
	
}
/**
 * Rotation does not re-inflate the layout; only the scroll view background is set again from
 * resources for the new configuration.
 */
@Override
public void onConfigurationChanged(android.content.res.Configuration newConfig) {
	super.onConfigurationChanged(newConfig);

	LayoutInflater inflater = LayoutInflater.from(getActivity());
	ViewGroup parent = (ViewGroup) getView();
	populateViewForOrientation(inflater, parent);

}

private void populateViewForOrientation(LayoutInflater inflater,
		ViewGroup parent) {
	// view_id is null until onCreateView has run.
	if(view_id == null) return;


	if (Build.VERSION.SDK_INT >= 16) {
		view_id.setBackground(getResources().getDrawable(R.drawable.progress_background));
	} else {
		view_id.setBackgroundDrawable(getResources().getDrawable(R.drawable.progress_background));
	}

}


}
