/*
 * Plays a local video file named in its arguments, with a floating action button that toggles play
 * and pause and a MediaController for seeking. onCreateView binds the FitVideoView, the completion
 * listener and the button, then setVideoRes loads the file and shows its thumbnail as background.
 * onActivityCreated attaches the controller and a control listener, so starts and stops from the
 * controller update the same flag and icon as the button. resetStateToPlaying and
 * resetStateToStopped are the only writers of isPlaying. The lifecycle methods and
 * setMenuVisibility hide the controller, and setMenuVisibility also pauses playback once the page
 * is no longer shown.
 */
package com.weltavia.media;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;

import java.io.File;

public class VideoPlaybackFragment extends PlaybackBaseFragment
{
    private static final String TAG = "VideoPlaybackFragment";
    private FitVideoView videoView;
    FloatingActionButton captureButton;

    /**
     * Mirrors the button icon; both change only through the two reset methods.
     */
    boolean isPlaying = false;
    /**
     * Null until onActivityCreated, hence the null checks in onResume, onPause and
     * setMenuVisibility.
     */
    MediaController mc = null;

    public VideoPlaybackFragment()
    {
    }

    /**
     * Returns a new instance of this fragment for the given gallery item.
     */
    public static PlaybackBaseFragment newInstance(GalleryItem gi)
    {
        PlaybackBaseFragment fragment = new VideoPlaybackFragment();
        Bundle args = new Bundle();
        // setVideoRes reads this path back when the view is created.
        args.putString("ARG_FILE_NAME", gi.getAbsoluteFilePath());
        args.putString("ARG_FILE_THUMBNAILNAME", gi.getThumbnailUrl());

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.ac_mediaactivity_videoplayback, container, false);
        videoView = (FitVideoView) view.findViewById(R.id.ac_video_playback_surface);

        // When playback reaches the end, the button returns to the play icon and isPlaying to
        // false.
        videoView.setOnCompletionListener(onMediaComplete);
        super.setupBottomToolbar(view);

        captureButton = (FloatingActionButton) view.findViewById(R.id.ac_playback_fabbutton);
        captureButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);

        // OnClickListener for floating action button
        captureButton.setOnClickListener(new View.OnClickListener()
        {
            // play or pause the video
            public void onClick(View v)
            {
                try
                {
                    if (!isPlaying)
                    {
                        // Clears the thumbnail that setVideoLocation set as background before
                        // playback begins.
                        videoView.setBackgroundDrawable(null);
                        playVideo();
                        resetStateToPlaying();
                    }
                    else
                    {
                        resetStateToStopped();
                        pauseVideo();
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Exception", e);
                }
            }
        });

        // Runs after videoView is assigned, because setVideoLocation writes to it.
        setVideoRes();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mc != null)
            mc.show();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mc != null)
            mc.hide();
    }

    public void setVideoRes()
    {
        // Video to show on start
        File videoFile = new File(this.getArguments().getString("ARG_FILE_NAME"));
        // A missing file leaves the view with no URI and no thumbnail, and nothing is logged.
        if (videoFile.exists())
        {
            Uri url = Uri.fromFile(videoFile);
            Log.d(TAG, "Uri is: " + url);
            setVideoLocation(url);
        }
    }

    private void setVideoLocation(Uri videoLocalUrl)
    {
        try
        {
            // If building the thumbnail or setting the URI throws, the remaining steps are skipped
            // and the error is logged.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(this.getArguments().getString("ARG_FILE_NAME"), MediaStore.Video.Thumbnails.MINI_KIND);
            videoView.setBackgroundDrawable(new BitmapDrawable(thumb));

            videoView.setVideoURI(videoLocalUrl);
            videoView.seekTo(1);
        }
        catch (Exception e)
        {
            Log.e(TAG, "VideoPlayer uri was invalid", e);
        }
    }

    private void resetStateToStopped()
    {
        isPlaying = false;
        captureButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
    }

    private void resetStateToPlaying()
    {
        captureButton.setImageResource(R.drawable.ic_pause_white_48dp);
        isPlaying = true;
    }

    private void pauseVideo()
    {
        videoView.pause();
    }

    private void playVideo()
    {
        videoView.start();
    }

    MediaPlayer.OnCompletionListener onMediaComplete = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            resetStateToStopped();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mc = new MediaController(getActivity());
        // Created here rather than in onCreateView; it is shown at once and attached to the video
        // view.
        mc.show();
        videoView.setMediaController(mc);
        // Play and pause pressed on the controller come through here, so the floating button icon
        // and isPlaying stay in step with it.
        videoView.setControlListener(new CustomMediaControl()
        {
            @Override
            public void onStop()
            {
                resetStateToStopped();
            }

            @Override
            public void onStart()
            {
                resetStateToPlaying();
            }
        });

    }

    @Override
    public void setMenuVisibility(boolean menuVisible)
    {
        super.setMenuVisibility(menuVisible);

        // The null checks cover calls that arrive before onCreateView or onActivityCreated have
        // set the fields.
        if (!menuVisible)
        {
            if (mc != null)
                mc.hide();

            if (videoView != null && videoView.isPlaying())
                videoView.pause();
        }
    }
}
