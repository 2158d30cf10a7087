package com.weltavia.media;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import com.weltavia.iqmobile.IQUtils;

import java.io.IOException;
import java.util.List;

/**
 * Records camera video with one MediaRecorder reused across recordings. The camera is unlocked
 * while recording and relocked on stop.
 */
public class VideoRecord
{
    private static int FRAME_RATE = 30;
    private Camera mCamera;
    private boolean isRecording = false;
    private String videoFile = null;
    private int desiredwidth = 640;
    private int desiredheight = 360;

    public VideoRecord(Camera camera)
    {
        mrec = new MediaRecorder();
        mCamera = camera;
    }

    private MediaRecorder mrec;

    public void startEncoding(String filename, int orientation) throws IOException
    {
        isRecording = true;

        // MediaRecorder can take the camera only once it is unlocked, and the preview is stopped
        // first.
        mrec.setCamera(mCamera);
        mCamera.stopPreview();
        mCamera.unlock();

        mrec.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // Sources are set before setProfile, which sets the format and encoders. The frame rate
        // set after the profile overrides the profile's own rate.
        mrec.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

        mrec.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));

        mrec.setVideoFrameRate(FRAME_RATE);

        mrec.setOrientationHint(orientation);

        videoFile = filename;
        mrec.setOutputFile(filename);

        try {
            mrec.prepare();
            mrec.start();
        } catch (IOException | RuntimeException e) {
            // a recording that did not start hands the camera back and leaves nothing to stop
            mrec.reset();
            mCamera.lock();
            isRecording = false;
            throw e;
        }
    }

    /**
     * Returns the video sizes supported by the given camera.
     *
     * @param camera
     */
    public List<Camera.Size> getSupportedVideoSizes(Camera camera)
    {
        return camera.getParameters().getSupportedVideoSizes();
    }

    public void stopEncoding() throws IOException
    {
        if (isRecording)
        {
            try {
                mrec.stop();
            } catch (RuntimeException e) {
                // nothing was recorded yet, as right after the start: the camera is handed back
                // all the same and the recording ends
                mrec.reset();
                mCamera.lock();
                isRecording = false;
                throw e;
            }
            // reset returns the recorder to its initial state so the next startEncoding can
            // configure it again. lock then hands the camera back to the app.
            mrec.reset();
            mCamera.lock();

            isRecording = false;

            if (videoFile != null)
                IQUtils.saveTemporaryVideoThumbnailForMediaUi(videoFile);
        }
    }
}
