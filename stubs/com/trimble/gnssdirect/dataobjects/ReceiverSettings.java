// Stand-in for the Trimble GNSS SDK's receiver settings; the app uses the defaults.
package com.trimble.gnssdirect.dataobjects;

public class ReceiverSettings {
}
