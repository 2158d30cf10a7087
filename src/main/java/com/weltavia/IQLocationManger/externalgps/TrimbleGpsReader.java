/*
 * Reads positions from a Bluetooth-paired Trimble GNSS receiver through the GNSSEngine library and
 * hands them to a LocationReaderCallBack as JSON. The shared instance is built on the first
 * sharedInstance call. Building it loads settings, creates the engine from authorization values,
 * registers listeners and starts connecting with NTRIP real-time correction settings. Engine
 * listeners store the latest PositionSolution and wake any caller blocked in getLocationInfo
 * through mutex. getLocationInfo waits up to ten seconds for the first solution or a connect
 * failure, then reports the position, or shows a dialog and reports failure with a null message.
 */
package com.weltavia.IQLocationManger.externalgps;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelUuid;

import com.weltavia.IQLocationManger.LocationReaderCallBack;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.trimble.gnssdirect.GNSSEngine;
import com.trimble.gnssdirect.dataobjects.AuthorizationInfo;
import com.trimble.gnssdirect.dataobjects.PositionSolution;
import com.trimble.gnssdirect.dataobjects.RTCSettings;
import com.trimble.gnssdirect.dataobjects.RTCSettingsInternet;
import com.trimble.gnssdirect.dataobjects.RealtimeSettings;
import com.trimble.gnssdirect.dataobjects.ReceiverConfiguration;
import com.trimble.gnssdirect.dataobjects.ReceiverDetails;
import com.trimble.gnssdirect.dataobjects.ReceiverSettings;
import com.trimble.gnssdirect.dataobjects.ServiceError;
import com.trimble.gnssdirect.dataobjects.SettingsNTRIP;
import com.trimble.gnssdirect.enums.ConnectFailedReason;
import com.trimble.gnssdirect.enums.DisconnectedReason;
import com.trimble.gnssdirect.enums.RTCBackupSourceType;
import com.trimble.gnssdirect.enums.RTCSourceType;
import com.trimble.gnssdirect.enums.SourceBaseType;
import com.trimble.gnssdirect.listeners.ConnectFailedListener;
import com.trimble.gnssdirect.listeners.ConnectedListener;
import com.trimble.gnssdirect.listeners.DisconnectListener;
import com.trimble.gnssdirect.listeners.PositionSolutionListener;
import com.trimble.gnssdirect.listeners.ServiceErrorListener;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TrimbleGpsReader implements GPSReader {

    private static final String TAG = TrimbleGpsReader.class.getSimpleName();
    /**
     * Created on the first sharedInstance call and returned by every later one.
     */
    private static TrimbleGpsReader trimbleGpsReader = null;
    /**
     * Created once in initializeGNSSEngine; the null check there keeps a repeat call from building
     * a second engine.
     */
    private GNSSEngine mGNSSEngine = null;
    /**
     * Result of IQUtils.buildGPSSettings("Trimble"), read for its TrimbleAuthSettings and
     * RtkNtripSettings objects; set to null when loading fails.
     */
    private JSONObject settingsObj = null;
    /**
     * Latest solution from the position listener, volatile so the thread in getLocationInfo sees
     * the value written on the listener thread; it stays null until the first solution arrives,
     * which leads to the no-fix dialog.
     */
    private volatile PositionSolution positionInfo = null;
    private final long CONNECTION_WAIT_TIME = 15000;
    /**
     * Monitor for wait/notify, shared by getLocationInfo and the connect-failed and position
     * listeners.
     */
    private Object mutex;
    /**
     * When true, the no-connection dialog shows on every unconnected call and a Yes answer is not
     * remembered.
     */
    private boolean promptIfNotExternalGPS;
    /**
     * Kept from the last getLocationInfo call because the dialog buttons run later on the UI
     * thread and report through it.
     */
    private LocationReaderCallBack callBack;
    /**
     * Set by the Yes button when prompting is off; after that, unconnected calls report failure at
     * once with no dialog.
     */
    private boolean shouldUseDeviceGPSWhenExternalNotConnected = false;
    // isIntializingGNSS is set to true at the start and changed back to false when a 'onPositionSolutionReceived'
    // listener is called or when'onConnectFailed' listener is called.
    private volatile boolean isInitializingGNSS = true;

    /**
     * Because the constructor loads settings and starts connecting, the first call does all setup
     * work and later calls return the same object.
     */
    public static TrimbleGpsReader sharedInstance() {
        if (trimbleGpsReader == null) {
            trimbleGpsReader = new TrimbleGpsReader();
        }
        return trimbleGpsReader;
    }

    private void resetInstance() {
        trimbleGpsReader = null;
    }

    private TrimbleGpsReader() {
        setUpReader();
    }

    private void setUpReader() {
        // Created before the listeners are registered, because the connect-failed and position
        // listeners synchronize on it.
        mutex = new Object();
        // The order matters: the engine needs the settings, and listeners are attached before
        // connect is called so early events reach them; a JSONException in either step is ignored,
        // leaving the engine absent or unconnected.
        synchronized (this) {
            readSettings();
            try {
                initializeGNSSEngine();
            } catch (JSONException e) {
                //do nothing
            }
            subscribeGNSSEngineEvents();
            try {
                connectGNSSEngine();
            } catch (JSONException e) {
                //do nothing
            }
        }
    }

    private void readSettings() {
        try {
            settingsObj = IQUtils.buildGPSSettings("Trimble");
        } catch (IOException | JSONException e) {
            settingsObj = null;
            String error = e.getMessage();
        }
    }

    private void initializeGNSSEngine() throws JSONException {
        // The auth object is read before the null check, so a missing TrimbleAuthSettings key
        // throws JSONException even when the engine already exists.
        JSONObject authSettings = settingsObj.getJSONObject("TrimbleAuthSettings");
        if (mGNSSEngine == null) {
            // appid must be in UUID text form; ParcelUuid.fromString rejects other text with an
            // IllegalArgumentException.
            ParcelUuid appid = ParcelUuid.fromString(authSettings.getString("appid"));
            String appnname = authSettings.getString("appname");
            String authKey = authSettings.getString("authkey");
            AuthorizationInfo authorisationInfo =
                    new AuthorizationInfo(appid,
                            appnname,
                            authKey);
            mGNSSEngine = new GNSSEngine(authorisationInfo,
                    IQMobile.appMobile.getApplicationContext());
        }
    }

    private void subscribeGNSSEngineEvents() {
        // With no engine, no listeners are attached and nothing clears isInitializingGNSS, so
        // getLocationInfo waits its full timeout.
        if (mGNSSEngine != null) {
            mGNSSEngine.addServiceErrorListener(new ServiceErrorListener() {
                @Override
                public void onServiceError(ServiceError serviceError) {
                    Log.d(TAG, "Service error");
                }
            });
            mGNSSEngine.addConnectedListener(new ConnectedListener() {
                @Override
                public void onConnected(ReceiverDetails receiverDetails) {
                    Log.d(TAG, "connected successfully");
                }
            });
            mGNSSEngine.addConnectFailedListener(new ConnectFailedListener() {
                @Override
                public void onConnectFailed(ConnectFailedReason connectFailedReason) {
                    Log.d("Failed", "failed to connect");
                    // Clearing the flag under the lock and notifying lets a blocked
                    // getLocationInfo return early instead of waiting ten seconds.
                    synchronized (mutex) {
                        isInitializingGNSS = false;
                        mutex.notify();
                    }
                }
            });
            mGNSSEngine.addDisconnectListener(new DisconnectListener() {
                @Override
                public void onDisconnect(DisconnectedReason disconnectedReason) {
                    Log.d(TAG, "disconnected");
                }
            });
            mGNSSEngine.addPositionSolutionListener(new PositionSolutionListener() {
                @Override
                public void onPositionSolutionReceived(PositionSolution positionSolution) {
                    // Each solution replaces the stored one, so getLocationInfo reports the latest
                    // received.
                    positionInfo = positionSolution;
                    // The unlocked check lets later solutions skip the lock once the first has
                    // woken the waiter; nothing in this class sets the flag back to true.
                    if (isInitializingGNSS) {
                        synchronized (mutex) {
                            isInitializingGNSS = false;
                            mutex.notify();
                        }
                    }
                }
            });
        }
    }

    private void connectGNSSEngine() throws JSONException {
        // An engine that is already connected keeps its current receiver configuration.
        if (mGNSSEngine.isConnected()) {
            return;
        }

        long connectStartTime = System.currentTimeMillis();

        ReceiverConfiguration mReceiverConfiguration = new ReceiverConfiguration();
        mReceiverConfiguration.receiverSettings(new ReceiverSettings());
        // Corrections come from an NTRIP caster over the internet, built from RtkNtripSettings.
        mReceiverConfiguration.realtimeSettings(configureNTRIPRealTimeSettings());

        mGNSSEngine.setReceiverConfiguration(mReceiverConfiguration);
        String macId = getReceiverMacId();
        // With no matching paired receiver, connect is never called and no listener fires, so
        // getLocationInfo waits out its timeout and then finds the engine unconnected.
        if (macId != null) {
            Uri receiverLocator = Uri.parse(String.format("%s%s/", "bth://", macId));

            try {
                mGNSSEngine.connect(receiverLocator);
            } catch (Exception e) {
                String s = e.getMessage();
                // Clearing the flag makes a later getLocationInfo call skip its wait.
                isInitializingGNSS = false;
            }
        }
    }

    private void disconnect() {
        if (mGNSSEngine == null) {
            return;
        }
        mGNSSEngine.disconnect();
    }

    private RealtimeSettings configureNTRIPRealTimeSettings() throws JSONException {
        JSONObject realtimeJson = settingsObj.getJSONObject("RtkNtripSettings");
        String mountpoint = realtimeJson.getString("rtkmountpoint");
        String username = realtimeJson.getString("username");
        String password = realtimeJson.getString("password");
        SettingsNTRIP settingsNTRIP = new SettingsNTRIP(mountpoint,username,password);
        Uri serverLocator = Uri.parse(
                String.format("%s%s%s%s", "http://",
                     realtimeJson.getString("rtkipaddress"), ":",
                     realtimeJson.getString("rtkport")));
        RTCSettingsInternet settingsInternet =
                new RTCSettingsInternet(SourceBaseType.AUTO, serverLocator, settingsNTRIP);
        // Internet is the only correction source; no backup source is set.
        RTCSettings settings = new RTCSettings(RTCSourceType.INTERNET, RTCBackupSourceType.NONE);

        // Only the internet settings are supplied; the other three source slots are null.
        RealtimeSettings realtimeSettings = new RealtimeSettings(settings, settingsInternet, null, null, null);
        return realtimeSettings;
    }

    private String getReceiverMacId() {
        // Picks the first bonded device whose name contains R2; if several match, the set's
        // iteration order decides which one.
        Set pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for (Object bt : pairedDevices){
            String btName = ((BluetoothDevice) bt).getName();
            if (btName != null && btName.contains("R2"))
                return ((BluetoothDevice) bt).getAddress().replace(":","-");
        }
        return null;
    }

    @Override
    public void setPromptIfNotExternalGPS(boolean promptIfNotExternalGPS) {
        this.promptIfNotExternalGPS = promptIfNotExternalGPS;
    }

    @Override
    public void getLocationInfo(LocationReaderCallBack callBack) {
        this.callBack = callBack;

        // Blocks the calling thread for up to 10000 ms while the first solution or a connect
        // failure is pending; either a notify or the timeout ends the wait, and the log line runs
        // in both cases.
        synchronized (mutex) {
            try {
                if (isInitializingGNSS) {
                    mutex.wait(10000);
                    Log.d(TAG, "wait notified");
                }
            } catch (InterruptedException e){
                Log.d(TAG, e.getMessage());
            }
        }

        // After the wait, connection state picks the path: an unconnected engine leads to the
        // dialog or a direct failure, a connected one to the JSON position.
        if (!mGNSSEngine.isConnected()) {
            // With prompting off, the first unconnected call shows the dialog, and tapping Yes
            // sets shouldUseDeviceGPSWhenExternalNotConnected, so the next unconnected call
            // reaches onFailure(null) directly; with prompting on, the dialog shows every time.
            if (promptIfNotExternalGPS || !shouldUseDeviceGPSWhenExternalNotConnected) {
                connectionErrorAlert();
            }
            else {
                // Reports failure with a null message, the same value the dialog buttons send.
                this.callBack.onFailure(null);
                return;
            }
        }
        else {
            try {
                // positionInfo is read once and passed in, so a solution arriving during the build
                // does not mix into the JSON.
                this.callBack.onSuccess(getLocationInfo(positionInfo));
            }
            catch (ConnectionException e) {
                // The no-fix dialog reports the failure when dismissed.
            }
            catch (JSONException e) {
                this.callBack.onFailure("GNSS position info error");
            }
        }
    }
    /**
     * These accessors return fixed values; position data reaches callers only through the JSON
     * given to onSuccess.
     */
    @Override
    public float getAccuracy() {
        return 0;
    }
    @Override
    public double getLatitude() {
        return 0;
    }
    @Override
    public double getLongitude() {
        return 0;
    }
    @Override
    public String getProvider() {
        return "Trimble";
    }

    private void connectionErrorAlert() {
        // Dialogs are built and shown on the UI thread through runOnUiThread, whatever thread
        // getLocationInfo runs on.
        IQMobile.appMobile.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder;
                // On Lollipop and later the Material alert dialog theme is applied; older versions
                // use the default theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(IQMobile.appMobile, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(IQMobile.appMobile);
                }
                builder.setTitle("No connection")
                        .setMessage("You do not have a connection to the selected external GPS source. Would you like to use your mobile device's built-in GPS?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // With prompting on, Yes is not remembered, so the dialog appears
                                // again on the next unconnected call.
                                if (!promptIfNotExternalGPS) {
                                    shouldUseDeviceGPSWhenExternalNotConnected = true;
                                }
                                callBack.onFailure(null);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            // No closes the dialog without calling the callback, so the caller
                            // gets no result for that request.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    private void noFixAlert() {
        IQMobile.appMobile.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(IQMobile.appMobile, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(IQMobile.appMobile);
                }
                builder.setTitle("No Fix")
                        .setMessage("You are connected to the selected external GPS source however there is no position being returned. This can happen when there are no satellites in view. \n\nPlease make sure you have a bluetooth connection to the Trimble device and that you are in a location where satellites are in view.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            // Tapping Ok is the only way this dialog reports, so the failure for a
                            // missing fix arrives only when the user dismisses it.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                callBack.onFailure(null);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    private JSONObject getLocationInfo(PositionSolution position) throws JSONException, ConnectionException {

        JSONObject deviceJson = new JSONObject();
        // A null position means no solution has arrived yet. The no-fix dialog sends
        // onFailure(null) when dismissed, and the caller sends nothing more for the thrown
        // exception.
        if (position == null) {
            noFixAlert();
            throw new ConnectionException("failed to connect");
        }

        // Solution type ids 3 and 4 are float and fixed; all others report no fix
        String fixState = "None";
        switch (position.augmentation().solutionType().typeId()) {
            case 3:
                fixState = "Float";
                break;
            case 4:
                fixState = "Fixed";
                break;
        }

        // Latitude, longitude and heading are reported in radians
        deviceJson.put("fixstate", fixState);
        // DOP values are copied unchanged from the solution.
        deviceJson.put("PDOP", position.dopInfo().PDOP());
        deviceJson.put("HDOP", position.dopInfo().HDOP());
        deviceJson.put("VDOP", position.dopInfo().VDOP());
        // Multiplying by 180/π converts radians to degrees; for example, 0.5 rad gives about
        // 28.65°.
        deviceJson.put("lat", position.position().latitude() * 57.29577951308232);
        deviceJson.put("lon", position.position().longitude() * 57.29577951308232);
        // Altitude is passed through with no unit conversion.
        deviceJson.put("elv", position.position().altitude());
        deviceJson.put("direction", position.heading().locked() * 57.29577951308232);
        deviceJson.put("speed", position.velocity2D().horizontal());
        // The solution gives no per-axis deviations, so these keys hold fixed text while the other
        // keys hold numbers.
        deviceJson.put("dev_lat", "not provided");
        deviceJson.put("dev_lon", "not provided");
        deviceJson.put("dev_elv", "not provided");
        // The horizontal and vertical cea values each fill two keys: dev_xy and accuracy, then
        // dev_xyz and altitudeAccuracy.
        deviceJson.put("dev_xy", position.cea().horizontal());
        deviceJson.put("dev_xyz", position.cea().vertical());
        deviceJson.put("accuracy", position.cea().horizontal());
        deviceJson.put("altitudeAccuracy", position.cea().vertical());
        return deviceJson;
    }

    /**
     * As a non-static inner class, each instance is tied to a TrimbleGpsReader; it is thrown only
     * by the JSON builder when no solution has arrived.
     */
    class ConnectionException extends Exception{
        public ConnectionException(String msg){
            super(msg);
        }
    }

}
