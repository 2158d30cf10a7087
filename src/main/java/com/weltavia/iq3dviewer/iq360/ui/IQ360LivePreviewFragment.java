/*
 * Shows a 360 camera's MJPEG live preview and lets the user take a photo, start or stop a video,
 * open the gallery, or transfer captured files. The Bundle arguments hold session and camera JSON
 * and a transfer flag. onCreateView parses them and wires the capture button by media type, or
 * starts a transfer at once. onViewCreated then connects to the camera; on success it opens the
 * preview stream or swaps to the gallery fragment. Each camera action runs in an AsyncTask whose
 * hooks hide and restore the preview and status text around the background call.
 */
package com.weltavia.iq3dviewer.iq360.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iq3dviewer.iq360.IQ360Process;
import com.weltavia.iq3dviewer.iq360.ThetaManager;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.livelink.GifDecoder.GifImageView;
import com.weltavia.media.ACMediaType;
import com.weltavia.media.BaseFragment;
import com.weltavia.media.LocalMediaFileHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that handles the live preview stream of the theta camera.
 */
public class IQ360LivePreviewFragment extends BaseFragment {
    private static final String TAG = IQ360LivePreviewFragment.class.getSimpleName();

    /**
     * Bundle keys shared by newInstance and onCreateView; the first two hold JSON text, the third
     * a boolean.
     */
    public static final String ARG_CAMERA_INFO="cameraInfo";
    public static final String ARG_SESSION_INFO="sessionInfo";
    public static final String ARG_DOWNLOAD_STREAM="downloadStreams";

    private MJpegView mLivePreView;
    private GifImageView fileTransferAnim;
    private FloatingActionButton captureButton;
    private ShowLiveViewTask livePreViewTask;
    /**
     * True between starting and stopping a recording, so one button toggles both actions.
     */
    private boolean isCapturing=false;
    private TextView tv_cameraStatus;
    private JSONObject cameraInfo;
    private JSONObject sessionInfo;
    private boolean downloadStreams;
    /**
     * source goes unchanged to setupBottomToolbar; mediaSource and mediaType are defaults replaced
     * from the session JSON, and they keep these values if parsing fails.
     */
    private Constants.Source source = Constants.Source.EXTERNAL;
    private Constants.MediaSource mediaSource = Constants.MediaSource.CAMERA;
    private Constants.MediaType mediaType = Constants.MediaType.IMAGE;
    private ImageButton viewGallery;
    private ImageButton uploadFiles;
    private IQ360Process iq360Process;
    private DrawerLayout mDrawer;

    public IQ360LivePreviewFragment() {}

    /**
     * Packs both JSON strings and the flag into the arguments Bundle, which survives fragment
     * re-creation and is read back in onCreateView.
     */
    public static IQ360LivePreviewFragment newInstance(String sessionInfo, String cameraInfo, boolean downloadStreams) {
        IQ360LivePreviewFragment fragment = new IQ360LivePreviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SESSION_INFO, sessionInfo);
        args.putString(ARG_CAMERA_INFO, cameraInfo);
        args.putBoolean(ARG_DOWNLOAD_STREAM, downloadStreams);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every task below routes camera calls, transfers and status-message lookups through this
        // instance.
        iq360Process = IQ360Process.getInstance(IQMobile.appMobile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fields are parsed in order, so a failure skips every later field. For example, invalid
        // session JSON leaves downloadStreams false and mediaSource/mediaType at CAMERA and IMAGE.
        try{
            cameraInfo= new JSONObject(getArguments().getString(ARG_CAMERA_INFO));
            sessionInfo= new JSONObject(getArguments().getString(ARG_SESSION_INFO));
            downloadStreams = getArguments().getBoolean(ARG_DOWNLOAD_STREAM);
            mediaSource = Constants.MediaSource.fromInt(sessionInfo.getInt("srcType"));
            mediaType = Constants.MediaType.fromInt(sessionInfo.getInt("mediatype"));
        } catch (JSONException e) {
            // The error is only logged, and the view is still built with whatever fields were set.
            Log.d(TAG, e.getMessage());
        }

        View view = inflater.inflate(R.layout.ac_livepreview, container, false);
        fileTransferAnim = view.findViewById(R.id.file_transfer);
        mLivePreView = view.findViewById(R.id.live_view);
        captureButton = view.findViewById(R.id.capture);
        tv_cameraStatus = view.findViewById(R.id.camera_status_text);
        viewGallery = view.findViewById(R.id.ib_left_action);
        uploadFiles = view.findViewById(R.id.ib_right_ation);

        fileTransferAnim.startAnimation();
        getActivity().findViewById(R.id.ac_appbar_layout).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.ac_toolbar_opendrawer).setVisibility(View.INVISIBLE);
        super.setupBottomToolbar(view, source);

        // With the flag set, the transfer starts at once and no capture listener is attached.
        // Otherwise the capture behaviour depends on mediaType, and any type other than RECORDING
        // or IMAGE leaves the button without a listener.
        if(downloadStreams) {
            new DownloadStreamsTask().execute(iq360Process.get360FilesInfo());
        } else {
            if(mediaType == Constants.MediaType.RECORDING) {
                captureButton.setImageResource(R.drawable.ic_videocam_white_48dp);
                captureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // When idle, a tap halts the preview and starts recording; when
                            // recording, a tap stops it. The flag and icon change as soon as the
                            // task is queued, not when the camera answers.
                            if (isCapturing) {
                                new StopVideoCaptureTask().execute();
                                captureButton.setImageResource(R.drawable.ic_videocam_white_48dp);
                                isCapturing = false;
                            } else {
                                mLivePreView.stopPlay();
                                new StartVideoCaptureTask().execute();
                                captureButton.setImageResource(R.drawable.ic_stop_white_48dp);
                                isCapturing = true;
                            }
                        } catch(Exception e) {
                            Log.e(TAG, "Exception", e);
                        }
                    }
                });
            } else if(mediaType == Constants.MediaType.IMAGE){
                captureButton.setImageResource(R.drawable.ic_iq360_image_capture);
                captureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Hiding the button blocks a second tap until Capture360ImageTask's
                            // onPostExecute shows it again.
                            captureButton.setVisibility(View.INVISIBLE);
                            new Capture360ImageTask().execute(cameraInfo, sessionInfo);
                        } catch(Exception e){
                            e.getMessage();
                        }
                    }
                });
            }
        }

        viewGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the gallery with the same session and camera JSON on the back stack, so
                // Back returns to this preview.
                IQ360GalleryViewFragment iq360GalleryFragment = IQ360GalleryViewFragment.newInstance(sessionInfo.toString(), cameraInfo.toString());
                getFragmentManager().beginTransaction()
                        .replace(R.id.ac_navigation_container, iq360GalleryFragment, "GALLERY_FRAGMENT")
                        .addToBackStack("iq360gallery")
                        .commit();
            }
        });

        uploadFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the transfer task, which finishes the host activity when it is done.
                new DownloadStreamsTask().execute(iq360Process.get360FilesInfo());
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Connecting waits until the views exist, because the task's onPreExecute writes to
        // tv_cameraStatus.
        new ConnectToCameraTask().execute();
    }

    @Override
    public void onResume(){
        super.onResume();
        if(mLivePreView != null){
            // The preview restarts 500 ms after resume on the main looper; this is skipped if the
            // view was never created.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateLivePreview(true);
                }
            } , 500);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if(mLivePreView != null){
            updateLivePreview(false);
        }
    }

    /**
     * Shows and plays, or stops and hides, the preview view. On resume the stream task is replaced
     * only if one exists, which happens after a successful connection with source CAMERA; before
     * that only the view is toggled.
     */
    private void updateLivePreview(boolean isResume){
        if(isResume){
            mLivePreView.setVisibility(View.VISIBLE);
            mLivePreView.play();
            if(livePreViewTask != null) {
                // The old task is cancelled and a new one is created, because an AsyncTask
                // instance can execute only once.
                livePreViewTask.cancel(true);
                livePreViewTask = new ShowLiveViewTask();
                livePreViewTask.execute();
            }
        } else {
            mLivePreView.stopPlay();
            mLivePreView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Transfers captured 360 files behind a progress animation; once doInBackground returns, it
     * closes the session and finishes the activity.
     */
    public class DownloadStreamsTask extends AsyncTask<List<JSONObject>, Void, Void> {

        @Override
        protected void onPreExecute(){
            updateLivePreview(false);
            tv_cameraStatus.setVisibility(View.VISIBLE);
            tv_cameraStatus.setText(iq360Process.iq360UIHandler.getMessage(IQ360Process.IQ360Events.ON_STREAM_TRANSFER));
            fileTransferAnim.setVisibility(View.VISIBLE);
            fileTransferAnim.startAnimation();
        }
        @Override
        protected Void doInBackground(List<JSONObject>... iq360FilesList) {
            // Only the first varargs element is used; every caller passes the list from
            // get360FilesInfo.
            List<JSONObject> iq360Files = iq360FilesList[0];
            iq360Process.downloadCaptured360Images(iq360Files, new IQ360Process.IQ360ProcessHandler<JSONArray>() {
                @Override
                public void completionInfo(JSONArray data) {
                    // A null result is reported as an error and anything else as success; both
                    // calls pass true.
                    if(data !=null){
                        iq360Process.sendSuccessCallback(data, true);
                    } else {
                        iq360Process.sendErrorCallback("failed to download streams", true);
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            fileTransferAnim.stopAnimation();
            tv_cameraStatus.setVisibility(View.INVISIBLE);
            doHouseKeeping();
        }
    }

    private  class StopVideoCaptureTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... jsonObjects) {
            ThetaManager.getInstance().stopVideoCapture(new ThetaManager.CameraCallback<JSONObject>() {
                @Override
                public void response(boolean isSuccess, JSONObject data) {
                    // Stores the camera's reply as a 360 video item in the local gallery;
                    // isSuccess is not checked.
                    LocalMediaFileHelper.add360GalleryItem(data, ACMediaType.IQ360_VIDEO);

                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(String message) {
            // Restarts the stream with a fresh task, since starting the recording stopped
            // playback; skipped if no stream task exists.
            if (livePreViewTask != null) {
                livePreViewTask.cancel(true);
                livePreViewTask = new ShowLiveViewTask();
                livePreViewTask.execute();
            }
        }
    }

    private  class StartVideoCaptureTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... jsonObjects) {
            ThetaManager.getInstance().startVideoCapture(new ThetaManager.CameraCallback<JSONObject>() {
                @Override
                public void response(boolean isSuccess, JSONObject data) {
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(String message) {
        }
    }

    private class Capture360ImageTask extends AsyncTask<JSONObject, Void, String> {
        @Override
        protected void onPreExecute(){
            updateLivePreview(false);
            tv_cameraStatus.setVisibility(View.VISIBLE);
            tv_cameraStatus.setText(iq360Process.iq360UIHandler.getMessage(IQ360Process.IQ360Events.ON_IMAGE_CAPTURE));
        }

        @Override
        protected String doInBackground(JSONObject... args) {
            JSONObject camInfo = args[0];
            JSONObject session = args[1];
            // The file id is the session's fileId when present, otherwise a random UUID, so a
            // session without fileId gets a new id on each capture.
            String id = UUID.randomUUID().toString();
            if(session.has("fileId")){
                id = session.optString("fileId");
            }

            iq360Process.takePicture(camInfo, id, mediaType, new IQ360Process.IQ360ProcessHandler<JSONArray>() {
                @Override
                public void completionInfo(JSONArray data) {
                    try {
                        // Only the first returned entry is registered, keyed by its own id field;
                        // a missing field is logged and the entry dropped.
                        JSONObject iq360FileInfo = data.getJSONObject(0);
                        iq360Process.add360FileInfo(iq360FileInfo.getString("id"), iq360FileInfo);
                    } catch (JSONException e) {
                        Log.d(TAG, e.getMessage());
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(String message) {
            // Restores the button hidden on tap, resumes the preview and refreshes the media
            // count.
            captureButton.setVisibility(View.VISIBLE);
            updateLivePreview(true);
            refreshMediaCount();
        }
    }

    /**
     * Called after a transfer and after a failed connection; it closes the camera session, then
     * finishes the host activity.
     */
    private void doHouseKeeping(){
        iq360Process.close360Session();
        getActivity().finish();
    }

    /**
     * Opens the camera's live-preview stream off the UI thread and hands it to the preview view.
     */
    private class ShowLiveViewTask extends AsyncTask<Void, String, MJpegInputStream> {
        @Override
        protected void onPreExecute(){
            tv_cameraStatus.setVisibility(View.INVISIBLE);
        }

        @Override
        protected MJpegInputStream doInBackground(Void... jsonObjects) {
            InputStream is;
            MJpegInputStream mJpegInputStream = null;
            // Retry up to 20 times, waiting 500 ms between attempts
            for (int i = 0; i < 20; i++) {
                try {
                    publishProgress("start Live view");
                    is = ThetaManager.getInstance().getLivePreview();
                    mJpegInputStream = new MJpegInputStream(is);
                    // Pushing the counter past the bound ends the loop at the first stream that
                    // opens. If every attempt fails, the result stays null after about ten seconds
                    // of sleeping.
                    i = 21;
                } catch (IOException e) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                } catch (JSONException e) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            return mJpegInputStream;
        }

        @Override
        protected void onPostExecute(MJpegInputStream mJpegInputStream) {
            // A null stream leaves the preview unchanged and shows no message.
            if(mJpegInputStream != null) {
                mLivePreView.setVisibility(View.VISIBLE);
                mLivePreView.setSource(mJpegInputStream);
            }
        }
    }

    private class ConnectToCameraTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute(){
            tv_cameraStatus.setText(iq360Process.iq360UIHandler.getMessage(IQ360Process.IQ360Events.ON_CONNECTING));
        }
        @Override
        protected String doInBackground(Void... args) {
            iq360Process.connectToCamera(cameraInfo, new GenericCallBackHandler() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // The media source picks the next step: CAMERA opens the live stream, GALLERY
                    // replaces this fragment with the gallery, and any other value does nothing.
                    if(mediaSource == Constants.MediaSource.CAMERA) {
                        livePreViewTask = new ShowLiveViewTask();
                        livePreViewTask.execute();
                    } else if(mediaSource == Constants.MediaSource.GALLERY) {
                        IQ360GalleryViewFragment iq360GalleryFragment = IQ360GalleryViewFragment.newInstance(sessionInfo.toString(), cameraInfo.toString());
                        getFragmentManager().beginTransaction()
                                .replace(R.id.ac_navigation_container, iq360GalleryFragment, "GALLERY_FRAGMENT")
                                .addToBackStack("iq360gallery")
                                .commit();
                    }
                }

                @Override
                public void onFailed(Throwable throwable) {
                    // Failure is posted to the UI thread because the view and activity calls must
                    // run there; it shows the connection error, then tears the session down.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_cameraStatus.setText(iq360Process.iq360UIHandler.getMessage(IQ360Process.IQ360Events.ON_CONNECTION_ERROR));
                            doHouseKeeping();
                        }
                    });

                }
            });
            return null;
        }
    }
}
