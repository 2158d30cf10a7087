/*
 * Job service that listens for connectivity changes while a job is running. It registers a
 * NetworkReciever for CONNECTIVITY_ACTION when the job starts and unregisters it when the job
 * stops. Each change is passed on to the app through onNetworkConnectionChanged.
 */
package com.weltavia.NetworkConnectivity;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.core.NetworkReciever;

public class NetworkSchedulerService extends JobService implements NetworkReciever.ConnectivityReceiverListener {

    private static final String TAG = NetworkSchedulerService.class.getSimpleName();
    private NetworkReciever mNetworkReciever;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
        // The receiver is built once, when the service is created, and is reused on every register
        // and unregister.
        mNetworkReciever = new NetworkReciever(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service destroyed");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;

    }

    @Override
    public boolean onStartJob(JobParameters params) {

        registerReceiver(mNetworkReciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Returning true keeps the job running so the receiver stays registered until onStopJob.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        unregisterReceiver(mNetworkReciever);
        // Returning true asks the scheduler to reschedule the job.
        return true;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected, String networkInfo) {
        // Only the network info string is passed on; isConnected is not used.
        IQMobile.appMobile.onNetworkChangeAction(networkInfo);

    }
}
