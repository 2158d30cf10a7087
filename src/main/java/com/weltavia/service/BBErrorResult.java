/*
 * Callback that receives an error as a label plus a message string.
 */
package com.weltavia.service;

public interface BBErrorResult {
	void execute(String operation, String message);
}
