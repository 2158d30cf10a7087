// Stand-in for the Trimble GNSS SDK listener: told when a receiver is connected.
package com.trimble.gnssdirect.listeners;

import com.trimble.gnssdirect.dataobjects.ReceiverDetails;

public interface ConnectedListener {
    void onConnected(ReceiverDetails receiverDetails);
}
