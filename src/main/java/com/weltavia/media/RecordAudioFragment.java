/*
 * Records microphone audio to a file, started and stopped with the floating action button. The
 * button listener calls recordAudio to build and start a MediaRecorder, and only on success
 * switches to the stop icon, starts the BaseFragment timer and sets isRecording; a second press
 * reverses icon, flag and timer and stops the recorder. releaseCameraAndPreview runs from onPause,
 * onDestroy and before each new recording, ending any recording in progress and releasing the
 * recorder. The recorder field and isRecording are the state these three paths share.
 */
package com.weltavia.media;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQUtils;

import java.io.IOException;

public class RecordAudioFragment extends BaseFragment
{
    private static final String TAG = "RecordAudioFragment";

    /**
     * Passed to the shared bottom toolbar setup in onCreateView.
     */
    private Constants.Source source = Constants.Source.LOCAL;
    private Constants.MediaSource mediaSource = Constants.MediaSource.CAMERA;
    private Constants.MediaType mediaType = Constants.MediaType.RECORDING;

    /**
     * Assigned by recordAudio and set back to null only by releaseCameraAndPreview, so a recorder
     * stopped by the button stays here until the next release.
     */
    MediaRecorder recorder = null;
    /**
     * Decides what the next button press does; true from a successful start until the button or
     * releaseCameraAndPreview stops the recording.
     */
    private boolean isRecording = false;

    public RecordAudioFragment()
    {
    }

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static RecordAudioFragment newInstance(int sectionNumber)
    {
        RecordAudioFragment fragment = new RecordAudioFragment();
        Bundle args = new Bundle();
        // The section number travels in the fragment's arguments bundle rather than a field.
        args.putInt("ARG_SECTION_NUMBER", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.ac_mediaactivity_mainlayout, container, false);
        // The preview frame gets no camera here; a microphone icon is placed in it instead.
        final FrameLayout imageHolder = (FrameLayout) view.findViewById(R.id.ac_photo_camera_preview);

        super.setupBottomToolbar(view, source);
        // There is no camera preview for audio, so null is passed with false.
        super.setupZoomListeners(view, null, false);
        ImageView imgView = new ImageView(getActivity());
        imgView.setImageResource(R.drawable.ic_mic_white_48dp);
        imageHolder.addView(imgView);

        final FloatingActionButton captureButton = (FloatingActionButton) view.findViewById(R.id.ac_action_fabbutton);
        captureButton.setImageResource(R.drawable.ic_mic_white_48dp);

        // OnClickListener for floating action button
        captureButton.setOnClickListener(new View.OnClickListener()
        {
            // start or stop the audio recording
            public void onClick(View v)
            {
                try
                {
                    // start recording audio
                    if (!isRecording)
                    {
                        // The icon and timer change only after the recorder starts. recordAudio logs
                        // its own failures and reports them through its return value instead of
                        // throwing.
                        if (recordAudio())
                        {
                            captureButton.setImageResource(R.drawable.ic_stop_white_48dp);
                            startTimer();
                            isRecording = true;
                        }
                    }
                    else
                    {
                        // Icon, flag and timer are reset before stop, so if stop throws, the catch
                        // below still leaves the button idle.
                        captureButton.setImageResource(R.drawable.ic_mic_white_48dp);
                        isRecording = false;
                        stopTimer();
                        if (recorder != null)
                            recorder.stop();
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

    /**
     * Frees any earlier recorder first, then sets up the microphone source, the 3GPP container and
     * the AMR narrowband encoder, writing to the path from IQUtils.getAudioFileName. MediaRecorder
     * requires this order: source, format, encoder, output file, prepare, start. Returns false
     * only when an exception reaches the outer catch.
     */
    private boolean recordAudio()
    {
        boolean result = true;
        try
        {
            releaseCameraAndPreview();

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            String filename = IQUtils.getAudioFileName();
            recorder.setOutputFile(filename);
            // Failures from prepare are logged here and leave result unchanged; start still runs,
            // and any exception it throws is turned into false by the outer catch.
            try
            {
                recorder.prepare();
            }
            catch (IllegalStateException e)
            {
                Log.e(TAG, "IllegalStateException", e);
            }
            catch (IOException e)
            {
                Log.e(TAG, "IOException", e);
            }

            recorder.start();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception", e);
            result = false;
        }
        return result;
    }

    @Override
    public void onPause()
    {
        // Frees the microphone while the fragment is in the background; any recording in progress
        // is ended and the button reset.
        releaseCameraAndPreview();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // No recorder is created here; only the next button press makes one.
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // After onPause has run, recorder is already null, so this call does nothing.
        releaseCameraAndPreview();
        super.onDestroy();
    }

    // stop any recording in progress and release the recorder
    private void releaseCameraAndPreview()
    {
        if (recorder != null)
        {
            // Only a recording still in progress is stopped; a recorder already stopped by the
            // button is just released.
            if (isRecording)
            {
                isRecording = false;
                // getView is null once the view is gone, so the icon reset is then skipped.
                View view = getView();
                if (view != null)
                    ((FloatingActionButton) view.findViewById(R.id.ac_action_fabbutton)).setImageResource(R.drawable.ic_mic_white_48dp);
                recorder.stop();
                stopTimer();
            }

            // Runs whether or not a recording was active; nulling the field turns later calls into
            // no-ops.
            recorder.release();
            recorder = null;
        }
    }
}
