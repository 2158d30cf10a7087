/*
 * Writes an HTTP response body into a given file and reacts to the outcome. On failure it logs and
 * deletes any partly written file; on success it only logs, leaving the downloaded file where it
 * is for the caller.
 */
package com.weltavia.service;

import com.weltavia.InquestLogcatHandler.Log;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

class UserBadgeFileResponseHandler extends FileAsyncHttpResponseHandler {

            UserBadgeFileResponseHandler(File file) {
                super(file);

            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable error, File file) {
                Log.d(SyncService.TAG, "User Badge downloaded Error!!");
                if (file.exists()) {
                    file.delete();
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, final File response) {
                Log.d(SyncService.TAG, "User Badge downloaded!!");


            }
        }
