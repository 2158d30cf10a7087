package com.weltavia.iqmobile;

import java.util.Map;

import org.json.JSONObject;

/**
 * Only onSuccess may throw checked exceptions; a caller invoking it must catch them.
 */
public abstract class UploadStreamCallback {
    /**
     * Called when all requests are completed with success
     * @param responseMap key is otId and value is response body
     */
    public abstract void onSuccess(Map<String, JSONObject> responseMap) throws Exception;

    /**
     * Called when failed to upload all otIds
     * @param t throwable
     */
    public abstract void onFailed(Throwable t);
}
