/*
 * Registers this device for push messages with the app's backend once a user is signed in and
 * Google Play services are usable. The constructor runs the Play services check and, when it
 * passes, starts a background task. That task reads the FCM token stored in default shared
 * preferences, logs it, and posts it with the device ID, user ID and project type to the
 * "gcmregistration" endpoint. Any failed response deletes the local FCM token. When Play services
 * need user action, the status code goes into a static field that the nested dialog fragment later
 * reads to choose its text and button behaviour.
 */
package com.weltavia.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.messaging.FirebaseMessaging;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.push.IView.IPushRegistryServiceHelper;
import com.weltavia.servermodel.AppUser;
import com.weltavia.service.AnyConnectRestClient;
import com.weltavia.service.Configuration;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationRegistryServiceHelper implements IPushRegistryServiceHelper {

    public static final String TAG = "PushNotificationRegistryServiceHelper";
    private FirebaseMessaging firebaseMessagingInstance;
    private Context mContext;
    /**
     * Static so that the nested ErrorDialogFragment, which holds no reference to the helper, can
     * read the status last set by checkPlayServices. It must be assigned before the fragment is
     * shown.
     */
    private static int mErrorResultCode;
    /**
     * Request code passed to the library's default Play services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Registration starts straight from construction. Exceptions from the check or from starting
     * the task are logged rather than thrown, but FirebaseMessaging.getInstance() runs outside the
     * try.
     */
    public PushNotificationRegistryServiceHelper(Context ctx) {
        mContext = ctx;
        firebaseMessagingInstance = FirebaseMessaging.getInstance();
        try {

            if (checkPlayServices()) {
                RegisterDevice();
            } else {

                Log.d(TAG, "FCM: No valid Google Play Services APK found. || CurrentUser is null");
            }
        } catch (Exception e) {
            Log.d(TAG, "FCM: Error: " + e.getMessage());
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Returns true only when a current user exists and Play services report SUCCESS. For a
     * recoverable status, the seven listed codes get the app's custom dialog and any other
     * recoverable code gets the library dialog on the main activity. Non-recoverable statuses are
     * only logged. Every non-SUCCESS path returns false, so no registration is attempted.
     */
    private boolean checkPlayServices() {
        if (AppUser.getCurrentUser() == null)
            return false;

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                switch (status) {
                    case ConnectionResult.SERVICE_MISSING:
                    case ConnectionResult.SERVICE_INVALID:
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    case ConnectionResult.SERVICE_DISABLED:
                    case ConnectionResult.API_UNAVAILABLE:
                    case ConnectionResult.SIGN_IN_FAILED:
                    case ConnectionResult.SERVICE_UPDATING:
                        // These codes get the app's own dialog instead of the default one
                        mErrorResultCode = status;
                        showGooglePlayServiceErrorDialog();
                        break;
                    default:
                        GooglePlayServicesUtil.getErrorDialog(status, IQMobile.appMobile, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
            } else {
                Log.d(TAG, "FCM: This device is not supported.");
            }
            return false;
        }
        return true;
    }


    /**
     * Shown through the main activity's fragment manager rather than mContext, so
     * IQMobile.appMobile must be a live activity at this point.
     */
    public void showGooglePlayServiceErrorDialog() {
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        errorDialogFragment.show(IQMobile.appMobile.getFragmentManager(), "GPL ERROR");
    }

    /**
     * The fragment carries no arguments of its own. A recreated fragment therefore shows whatever
     * status code was stored last.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private String mTitle;
        private String mMsg;
        private String mButtonText;

        public ErrorDialogFragment() {
            super();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity(), R.style.CustomDialog);
            // Must run before the builder setters, since it fills the three fields they read. For
            // a code not matched in ErrorMsg, the message and button label stay null.
            ErrorMsg();
            builder.setTitle(mTitle);
            builder.setMessage(mMsg);
            builder.setPositiveButton(mButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // These four codes only close the dialog. The other three custom codes
                        // (missing, update required, disabled) send the resolution PendingIntent
                        // that Play services supplies for that code.
                        if (mErrorResultCode == ConnectionResult.SERVICE_INVALID ||
                                mErrorResultCode == ConnectionResult.API_UNAVAILABLE ||
                                mErrorResultCode == ConnectionResult.SIGN_IN_FAILED ||
                                mErrorResultCode == ConnectionResult.SERVICE_UPDATING)
                            dismiss();
                        else {
                            PendingIntent intent = GooglePlayServicesUtil.getErrorPendingIntent(mErrorResultCode, IQMobile.appMobile, 0);
                            intent.send();
                        }

                    } catch (PendingIntent.CanceledException e) {
                        Log.e(TAG, "PendingIntent.CanceledException", e);
                    }

                }
            });
            // builder.show() creates and displays the dialog, and the same instance is handed to
            // DialogFragment to manage.
            return builder.show();
        }

        /**
         * The title is the same for every code, while the message and button label depend on it.
         * The four codes that merely dismiss get an OK button.
         */
        private void ErrorMsg() {
            mTitle = getResources().getString(R.string.GOOGLE_PLAY_SERVICE_TITLE);
            switch (mErrorResultCode) {
                case ConnectionResult.SERVICE_MISSING: {
                    mMsg = getResources().getString(R.string.SERVICE_MISSING_MSG);
                    mButtonText = getResources().getString(R.string.button_Get_Google_Play_Services);
                    break;
                }
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: {
                    mMsg = getResources().getString(R.string.SERVICE_VERSION_UPDATE_REQUIRED_MSG);
                    mButtonText = getResources().getString(R.string.button_Update);
                    break;
                }
                case ConnectionResult.SERVICE_DISABLED: {
                    mMsg = getResources().getString(R.string.SERVICE_DISABLED_MSG);
                    mButtonText = getResources().getString(R.string.button_Enabled);
                    break;
                }
                case ConnectionResult.SERVICE_INVALID: {
                    mMsg = getResources().getString(R.string.SERVICE_INVALID_MSG);
                    mButtonText = getResources().getString(R.string.button_ok);
                    break;
                }
                case ConnectionResult.API_UNAVAILABLE: {
                    mMsg = getResources().getString(R.string.API_UNAVAILABLE_MSG);
                    mButtonText = getResources().getString(R.string.button_ok);
                    break;
                }
                case ConnectionResult.SIGN_IN_FAILED: {
                    mMsg = getResources().getString(R.string.SIGN_IN_FAILED_MSG);
                    mButtonText = getResources().getString(R.string.button_ok);
                    break;
                }
                case ConnectionResult.SERVICE_UPDATING: {
                    mMsg = getResources().getString(R.string.SERVICE_UPDATING_MSG);
                    mButtonText = getResources().getString(R.string.button_ok);
                    break;
                }
            }


        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void onDetach() {
            super.onDetach();
        }

        @Override
        public void dismiss() {
            super.dismiss();
        }

    }


    /**
     * The task ignores its parameters, so the three nulls have no effect; doInBackground runs off
     * the main thread.
     */
    @Override
    public void RegisterDevice() {
        new PushRegistryAsyncTask().execute(null, null, null);
    }


    /**
     * Sends the registration asynchronously, so this method returns before any response arrives.
     * Success is only logged. Each of the three failure overloads (JSON object, plain string or
     * JSON array body) calls UnRegisterDevice to delete the local FCM token.
     */
    private void fireDeviceRegistrationRequest(String registrationId) throws Exception {
        final String url = Configuration.ApiEndPoints.buildUrl("gcmregistration");

        AnyConnectRestClient.postJson(url, CreateFcmRegistrationObject(registrationId), null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // Only a 200 with a non-null body is logged; other success codes pass silently.
                if (statusCode == 200) {
                    if (response != null) {
                        try {
                            Log.d("fcm ", "Device Registration Success and URL : " + url + " success json response : " + response);

                        } catch (Exception e) {
                            Log.e(TAG, "Exception", e);
                            Log.d("fcm ", "Device Registration Failed and Exception is " + e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                PushNotificationRegistryServiceHelper.this.UnRegisterDevice();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                PushNotificationRegistryServiceHelper.this.UnRegisterDevice();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONArray errorResponse) {
                PushNotificationRegistryServiceHelper.this.UnRegisterDevice();
            }
        });
    }

    /**
     * Needs a current user. When registration starts from the constructor, checkPlayServices has
     * already ensured one exists. The type value comes from the PROJECT_TYPE string resource.
     */
    private JSONObject CreateFcmRegistrationObject(String regId) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("deviceId", Configuration.DeviceId);
        object.put("userId", AppUser.getCurrentUser().getUserId());
        object.put("registrationId", regId);
        object.put("type", mContext.getResources().getString(R.string.PROJECT_TYPE));
        return object;
    }

    /**
     * Only deletes the local FCM token. The returned Task is not awaited and the backend is not
     * contacted.
     */
    @Override
    public void UnRegisterDevice() {

        firebaseMessagingInstance.deleteToken();
        Log.d("fcm ", "Registration Failed...");
    }

    private class PushRegistryAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (firebaseMessagingInstance == null) {
                    firebaseMessagingInstance = FirebaseMessaging.getInstance();
                }

                // The token is read from default shared preferences under FirebaseTokenInfoKey
                // rather than requested from FirebaseMessaging. If nothing was stored it is null,
                // and null is logged and passed on.
                String token = PreferenceManager.getDefaultSharedPreferences(IQMobile.appMobile).getString("FirebaseTokenInfoKey",null);

                Configuration.writeAppInstallLog(mContext.getResources().getString(R.string.Device_registered_ID) + token);
                Log.d("fcm ", "Device Registration Started and the Registration Token ID : " + token);
                fireDeviceRegistrationRequest(token);

            } catch (Exception e) {
                // Any exception, including a failure to build the JSON body, ends the task here
                // with only a log and no retry.
                Log.e(TAG, "IOException", e);
                Log.d("fcm ", "Registration Failed and Exception : " + e.getMessage());
            }
            return null;
        }
    }
}
