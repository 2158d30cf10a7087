/*
 * Callback pair for starting an upload from a given source or cancelling it; both calls may throw
 * IO or JSON errors.
 */
package com.weltavia.media;

import com.weltavia.clientmodel.Constants;

import java.io.IOException;

import org.json.JSONException;

public interface UploadCallbacks
{
    void onUpload(Constants.Source source) throws IOException, JSONException;

    void onCancelUpload() throws IOException, JSONException;
}
