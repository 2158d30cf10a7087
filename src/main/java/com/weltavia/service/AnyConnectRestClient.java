/*
 * Static HTTP helpers built on the loopj client library. They turn a relative path into a full
 * URL, set a timeout, and send GETs, form POSTs or JSON POSTs whose results go to the given
 * response handler. Two clients are kept, and each call picks one by whether the calling thread
 * has a Looper, so the same helpers serve both Looper and background threads.
 */
package com.weltavia.service;

import android.os.Looper;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQMobile;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.HTTP;

import java.nio.charset.UnsupportedCharsetException;

import org.json.JSONObject;

public class AnyConnectRestClient {
    /**
     * The configured timeout in seconds, converted to milliseconds once, when the class loads.
     * Example: a setting of 30 gives 30000.
     */
    static int longtimeout = Configuration.getRestCallTimeOut() * 1000;
    /**
     * Used on threads that have a Looper, where loopj delivers handler callbacks asynchronously.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * A response handler made on a thread without a Looper (the app's background tasks) runs
     * synchronously, and only a SyncHttpClient takes such a handler.
     */
    private static AsyncHttpClient syncClient = new SyncHttpClient();

    /**
     * Chosen again on every call. All calls within one helper run on one thread, so they reach the
     * same client.
     */
    private static AsyncHttpClient client() {
        return Looper.myLooper() == null ? syncClient : client;
    }

    public static void get(String url, JSONObject jsonData,
                           RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client().get(getAbsoluteUrl(url), params, responseHandler);
        client().setTimeout(longtimeout);
    }

    public static void post(String url, RequestParams params,
                            AsyncHttpResponseHandler responseHandler) {
        client().post(getAbsoluteUrl(url), params, responseHandler);
        client().setTimeout(longtimeout);
    }

    public static void postJson(String url, JSONObject jsonData,
                                RequestParams params, AsyncHttpResponseHandler responseHandler) throws Exception {
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonData.toString(), "UTF-8");
            Log.d("iqmobile", jsonData.toString());
        } catch (UnsupportedCharsetException e) {
            Log.e("iqmobile-async-client", e.getMessage());
        }
        entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        client().setTimeout(longtimeout);
        client().post(null, getAbsoluteUrl(url), entity, "application/json",
                responseHandler);
    }

    /**
     * Sets the given timeout on the chosen client; that value stays on the client for later
     * requests until another call sets it again.
     */
    public static void postJson(String url, JSONObject jsonData, int timeout,
                                AsyncHttpResponseHandler responseHandler) throws Exception {
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonData.toString(), "UTF-8");
            Log.d("iqmobile", jsonData.toString());
        } catch (UnsupportedCharsetException e) {
            Log.e("iqmobile-async-client", e.getMessage());
        }
        entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
                "application/json"));
        client().setTimeout(timeout);
        client().post(null, getAbsoluteUrl(url), entity, "application/json",
                responseHandler);
    }



    /**
     * Takes a body that is already serialized. Unlike the other helpers, it prefixes the path with
     * the current zone URL from Configuration instead of the IQMobile base.
     */
    public static void postJson(String url, String jsonData,
                                RequestParams params, AsyncHttpResponseHandler responseHandler) throws Exception {
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonData, "UTF-8");
            Log.d("iqmobile", jsonData);
        } catch (UnsupportedCharsetException e) {
            Log.e("iqmobile-async-client", e.getMessage());
        }
        entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        client().setTimeout(longtimeout);
        client().post(null, getUrl(url), entity, "application/json", responseHandler);
    }

    /**
     * Plain concatenation with no separator added, so the relative path must supply any slash
     * between base and path.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return IQMobile.anyconnectUrl + relativeUrl;
    }

    private static String getUrl(String relativeUrl) {
        return Configuration.getCurrentZoneUrl() + relativeUrl;
    }

}
