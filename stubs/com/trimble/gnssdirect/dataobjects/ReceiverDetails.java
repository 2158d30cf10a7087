// Stand-in for the Trimble GNSS SDK's description of a connected receiver (passed to ConnectedListener).
package com.trimble.gnssdirect.dataobjects;

public class ReceiverDetails {
}
