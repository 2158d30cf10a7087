/*
 * Plays one audio file inside a fragment, with a floating button that toggles play and pause. A
 * MediaController appears on touching the audio view and drives playback through this class's
 * MediaPlayerControl methods. The file path arrives in the "ARG_FILE_NAME" argument set by
 * newInstance. setAudioRes prepares a new MediaPlayer when the file exists, and runs again after
 * completion so the next start plays from the beginning. The isPlaying field, not the player,
 * holds the state the button and controller use.
 */
package com.weltavia.media;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;

import java.io.File;
import java.io.IOException;

public class AudioPlaybackFragment extends PlaybackBaseFragment implements MediaController.MediaPlayerControl {
    private final static String TAG = "AudioPlaybackFragment";
    Handler mHandler;
    FloatingActionButton captureButton = null;
    MediaPlayer mediaPlayer = null;
    MediaController mController;
    View audioView;

    /**
     * Play state shown by the button icon and reported to the controller; set only by start, pause
     * and the completion listener.
     */
    boolean isPlaying = false;

    public static PlaybackBaseFragment newInstance(GalleryItem mediaFile) {

        PlaybackBaseFragment audioPlaybackFragment = new AudioPlaybackFragment();
        Bundle args = new Bundle();
        args.putString("ARG_FILE_NAME", mediaFile.getAbsoluteFilePath());
        audioPlaybackFragment.setArguments(args);
        return audioPlaybackFragment;
    }

    public AudioPlaybackFragment() {
        // Handler() binds to the looper of the thread that constructs the fragment.
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.ac_mediaactivity_audioplayback, container, false);
        super.setupBottomToolbar(rootView);
        captureButton = (FloatingActionButton) rootView.findViewById(R.id.ac_playback_fabbutton);
        audioView = rootView.findViewById(R.id.audioView);

        captureButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);

        mController = new MediaController(getActivity());
        mController.setAnchorView(audioView);
        mController.setMediaPlayer(this);

        // Returning false lets the touch continue to other handlers after the controller is shown.
        audioView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mController.show();
                return false;
            }
        });

        captureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (isPlaying == false) {
                        start();
                    } else {
                        pause();
                    }

                } catch (Exception e) {
                    Log.e(TAG,"Exception",e);
                }

            }
        });
        // Preparing here means the first press of the button can start playback immediately.
        setAudioRes();

        return rootView;
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null)
            mediaPlayer.release();
        releaseCameraAndPreview();
    }

    private void setAudioRes(){

        // Requires the arguments set by newInstance; the path is read afresh on each call.
        File audioFile = new File(getArguments().getString("ARG_FILE_NAME"));
        // Any earlier player is released before a new one replaces it, so the native player is not
        // kept alive.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // A missing file leaves mediaPlayer null, and getDuration and getCurrentPosition then
        // report 0.
        if (audioFile.exists()){
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                mediaPlayer.prepare();
                mController.setEnabled(true);

            }catch(IOException e){
                Log.e(TAG,"IOException",e);
                // Releases the player that failed to prepare and clears the field so the null
                // checks elsewhere apply.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

    }

    /**
     * After stop the player must be prepared again before it can restart, so setAudioRes builds a
     * fresh prepared player and resets the button to play.
     */
    MediaPlayer.OnCompletionListener audioComplete = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mediaPlayer.stop();
            captureButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
            isPlaying = false;
            setAudioRes();
        }
    };

    private void playAudio() {
        if (mediaPlayer != null)
            mediaPlayer.start();
    }

    private void resetSateToPlaying() {

        captureButton.setImageResource(R.drawable.ic_stop_white_48dp);
        isPlaying = true;
    }

    private void resetStateToStopped() {

        isPlaying = false;
        captureButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // Pauses playback when the fragment's menu is hidden, such as when another page takes
        // over, and hides the controller.
        if (!visible)
        {
            if (mController != null)
                mController.hide();
            if(mediaPlayer != null && mediaPlayer.isPlaying())
            {
                pause();
            }
        }

    }

    private void releaseCameraAndPreview() {
    }

    //MediaPlayerControl callbacks
    @Override
    public void start() {

        // The listener is attached on every start because setAudioRes may have replaced the player
        // since the last start.
        mediaPlayer.setOnCompletionListener(audioComplete);
        playAudio();
        resetSateToPlaying();
    }

    @Override
    public void pause() {
        // The flag and icon change before the player pauses.
        resetStateToStopped();
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int i) {
        mediaPlayer.seekTo(i);
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Reports no buffering progress to the controller.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // Returns 0 rather than the player's audio session id.
        return 0;
    }



}
