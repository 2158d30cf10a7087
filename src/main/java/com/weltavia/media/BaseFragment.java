/*
 * Base fragment that wires a shared bottom toolbar, a recording timer and camera zoom buttons for
 * media screens. A subclass calls setupBottomToolbar with its inflated view first. That call looks
 * up the toolbar views, attaches click handlers and fills in the media count, and startTimer,
 * stopTimer and refreshMediaCount use those stored views afterwards. The stored source picks which
 * counter refreshMediaCount reads. Starting and stopping the timer also hides and restores the
 * hosting activity's navigation drawer, and the two toolbar buttons open a gallery fragment or
 * start an upload through the activity.
 */
package com.weltavia.media;

import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;

import java.io.IOException;

import org.json.JSONException;

public class BaseFragment extends Fragment {
    public static final String TAG = "BaseFragment";

    /**
     * These view references stay null until setupBottomToolbar runs, so calling the timer or count
     * methods earlier throws NullPointerException.
     */
    TextView mediaCount = null;
    Chronometer chronometer = null;
    ImageButton viewGallery = null;
    ImageButton upload = null;

    /**
     * Set by setupBottomToolbar: LOCAL and EXTERNAL each select a counter, and any other value,
     * null included, leaves the count at zero.
     */
    private Constants.Source source;

    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    public static final String ARG_SECTION_NUMBER = "ARG_SECTION_NUMBER";

    protected void setupBottomToolbar(View mView, Constants.Source source)
    {
        this.source = source;

        mediaCount = (TextView)mView.findViewById(R.id.ac_action_mediacount);
        chronometer = (Chronometer)mView.findViewById(R.id.ac_action_recordtimer);
        viewGallery = (ImageButton)mView.findViewById(R.id.ib_left_action);
        upload = (ImageButton)mView.findViewById(R.id.ib_right_ation);

        viewGallery.setOnClickListener(loadGalley);
        upload.setOnClickListener(uploadFiles);

        // Resetting before the first count keeps the timer hidden, with its base at the current
        // time, until a recording starts.
        hideMediaText();

        refreshMediaCount();
    }

    private void hideMediaText()
    {
        // Rebasing to now makes a later display start from 00:00 rather than from the time since
        // the previous start.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.setVisibility(View.GONE);
    }

    /**
     * Hides the navigation drawer while recording. getActivity must return an
     * AnyConnectMediaActivityMaterial, or the cast throws ClassCastException.
     */
    protected void startTimer() {
        ((AnyConnectMediaActivityMaterial) getActivity()).setNavigationDrawerVisible(false);

        chronometer.setVisibility(View.VISIBLE);
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    /**
     * Reverses startTimer: it restores the drawer, stops and hides the timer, then recounts so
     * that a newly saved file shows in the badge and the buttons.
     */
    protected void stopTimer()
    {
        ((AnyConnectMediaActivityMaterial) getActivity()).setNavigationDrawerVisible(true);

        chronometer.stop();
        hideMediaText();
        refreshMediaCount();
    }

    protected void refreshMediaCount()
    {
        int mediaCnt = 0;

        // Example: source LOCAL with three regular files in the media directory gives mediaCnt 3,
        // and the badge shows "3".
        if (source == Constants.Source.LOCAL)
            mediaCnt = LocalMediaFileHelper.getMediaFilesCount();
        else if (source == Constants.Source.EXTERNAL)
            mediaCnt = LocalMediaFileHelper.getGetExtrnalDeviceGalleyCount();

        // With nothing to view or upload, the count, the upload button and the gallery button are
        // hidden rather than shown disabled.
        if (mediaCnt > 0) {
            mediaCount.setVisibility(View.VISIBLE);
            upload.setVisibility(View.VISIBLE);
            viewGallery.setVisibility(View.VISIBLE);

            mediaCount.setText(String.format("%d", mediaCnt));
        } else {
            mediaCount.setVisibility(View.GONE);
            upload.setVisibility(View.GONE);
            viewGallery.setVisibility(View.GONE);
        }
    }

    //View click listener for loading gallery view
    View.OnClickListener loadGalley = new View.OnClickListener() {
        @Override
        public void onClick(View view) { loadGalleryView(); }
    };

    //View click listener for file uploading
    View.OnClickListener uploadFiles = new View.OnClickListener() {
        @Override
        public void onClick(View view) { uploadFiles(); }
    };

    /**
     * Puts a new gallery fragment in the navigation container and adds the transaction to the back
     * stack, so Back returns to this screen.
     */
    protected void loadGalleryView()
    {
        PhotoGalleryFragment photoGallery = new PhotoGalleryFragment();

        getFragmentManager().
                beginTransaction().
                replace(R.id.ac_navigation_container, photoGallery, "GALLERY_FRAGMENT").
                addToBackStack("preview").
                commit();
    }

    /**
     * Hands the upload to the hosting activity with the LOCAL source. JSON and I/O failures are
     * only logged, so the user gets no error.
     */
    protected void uploadFiles()
    {
        try {
            ((AnyConnectMediaActivityMaterial) getActivity()).onUpload(Constants.Source.LOCAL);
        }
        catch (JSONException je) {
            Log.e(TAG, "JSONException", je);
        }
        catch (IOException ie) {
            Log.e(TAG, "IOException", ie);
        }
    }

    /**
     * Both buttons start at 40% opacity. When zoom is supported and a preview exists, the preview
     * sets their visibility and click handlers through the callback object; otherwise both stay
     * hidden.
     */
    protected void setupZoomListeners(View mView, final AnyCameraPreview preview, boolean isSupportZoom)
    {
        final FloatingActionButton zoominButton = (FloatingActionButton)mView.findViewById(R.id.ac_action_zoomin);
        zoominButton.setAlpha(0.4f);

        final FloatingActionButton zoomoutButton = (FloatingActionButton)mView.findViewById(R.id.ac_action_zoomout);
        zoomoutButton.setAlpha(0.4f);

        if(isSupportZoom && preview != null) {
            preview.setZoomControls(new AnyCameraPreview.ZoomControlListeners() {
                @Override
                public void setIsZoomInEnabled(boolean isEnabled) {
                    zoominButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
                }

                @Override
                public void setIsZoomOutEnabled(boolean isEnabled) {
                    zoomoutButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
                }

                @Override
                public void setOnZoomInClickListener(View.OnClickListener onZoomInClickListener) {
                    zoominButton.setOnClickListener(onZoomInClickListener);
                }

                @Override
                public void setOnZoomOutClickListener(View.OnClickListener onZoomOutClickListener) {
                    zoomoutButton.setOnClickListener(onZoomOutClickListener);
                }
            });
        } else {
            zoominButton.setVisibility(View.GONE);
            zoomoutButton.setVisibility(View.GONE);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);

        public void onFragmentInteraction(Uri uri);

        public void onFragmentInteraction(int position);
    }
}
