/*
 * Groups the callback types used by the 3D viewer. DataHandler and StreamHandler adapt loopj's
 * async HTTP handlers to simpler success and failure methods: a text response passes its body, a
 * file download passes the saved file's absolute path, and a failure passes only the throwable's
 * message, dropping the status code and headers. TaskExecutionCallback and GenericCallBackHandler
 * are plain abstract callbacks with no HTTP ties.
 */
package com.weltavia.iq3dviewer;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONObject;

public class IQ3DViewerCallback {

    public static abstract class TaskExecutionCallback {
        public abstract void onCompleted(boolean status, JSONObject data, Throwable error);
    }

    public static abstract class DataHandler extends TextHttpResponseHandler{
        public abstract void onSuccess(Object responseString);
        public abstract void onFailed(Object failed);

        @Override
        public void onSuccess(int i, Header[] headers, String responseString) {
            onSuccess(responseString);
        }

        @Override
        public void onFailure(int i, Header[] headers, String responseString, Throwable throwable) {
            // The failure response body is discarded, and getMessage can be null.
            onFailed(throwable.getMessage());
        }
    }

    public static abstract class StreamHandler extends FileAsyncHttpResponseHandler{

        /**
         * The file is the download target that the loopj base handler writes into.
         */
        public StreamHandler(File file) {
            super(file);
        }

        public abstract void onSuccess(String iql);
        public abstract void onFailed(String failed);

        @Override
        public void onSuccess(int i, Header[] headers, File file) {

            onSuccess(file.getAbsolutePath());
        }

        @Override
        public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
            onFailed(throwable.getMessage());
        }
    }

    public static abstract class GenericCallBackHandler {
        public abstract void onSuccess(String data);
        public abstract void onFailed(String data);
    }
}
