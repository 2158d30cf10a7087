/*
 * Success callback that receives the parsed result of a read call.
 */
package com.weltavia.service;

public interface BBReadResult {
  public void execute(BBReadResultInfo result);
}
