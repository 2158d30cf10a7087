/*
 * Sends asynchronous HTTP requests through one shared AsyncHttpClient and prefixes every relative
 * path with IQMobile.anyconnectUrl. GET and form POST pass RequestParams straight through, while
 * postJson serialises a JSONObject into an application/json body. Responses reach the caller only
 * through its response handler.
 */
package com.weltavia.service.tasks;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQMobile;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class AnyConnectRestClientAsync {

    private static AsyncHttpClient client = new EasySSLClientAsync();
    /**
     * Timeout in milliseconds, so 600000 is ten minutes. postJson sets it on the shared client, so
     * it stays in force for later get and post calls made through that client.
     */
    static int longtimeout = 600000;

    public static void get(String url, JSONObject jsonParams, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void postJson(String url, JSONObject json, RequestParams params, AsyncHttpResponseHandler responseHandler) throws Exception {
        StringEntity postjson = null;

        try {
            postjson = new StringEntity(json.toString());
            Log.d("iqmobile", json.toString());
        } catch (UnsupportedEncodingException e) {
            Log.e("iqmobile-async-client", e.getMessage());
        }
        postjson.setContentType(new BasicHeader("Content-Type", "application/json"));
        client.setTimeout(longtimeout);
        client.post(null, getAbsoluteUrl(url), postjson, "application/json", responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        // This is plain concatenation, so a slash between the base URL and the relative URL has to
        // come from one of them.
        return IQMobile.anyconnectUrl + relativeUrl;
    }

    public static class EasySSLClientAsync extends com.loopj.android.http.AsyncHttpClient {

        public EasySSLClientAsync() {
            super();
        }
    }
}
