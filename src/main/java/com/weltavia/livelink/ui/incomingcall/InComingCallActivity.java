package com.weltavia.livelink.ui.incomingcall;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltavia.livelink.R;
import com.weltavia.livelink.notifications.LiveLinkNotificationManager;
import com.weltavia.livelink.notifications.LiveLinkSessionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class InComingCallActivity extends AppCompatActivity {

    private static final String TAG = InComingCallActivity.class.getSimpleName();
    /**
     * Timings in milliseconds: no delay, vibrate 400, pause 400, vibrate 400. Repeat index 0 below
     * loops the whole pattern.
     */
    long[] mVibratePattern = { 0, 400, 400, 400 };
    private TextView mCallerDetails;
    private ImageButton mConnectButton;
    private ImageButton mDisConnectButton;
    LiveLinkSessionInfo mSessionInfo;
    String mStrStopRinging = "";
    private MediaPlayer mPlayer;
    private Vibrator vibrator;
    /**
     * 30000 ms. After this the screen stops sounding and closes unanswered.
     */
    private static int CALL_TIME_OUT = 1000 * 30; //30 seconds

    View.OnClickListener connectCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                stopDeviceModeSound();
                // finish() only schedules destruction, so the accept screen below is still started
                // from this context.
                finish();
                Intent intent = LiveLinkNotificationManager.createIntentToAcceptCall(
                        InComingCallActivity.this, mSessionInfo);
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                Log.d(TAG,e.getMessage());
            }

        }
    };

    View.OnClickListener disConnectCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopDeviceModeSound();
            finish();

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called directly so the lock-screen flags are set before the layout is inflated.
        onAttachedToWindow();
        setContentView(R.layout.incoming_call);
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mPlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        getWindow().setStatusBarColor(getResources().getColor(R.color.light_grey));

        Bundle b = getIntent().getExtras();
        if(b !=null){
            if(b.containsKey("kill")){
                mStrStopRinging = b.getString("kill");
            }
        }

        // A "kill" extra equal to "1", in any case, silences and closes this task's activities
        // without building the call UI.
        if("1".equalsIgnoreCase(mStrStopRinging)){
            stopDeviceModeSound();
            finishAffinity();
        } else {
            initUI();
        }
    }

    @Override
    protected void onDestroy() {
        // Every exit path reaches here, including the timeout and the kill extra, so the ringtone
        // and vibration are both stopped.
        mPlayer.stop();
        mPlayer.release();
        vibrator.cancel();
        super.onDestroy();
    }

    private void initUI() {
        // Callers must supply the "sessionData" extra. It is used below without a null check.
        mSessionInfo = getIntent().getParcelableExtra("sessionData");
        mCallerDetails = (TextView) findViewById(R.id.tv_caller_name);
        mConnectButton = (ImageButton) findViewById(R.id.ib_connect_call);
        mDisConnectButton = (ImageButton) findViewById(R.id.ib_disconnect_call);
        mConnectButton.setOnClickListener(connectCallListener);
        mDisConnectButton.setOnClickListener(disConnectCallListener);
        // Group calls show the group's name from the JSON. If parsing fails, the caller text stays
        // as the layout set it.
        if(mSessionInfo.getGroupInfo()!=null) {
            try {
                JSONObject jsonObject  = new JSONObject(mSessionInfo.getGroupInfo());
                mCallerDetails.setText(jsonObject.getString("groupName"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            String formattedDisplayMessage = String.format("Incoming LiveLink from %s", mSessionInfo.getDisplayName());
            mCallerDetails.setText(formattedDisplayMessage);
        }


        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int mode = audioManager.getRingerMode();
        // Ringer mode picks the alert: ringtone when normal, vibration when set to vibrate,
        // nothing when silent.
        switch (mode) {
            case AudioManager.RINGER_MODE_NORMAL:
                playRingTone();
                break;
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                vibratorMode();
                break;
        }


        // Auto-dismisses after CALL_TIME_OUT if neither button is pressed. The Handler posts to
        // this thread's looper.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                stopDeviceModeSound();
                finish();

                // close this activity
            }
        }, CALL_TIME_OUT);
    }

    /**
     * Stops the ringtone if a player exists. Vibration is cancelled here only when there is no
     * player; otherwise onDestroy cancels it.
     */
    private void stopDeviceModeSound(){
        if (mPlayer != null) {
            mPlayer.stop();
        } else {
            if (vibrator != null) {
                vibrator.cancel();
            }
        }
    }

    private void playRingTone(){
        // Loops until stopped by a button, the timeout or onDestroy.
        mPlayer.setLooping(true);
        mPlayer.start();

    }

    private void vibratorMode(){
        // API 26 and above take a VibrationEffect. Older versions take the raw pattern array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect vibe = VibrationEffect.createWaveform(mVibratePattern, 0);
            vibrator.vibrate(vibe);
        } else {
            vibrator.vibrate(mVibratePattern, 0);
        }
    }


    @Override
    public void onAttachedToWindow() {
        // This flag is required as the activity needs to be launched when the screen is locked
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }



}
