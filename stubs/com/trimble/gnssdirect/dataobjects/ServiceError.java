// Stand-in for the Trimble GNSS SDK's service error (passed to ServiceErrorListener).
package com.trimble.gnssdirect.dataobjects;

public class ServiceError {
}
