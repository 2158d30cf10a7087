// Stand-in for the Trimble GNSS SDK enum: correction base type (only the value the app or the stand-in uses).
package com.trimble.gnssdirect.enums;

public enum SourceBaseType {
    AUTO
}
