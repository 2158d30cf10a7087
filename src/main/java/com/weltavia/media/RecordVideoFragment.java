/*
 * Shows a live camera preview and records video from it, toggled by the floating action button.
 * onCreateView opens the camera through safeCameraOpenInView and resetCameraAndPreview, which bind
 * a new VideoRecord to the camera and put a new AnyCameraPreview into the preview frame. If no
 * camera opens, the view is returned with no listener on the button. The listener either starts
 * encoding to a new file with the preview's orientation or stops it, flipping isRecoring, the icon
 * and the timer together. releaseCameraAndPreview runs on pause, on destroy and before each
 * reopen; onResume reopens the camera once a view exists.
 */
package com.weltavia.media;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQUtils;

import java.io.IOException;

public class RecordVideoFragment extends BaseFragment
{
    private static final String TAG = "RecordVideoFragment";

    private Constants.Source source = Constants.Source.LOCAL;
    private Constants.MediaSource mediaSource = Constants.MediaSource.CAMERA;
    private Constants.MediaType mediaType = Constants.MediaType.RECORDING;

    /**
     * Together with videoRecord, replaced on each successful reset; both belong to the camera
     * currently held in mCamera.
     */
    private AnyCameraPreview mPreview;
    private Camera mCamera;

    /**
     * Kept so that onResume can reopen the camera into the same view; null until onCreateView
     * runs.
     */
    private View mCameraView;

    /**
     * Set only after startEncoding returns without throwing; it drives both the button toggle and
     * what the release path does.
     */
    private boolean isRecoring = false;

    private VideoRecord videoRecord;

    public RecordVideoFragment()
    {
    }

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static RecordVideoFragment newInstance(int sectionNumber)
    {
        RecordVideoFragment fragment = new RecordVideoFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_SECTION_NUMBER", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.ac_mediaactivity_mainlayout, container, false);

        super.setupBottomToolbar(view, source);

        // With no camera the button gets no listener, so tapping it does nothing.
        if (!safeCameraOpenInView(view))
        {
            Log.d("CameraGuide", "Error, Camera failed to open");
            return view;
        }

        final FloatingActionButton captureButton = (FloatingActionButton) view.findViewById(R.id.ac_action_fabbutton);
        captureButton.setImageResource(R.drawable.ic_videocam_white_48dp);

        // OnClickListener for floating action button
        captureButton.setOnClickListener(new View.OnClickListener()
        {
            // start or stop the video recording
            public void onClick(View v)
            {
                try
                {
                    // stop when recording, otherwise start recording a video
                    if (isRecoring)
                    {
                        // Flag, icon and timer are reset before stopEncoding, so a throwing stop
                        // still leaves the button idle.
                        captureButton.setImageResource(R.drawable.ic_videocam_white_48dp);
                        isRecoring = false;
                        stopTimer();
                        videoRecord.stopEncoding();
                    }
                    else
                    {
                        // Each start writes to a new file name.
                        String filename = IQUtils.getVideoFileName();

                        // If startEncoding throws, the lines after it are skipped and the catch
                        // logs the error, so icon and flag stay idle.
                        videoRecord.startEncoding(filename, mPreview.getTempOrientation());
                        captureButton.setImageResource(R.drawable.ic_stop_white_48dp);
                        isRecoring = true;
                        startTimer();
                    }

                }
                catch (Exception e)
                {
                    Log.e(TAG, "Exception", e);
                }
            }
        });

        return view;
    }

    private boolean safeCameraOpenInView(View camview)
    {
        // Stored before the reset, because resetCameraAndPreview reads mCameraView.
        mCameraView = camview;
        boolean qOpened = resetCameraAndPreview();
        // The toolbar is set up again here whether or not the camera opened.
        setupBottomToolbar(mCameraView, source);
        return qOpened;
    }

    // open the currently configured camera and attach a new preview to the view
    public boolean resetCameraAndPreview()
    {
        // release any camera held before opening a new one
        releaseCameraAndPreview();

        // null when the camera could not be opened
        mCamera = AnyCameraPreview.getCameraInstance(((AnyConnectMediaActivityMaterial) getActivity()).getCurrentCameraConfig());
        // When this is false nothing below runs, so videoRecord and mPreview keep whatever they
        // held before.
        boolean qOpened = (mCamera != null);

        if (qOpened)
        {
            // A new VideoRecord is needed because the previous camera was released by the call
            // above.
            videoRecord = new VideoRecord(mCamera);

            mPreview = new AnyCameraPreview(getActivity().getBaseContext(), mCamera, mCameraView);
            super.setupZoomListeners(mCameraView, mPreview, true);
            final FrameLayout preview = (FrameLayout) mCameraView.findViewById(R.id.ac_photo_camera_preview);

            // Drops any earlier preview, so only the one tied to the new camera stays in the
            // frame.
            preview.removeAllViews();
            preview.addView(mPreview);
            preview.setClipChildren(true);

            mPreview.startCameraPreview();
        }
        return qOpened;
    }

    @Override
    public void onPause()
    {
        releaseCameraAndPreview();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reopens only when a release has nulled the camera and onCreateView has already stored a
        // view.
        if (mCamera == null && mCameraView != null)
        {
            resetCameraAndPreview();
        }
    }

    @Override
    public void onDestroy()
    {
        releaseCameraAndPreview();
        super.onDestroy();
    }

    private void releaseCameraAndPreview()
    {
        if (mCamera != null)
        {
            // Encoding is stopped before the camera is released, since stopEncoding resets the
            // recorder and locks the camera back.
            if (isRecoring)
            {
                stopTimer();
                isRecoring = false;
                View view = getView();
                if (view != null)
                    ((FloatingActionButton) view.findViewById(R.id.ac_action_fabbutton)).setImageResource(R.drawable.ic_videocam_white_48dp);
                try
                {
                    videoRecord.stopEncoding();
                }
                catch (IOException | RuntimeException e)
                {
                    Log.e(TAG, "Exception", e);
                }
            }

            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // Runs whatever mCamera was, so the preview is cleaned up on every call, repeated ones
        // included.
        if (mPreview != null)
        {
            mPreview.destroyDrawingCache();
            mPreview.releaseCamera();
        }
    }
}
