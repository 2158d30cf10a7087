/*
 * Callbacks for the three possible outcomes of a permission request.
 */
package com.weltavia.iqmobile;

public interface PermissionResult {
    void permissionGranted();
    void permissionDenied();
    void permissionForeverDenied();
}
