/*
 * Sends GET and POST requests through one shared AsyncHttpClient. Most paths are resolved against
 * the current zone base URL from Configuration. Each call sets the client's timeout just before it
 * dispatches. The timeout therefore belongs to the shared client, and the last value set stays in
 * force for later requests. GET calls use 60000 ms or a caller-supplied value, while POST calls
 * use Configuration's REST call timeout. The JSON variants send the serialized object or array as
 * a UTF-8 string body.
 */
package com.weltavia.service;

import android.content.Context;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQMobile;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppzoneConnectRestClient {
	/**
	 * Every method dereferences this field directly, so it must be set through the constructor
	 * before any request is made.
	 */
	public AsyncHttpClient client = null;

	public AppzoneConnectRestClient(AsyncHttpClient client) {
		this.client = client;
	}

	public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		// 60000 ms is 60 seconds; because the timeout is set on the shared client, it also applies
		// to any later request that does not set its own.
		client.setTimeout(60000);
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, int setResponseTimeout) {
		client.setTimeout(setResponseTimeout);
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public void get(String url, TextHttpResponseHandler responseHandler, int setResponseTimeout) {
		client.setTimeout(setResponseTimeout);
		client.get(getAbsoluteUrl(url), responseHandler);
	}

	public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, int setResponseTimeout, boolean fromTDApi) {
		client.setTimeout(setResponseTimeout);
		// When fromTDApi is false, the URL is passed through untouched, so the caller must supply
		// a full URL; when true, the zone base is prepended.
		client.get(fromTDApi ? getAbsoluteUrl(url) : url, params, responseHandler);
	}

	public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.setTimeout(Configuration.getRestCallTimeOut());
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	public void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.setTimeout(Configuration.getRestCallTimeOut());
		client.post(context, getAbsoluteUrl(url), params, responseHandler);

	}

	public void postJson(String url, JSONObject postDataParams, RequestParams params, AsyncHttpResponseHandler responseHandler) throws Exception {
		StringEntity stringEntity = new StringEntity(postDataParams.toString(), "UTF-8");
		stringEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
		client.setTimeout(Configuration.getRestCallTimeOut());
		// The context argument is null, so this request is not tied to IQMobile.appMobile and
		// cancelRequest will not reach it.
		client.post(null, getAbsoluteUrl(url), stringEntity, "application/json", responseHandler);
	}

	public void postJson(String url, JSONArray postDataParams, AsyncHttpResponseHandler responseHandler) throws Exception {
		StringEntity stringEntity = new StringEntity(postDataParams.toString(), "UTF-8");
		stringEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
		client.setTimeout(Configuration.getRestCallTimeOut());
		client.post(null, getAbsoluteUrl(url), stringEntity, "application/json", responseHandler);
	}

	private String getAbsoluteUrl(String relativeUrl) {
		// For a zone URL "base" and a relative path "items/list", the result is "base/items/list";
		// a relative path that starts with "/" yields a double slash.
		String absoluteUrl = Configuration.getCurrentZoneUrl() + "/" + relativeUrl;
		Log.d("iqmobile/syncurl", absoluteUrl);
		return absoluteUrl;
	}

	public void cancelRequest() {
		// Cancels only the requests registered under the IQMobile.appMobile context, and the true
		// flag lets running requests be interrupted.
		client.cancelRequests(IQMobile.appMobile, true);
	}

	public void cancelAllRequests() {
		client.cancelAllRequests(true);
	}
}
