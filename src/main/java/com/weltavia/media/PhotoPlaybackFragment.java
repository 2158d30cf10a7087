/*
 * Shows one photo as a page of the playback pager. newInstance stores the item's absolute file
 * path under ARG_FILE_NAME. onCreateView finds the image view, wires the base class's bottom
 * toolbar and reads the path back. onActivityCreated then asks the host activity's image reader to
 * load that path into the view, and onDestroy cancels the view's pending work and clears its
 * image.
 */
package com.weltavia.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weltavia.R;
import com.weltavia.media.imageutil.ImageWorker;

public class PhotoPlaybackFragment extends PlaybackBaseFragment {

    private ImageView mImageView;
    private String mImageUrl;

    public PhotoPlaybackFragment() {
        // Required empty public constructor
    }

    public static PlaybackBaseFragment newInstance(GalleryItem item) {
        PlaybackBaseFragment fragment = new PhotoPlaybackFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILE_NAME, item.getAbsoluteFilePath());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.ac_mediaactivity_photoplayback, container, false);

        mImageView = (ImageView) rootView.findViewById(R.id.ac_photoplayback_image);
        super.setupBottomToolbar(rootView);

        // Without arguments the path stays null and is still handed to the image reader in
        // onActivityCreated.
        mImageUrl = getArguments() != null ? getArguments().getString(ARG_FILE_NAME) : null;

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading runs only when the host is AnyConnectMediaActivityMaterial, since the image
        // reader comes from that activity; under another host the view stays empty.
        if(AnyConnectMediaActivityMaterial.class.isInstance(getActivity())) {
            ((AnyConnectMediaActivityMaterial) getActivity()).getmImageFileReaderr().loadImage(mImageUrl, mImageView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause(); // Always call the superclass method first
    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        releaseCameraAndPreview();

        // Cancel work for the ImageView
        if(mImageView != null) {
            // Pending work for this view is cancelled before the drawable is cleared, so the view
            // no longer holds the image.
            ImageWorker.cancelWork(mImageView);
            mImageView.setImageDrawable(null);
        }
    }

    private void releaseCameraAndPreview() {

    }
}
