/*
 * Checked exception with only the implicit no-argument constructor, carrying no message or cause.
 */
package com.weltavia.livelink.services.rtcservice;

public class OTListenerException extends Exception {
}
