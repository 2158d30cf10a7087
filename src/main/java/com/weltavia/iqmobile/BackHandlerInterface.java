/*
 * Declares a single no-argument callback for reacting to a back press.
 */
package com.weltavia.iqmobile;

public interface BackHandlerInterface {
    void onBackPressed();
}
