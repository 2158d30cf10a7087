// Stand-in for the Trimble GNSS SDK listener: told when a receiver connect fails.
package com.trimble.gnssdirect.listeners;

import com.trimble.gnssdirect.enums.ConnectFailedReason;

public interface ConnectFailedListener {
    void onConnectFailed(ConnectFailedReason connectFailedReason);
}
