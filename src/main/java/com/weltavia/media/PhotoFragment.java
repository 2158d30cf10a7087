/*
 * Runs a camera capture screen: it opens the camera chosen by the host activity's current camera
 * config and shows its preview in a frame layout. The capture button takes a JPEG, and the picture
 * callback writes it to a temp file, rotates the decoded bitmap, stores the final image and a
 * thumbnail, copies the EXIF data over, then deletes the temp file. TakePictureTask's
 * onPostExecute then either restarts the preview or, in kiosk mode, shows the discard and upload
 * actions. mCamera, mPreview and cameraPreviewSet are shared across the lifecycle: onPause and
 * onDestroy release the camera, and onResume reopens it only when cameraPreviewSet is false.
 */
package com.weltavia.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.camera.ExifHelper;

public class PhotoFragment extends BaseFragment {
    private Camera mCamera;
    private AnyCameraPreview mPreview;
    private View mCameraView;
    private static final String TAG = "PhotoFragment";
    private static final int IMAGE_SIZE = 1024;
    private FloatingActionButton captureButton = null;
    /**
     * Set to true by every resetCameraAndPreview call, whether or not the camera opened, and back
     * to false by releaseCameraAndPreview; onResume reopens the camera only while it is false.
     */
    private boolean cameraPreviewSet = false;
    private Constants.Source source = Constants.Source.LOCAL;
    private Constants.MediaSource mediaSource = Constants.MediaSource.CAMERA;
    private Constants.MediaType mediaType = Constants.MediaType.IMAGE;
    // KIOSK MODE
    private boolean kioskMode;
    // Toolbar
    private Toolbar toolbar;
    private String leftActionTxt;
    private String rightActionTxt;
    private Button mToolbarLeftText;
    private Button mToolbarRightText;
    public static final String ARG_KIOSK_MODE = "kioskMode";
    public static final String ARG_TOOLBAR_LEFT_TXT = "toolbarLeftTxt";
    public static final String ARG_TOOLBAR_RIGHT_TXT = "toolbarRightTxt";

    /**
     * The section number is stored under the literal key "ARG_SECTION_NUMBER"; the toolbar texts
     * are only applied when the kiosk flag is true.
     */
    public static PhotoFragment newInstance(int sectionNumber, boolean kioskMode,
                                             String toolbarLeftTxt, String toolbarRightTxt) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_SECTION_NUMBER", sectionNumber);
        args.putBoolean(ARG_KIOSK_MODE, kioskMode);
        args.putString(ARG_TOOLBAR_LEFT_TXT, toolbarLeftTxt);
        args.putString(ARG_TOOLBAR_RIGHT_TXT, toolbarRightTxt);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.ac_mediaactivity_mainlayout, container, false);
        super.setupBottomToolbar(rootView, source);
        // Must be read before safeCameraOpenInView, because the camera setup enables zoom only
        // when kioskMode is false.
        kioskMode = getArguments().getBoolean(ARG_KIOSK_MODE);
        boolean cameraOpened = safeCameraOpenInView(rootView);
        if (!cameraOpened) {
            Log.d("CameraGuide", "Error, Camera failed to open");
            // On failure the capture button and toolbar listeners are never wired and
            // captureButton stays null, which onResume checks before using it.
            return rootView;
        }
        final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        captureButton = (FloatingActionButton) rootView.findViewById(R.id.ac_action_fabbutton);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setElevation(0);
        toolbar.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        mToolbarLeftText = toolbar.findViewById(R.id.tv_left_action);
        mToolbarRightText = toolbar.findViewById(R.id.tv_right_action);

        captureButton.setImageResource(R.drawable.ic_camera_alt_white_48dp);
        captureButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCamera!=null) {
                            // Disabling the button first stops a second tap from starting another
                            // capture while one is pending; it is enabled again by
                            // TakePictureTask, the error path or the discard action.
                            captureButton.setEnabled(false);
                            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
                            // Only the JPEG callback is given; the shutter and raw callbacks are
                            // null.
                            mCamera.takePicture(null, null, mPicture);
                        }
                    }
                }
        );

        // kiosk mode: left action discards the picture, right action uploads it
        mToolbarLeftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Discarding deletes the files through IQUtils and restarts the preview, which
                // stays stopped after takePicture, before capture is allowed again.
                IQUtils.DeleteAllFiles();
                mPreview.startCameraPreview();
                captureButton.setEnabled(true);
                showTempActions(View.GONE);
            }
        });
        mToolbarRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadFiles();
              }
        });

        // Outside kiosk mode the buttons keep whatever text the layout gives them.
        if (kioskMode) {
            mToolbarLeftText.setText(getArguments().getString(ARG_TOOLBAR_LEFT_TXT));
            mToolbarRightText.setText(getArguments().getString(ARG_TOOLBAR_RIGHT_TXT));
        }

        return rootView;
    }

    private void showTempActions(int visibility) {
        mToolbarLeftText.setVisibility(visibility);
        mToolbarRightText.setVisibility(visibility);
    }

    /**
     * Opens the camera in the given view and sets up the bottom toolbar.
     */
    private boolean safeCameraOpenInView(View view) {
        boolean qOpened;
        mCameraView = view;
        // Zoom listeners are attached only outside kiosk mode.
        qOpened = (resetCameraAndPreview(!kioskMode));
        // Runs after the camera attempt whatever its result, so the toolbar is set up even when
        // opening failed.
        setupBottomToolbar(mCameraView,source);
        return qOpened;
    }

    /**
     * Releases and reopens the camera with the current camera config and attaches a new preview.
     * Zoom listeners are set up depending on the given flag.
     */
    public boolean resetCameraAndPreview(boolean enableZoom) {
        boolean cameraOpened = false;
        // The old camera is released first so it is not still held when the new instance is
        // requested.
        releaseCameraAndPreview();
        cameraPreviewSet = true;
        // A null return is treated as failure, and no preview is created in that case.
        mCamera = AnyCameraPreview.getCameraInstance(((AnyConnectMediaActivityMaterial) getActivity()).getCurrentCameraConfig());
        cameraOpened = (mCamera != null);
        if (cameraOpened) {
            mPreview = new AnyCameraPreview(getActivity().getBaseContext(), mCamera, mCameraView);
            // now set the touch and wheel listener in our view if we want to zoom.
            super.setupZoomListeners(mCameraView, mPreview, enableZoom);
            FrameLayout preview = (FrameLayout) mCameraView.findViewById(R.id.ac_photo_camera_preview);
            // Clearing the frame stops a preview from an earlier reset from staying stacked under
            // the new one.
            preview.removeAllViews();
            preview.addView(mPreview);
            preview.setClipChildren(true);
            mPreview.startCameraPreview();
        }
        return cameraOpened;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!cameraPreviewSet) {
            // The button is enabled only if the camera reopened, the view was built, and, in kiosk
            // mode, no taken picture is still waiting for discard or upload. For example, after a
            // kiosk capture with the actions visible, a pause and resume reopens the camera but
            // leaves capture disabled.
            if (resetCameraAndPreview(!kioskMode) && captureButton != null
                    && (!kioskMode || mToolbarLeftText.getVisibility() != View.VISIBLE)) {
                captureButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onPause() {
        // The camera is released before the superclass pause so it is freed while the fragment
        // goes to the background.
        releaseCameraAndPreview();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        releaseCameraAndPreview();
        super.onDestroy();
    }

    private void releaseCameraAndPreview() {
        // Clearing the flag lets the next onResume reopen the camera.
        cameraPreviewSet = false;
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mPreview != null) {
            mPreview.destroyDrawingCache();
            mPreview.releaseCamera();
        }
    }

    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The rotation is read from the preview when the picture arrives and is passed on to
            // the save step.
            int rotation =  mPreview.getTempOrientation();

            try {
                // The save runs inline here, before the task below is started.
                saveBitmapAsync(data, rotation);
            } catch (IOException e) {
                e.printStackTrace();
                // If the camera was released in the meantime, the preview and button are left
                // alone.
                if (mCamera != null) {
                    mPreview.startCameraPreview();
                    captureButton.setEnabled(true);
                }
                return;
            }

            // The task does no background work; its onPostExecute updates the UI after the save
            // has finished.
            new TakePictureTask().execute();
        }

        private void saveBitmapAsync(final byte[] jpegData, int rotation) throws IOException {
            File temp = getOutputTempMediaFile();
            ExifHelper exif = new ExifHelper();
            BufferedOutputStream bos = null;
            try {
                // Save the image
                bos = new BufferedOutputStream(new FileOutputStream(temp));
                bos.write(jpegData);
                bos.flush();
                // Save the EXIF data.
                exif.createInFile(temp.toString());
                exif.readExifData();
            } catch (Exception e) {
                Log.e(TAG, "IOException", e);
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        Log.e(TAG, "IOException", e);
                    }
                }
            }

            File pictureFile = getOutputMediaFile();
            if (pictureFile == null) {
                return;
            }
            // The bitmap is decoded from the in-memory bytes, not from the temp file.
            Bitmap b = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
            // For the front camera the EXIF orientation of the temp file decides the direction:
            // without an orientation set, the picture is turned back the other way.
            if (rotation > 0) {
               if (((AnyConnectMediaActivityMaterial) getActivity()).getCameraType() ==Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    ExifInterface eie = null;
                    eie = new ExifInterface(temp);
                    // A missing tag reads as -1. Orientation 0 or 1 turns the bitmap by the
                    // negated angle, and any other value, -1 included, uses the angle itself. For
                    // example, with rotation 90, tag 1 gives -90 and tag 6 or no tag gives 90.
                    Integer orientation = eie.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                    int negated = rotation * -1;
                   if (orientation != 0 && orientation != 1) {
                       b = rotate(b, rotation);
                   } else {
                       b = rotate(b, negated);
                   }
                } else {
                    // Cameras other than the front one always use the preview rotation unchanged.
                    b = rotate(b, rotation);
                }
            }
            try {
                // The image and thumbnail are stored first; the copied EXIF is then written to the
                // final file, and the software tag is added last through ExifInterface and
                // saveAttributes.
                Configuration.storeImage(b, pictureFile.getAbsolutePath());
                IQUtils.saveTemporaryImageThumbnailForMediaUi(b,pictureFile.getAbsolutePath());
                // Regenerate the EXIF data
                exif.createOutFile(pictureFile.toString());
                exif.writeExifData();
                ExifInterface exifOut = new ExifInterface(pictureFile.toString());
                exifOut.setAttribute(ExifInterface.TAG_SOFTWARE, getResources().getString(R.string.app_name));
                exifOut.saveAttributes();
                // Delete the temp picture
                if (temp != null) {
                    if (temp.exists()) {
                        // The temp file is only deleted on this success path; if an IOException is
                        // thrown, it stays on disk.
                        temp.delete();
                    }
                }

            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
                // Rethrowing lets onPictureTaken restart the preview and skip the task.
                throw e;
            }
        }
    };

    private class TakePictureTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void result) {
            // If the camera was released during the save, the UI is left as it is.
            if (mCamera != null) {
                if (kioskMode) {
                    // In kiosk mode the preview stays stopped and capture stays disabled until the
                    // user discards or uploads.
                    captureButton.setEnabled(false);
                    showTempActions(View.VISIBLE);
                } else {
                    mPreview.startCameraPreview();
                    captureButton.setEnabled(true);
                    // Update the count of media taken
                    refreshMediaCount();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }
    }

    /**
     * An angle of 0 returns the same bitmap; any other angle returns a new filtered bitmap, whose
     * width and height swap for 90 or 270.
     */
    public static Bitmap rotate(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        if (angle != 0) {
            matrix.preRotate(angle);
            source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        return source;
    }


    public static Bitmap toBitmap(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes the full image rather than only its bounds.
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return bm;
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request. For
     * example, 4000x3000 with 1024x1024 gives halves of 2000x1500; at 1 both exceed 1024, so it
     * becomes 2; at 2 the height gives 750, so it returns 2. An image within the request returns
     * 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int
            reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns a new File object where a Image can be stored
     */
    private File getOutputMediaFile() {
        // IQUtils supplies the path; the File is only created as an object here, with nothing
        // written to disk.
        String imagePath = IQUtils.getImageFileName();
        File f = new File(imagePath);
        return f;
    }

    /**
     * Returns a new File object for the temporary image
     */
    private File getOutputTempMediaFile() {
        // Same as getOutputMediaFile but for the temp path, which is deleted after a successful
        // save.
        String imagePath = IQUtils.getTempImageFileName();
        File f = new File(imagePath);
        return f;
    }

}
