// Stand-in for the Trimble GNSS SDK listener: told when a receiver connection ends.
package com.trimble.gnssdirect.listeners;

import com.trimble.gnssdirect.enums.DisconnectedReason;

public interface DisconnectListener {
    void onDisconnect(DisconnectedReason disconnectedReason);
}
