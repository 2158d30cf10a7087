// Stand-in for the Trimble GNSS SDK enum: why a receiver connection ended. The stand-in engine never
// connects, so it never reports one.
package com.trimble.gnssdirect.enums;

public enum DisconnectedReason {
    CONNECTION_CLOSED
}
