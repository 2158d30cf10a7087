/*
 * Callback that receives the created records after a write finishes.
 */
package com.weltavia.service;

public interface BBWriteResult {

    void execute(BBWriteResultInfo data);

}
