/*
 * Shows the splash layout for one second, then starts the IQMobile activity and finishes itself.
 * It copies three boolean extras from the launching intent onto the new intent, namely
 * enableSmartGateAccess, showUserId and sendSOS, each defaulting to false. The delayed runnable is
 * removed in onDestroy, so leaving the splash early does not start IQMobile. A configuration
 * change sets the splash background again.
 */
package com.weltavia.iqmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.weltavia.R;

public class SplashActivity extends Activity {


    /**
     * Delay in milliseconds before the runnable starts IQMobile.
     */
    private static int SPLASH_TIME_OUT = 1000;

    private RelativeLayout mView;

    /**
     * Created during activity construction on the main thread, so the posted runnable runs on that
     * thread.
     */
    private final Handler mHandler = new Handler();

    private Runnable mSplashRunnable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_view);
        mView = (RelativeLayout) findViewById(R.id.rl_view);

        mSplashRunnable = new Runnable() {

            @Override
            public void run() {
                Intent i = getIntent();
                boolean enableSmartGateAccess = i.getBooleanExtra("enableSmartGateAccess", false);
                boolean showUserId = i.getBooleanExtra("showUserId", false);
                boolean sendSOS = i.getBooleanExtra("sendSOS", false);

                // This method will be executed once the timer is over
                // Start your app main activity
                Intent iIQMobile = new Intent(SplashActivity.this, IQMobile.class);
                iIQMobile.putExtra("enableSmartGateAccess", enableSmartGateAccess);
                iIQMobile.putExtra("showUserId", showUserId);
                iIQMobile.putExtra("sendSOS", sendSOS);
                SplashActivity.this.startActivity(iIQMobile);

                // close this activity
                SplashActivity.this.finish();
            }
        };
        mHandler.postDelayed(mSplashRunnable, SPLASH_TIME_OUT);

    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mSplashRunnable);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // if mView is null, return
        if (mView == null) {
            return;
        }

        // otherwise, we must have to render splash background again.
        if (Build.VERSION.SDK_INT >= 16) {
            mView.setBackground(getResources().getDrawable(R.drawable.splash_screen));
        } else {
            mView.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_screen));
        }
    }
}
