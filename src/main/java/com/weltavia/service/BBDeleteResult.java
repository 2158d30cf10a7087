/*
 * Callback that receives the outcome of a completed delete call.
 */
package com.weltavia.service;

public interface BBDeleteResult {
	 void execute(BBDeleteResultInfo info);
}
