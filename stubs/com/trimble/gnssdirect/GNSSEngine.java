// Stand-in for the Trimble GNSS receiver SDK's engine (a Bluetooth GNSS receiver with RTK
// corrections). No receiver protocol is available here, so connect() never connects: it reports
// a connect failure to the ConnectFailedListeners, isConnected() stays false and no position
// solution is ever delivered.
package com.trimble.gnssdirect;

import android.content.Context;
import android.net.Uri;

import com.trimble.gnssdirect.dataobjects.AuthorizationInfo;
import com.trimble.gnssdirect.dataobjects.ReceiverConfiguration;
import com.trimble.gnssdirect.enums.ConnectFailedReason;
import com.trimble.gnssdirect.listeners.ConnectFailedListener;
import com.trimble.gnssdirect.listeners.ConnectedListener;
import com.trimble.gnssdirect.listeners.DisconnectListener;
import com.trimble.gnssdirect.listeners.PositionSolutionListener;
import com.trimble.gnssdirect.listeners.ServiceErrorListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GNSSEngine {

    private final AuthorizationInfo authorizationInfo;
    private final Context context;
    private ReceiverConfiguration receiverConfiguration;

    private final List<ServiceErrorListener> serviceErrorListeners = new CopyOnWriteArrayList<>();
    private final List<ConnectedListener> connectedListeners = new CopyOnWriteArrayList<>();
    private final List<ConnectFailedListener> connectFailedListeners = new CopyOnWriteArrayList<>();
    private final List<DisconnectListener> disconnectListeners = new CopyOnWriteArrayList<>();
    private final List<PositionSolutionListener> positionSolutionListeners = new CopyOnWriteArrayList<>();

    public GNSSEngine(AuthorizationInfo authorizationInfo, Context context) {
        this.authorizationInfo = authorizationInfo;
        this.context = context;
    }

    public void addServiceErrorListener(ServiceErrorListener listener) {
        serviceErrorListeners.add(listener);
    }

    public void addConnectedListener(ConnectedListener listener) {
        connectedListeners.add(listener);
    }

    public void addConnectFailedListener(ConnectFailedListener listener) {
        connectFailedListeners.add(listener);
    }

    public void addDisconnectListener(DisconnectListener listener) {
        disconnectListeners.add(listener);
    }

    public void addPositionSolutionListener(PositionSolutionListener listener) {
        positionSolutionListeners.add(listener);
    }

    public void setReceiverConfiguration(ReceiverConfiguration configuration) {
        this.receiverConfiguration = configuration;
    }

    /** False: the stand-in never holds a receiver connection. */
    public boolean isConnected() {
        return false;
    }

    /** Reports RECEIVER_NOT_AVAILABLE for the receiver at receiverLocator (e.g. "bth://00-11-22-33-44-55/"). */
    public void connect(Uri receiverLocator) {
        for (ConnectFailedListener listener : connectFailedListeners) {
            listener.onConnectFailed(ConnectFailedReason.RECEIVER_NOT_AVAILABLE);
        }
    }

    /** Nothing is connected, so there is nothing to close. */
    public void disconnect() {
    }
}
