/*
 * Bridges a JavaScript call to a Unity player screen as a Cordova plugin. execute first reports OK
 * to the caller. For "startUnity" it then takes the first JSON object of the arguments, copies
 * several keys under the names the Unity side reads, and adds the current zone's user name, the
 * server version and fixed fields. It then starts UnityPlayerActivity for a result on the UI
 * thread. The other two known actions post empty runnables and only log, and every path, unknown
 * actions included, returns true.
 */
package com.weltavia.iqmobile.plugin;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class UnityLauncher extends CordovaPlugin{

	public static final 	String  	ACTION_STARTUNITY 		= "startUnity";
	public static final 	String  	SHOW_UNITY 				= "SHOW_UNITY";
	public static final 	String  	ACTION_SMARTITEMCREATED = "SMARTITEM_CREATED";
	public static final		String		TAG						= "UnityLauncher";

	private CallbackContext callbackContext;
	public String messageId;
	String callbackId = "";
	/**
	 * Request code given to startActivityForResult, so the result Cordova routes back to this
	 * plugin can be told apart from other launches.
	 */
	public static final int           	UNITY_ACTIVITY	      	= 1000;

	@Override
	public boolean execute(final String action, final JSONArray data, CallbackContext callbackContext) {

		// Success is sent before the action is even examined, with keepCallback false. The
		// JavaScript callback therefore fires once, right away, whether or not Unity is later
		// launched, and later failures reach only the log.
		final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
		pluginResult.setKeepCallback(false);
		callbackContext.sendPluginResult(pluginResult);
		final CordovaInterface cordova	=	this.cordova;

		if (ACTION_STARTUNITY.equals(action)) {
			// The launch is posted to the activity's UI thread, so execute returns true before the
			// JSON is processed or the activity starts.
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						Log.d(TAG, "invoking intent startunity activity");

                        // With an empty argument array nothing is launched and only the finally
                        // log line is written.
                        if(data.length() > 0)
                        {
                            // Only the first element is used, and it is changed in place; a
                            // non-object element throws JSONException, which the catch below logs.
                            JSONObject smartItemJSONObject = data.getJSONObject(0);
                            // When the zone has no user name, the userName key is simply left out
                            // of the payload.
                            String userName = Configuration.getCurrentZoneData().getUserName();
                            String sltLinkId = "";

                            // Missing or empty livelinkid both become "undefined": {"livelinkid":
                            // ""} gives "undefined", while {"livelinkid": "42"} keeps "42"; the
                            // result is written back further down.
                            if(smartItemJSONObject.has("livelinkid"))
                            {
                                sltLinkId = smartItemJSONObject.getString("livelinkid");               // getting the livelinkid of the slt id and setting it back to the smartItem

                                if(sltLinkId.isEmpty())
                                    sltLinkId = "undefined";
                            }
                            else
                                sltLinkId = "undefined";

                            // put only adds the renamed keys, so the original keys stay in the
                            // payload next to the copies.
                            if(smartItemJSONObject.has("waypointGuid"))                            //changing the key from waypointGuid to guid
                                smartItemJSONObject.put("guid", smartItemJSONObject.getString("waypointGuid"));
                            if(smartItemJSONObject.has("objectid")) {                              //changing objectid to baseObjectId
                                smartItemJSONObject.put("baseObjectId", smartItemJSONObject.getString("objectid"));
                            }
                            if(smartItemJSONObject.has("currentUserId"))                            //changing the key from currentUserId to userid
                                smartItemJSONObject.put("userid", smartItemJSONObject.getString("currentUserId"));
                            if(userName != null)
                                smartItemJSONObject.put("userName", userName);
                            if(smartItemJSONObject.has("baseurl"))
                                smartItemJSONObject.put("baseURL", smartItemJSONObject.getString("baseurl"));
                            if(smartItemJSONObject.has("smartAppInstanceId"))
                                smartItemJSONObject.put("smartAppInstanceId", smartItemJSONObject.getString("smartAppInstanceId"));

                            // These fixed fields are written last and overwrite any value the
                            // caller sent under the same keys.
                            smartItemJSONObject.put("serverVersion", IQUtils.GetServerVersionAsDouble());
                            smartItemJSONObject.put("isMobile", true);
                            smartItemJSONObject.put("livelinkid", sltLinkId);
                            smartItemJSONObject.put("startingWaypointVersion", "undefined");
                            smartItemJSONObject.put("livelinkguid", "undefined");
                            smartItemJSONObject.put("loggingMode", Log.mIsUserLogcatAppender);

                            Intent unityIntent = new Intent(cordova.getActivity(), UnityPlayerActivity.class);
                            // The whole object travels as one string extra named "smartItem",
                            // which the Unity activity has to parse itself.
                            unityIntent.putExtra("smartItem", smartItemJSONObject.toString());
                            cordova.startActivityForResult(UnityLauncher.this, unityIntent, UNITY_ACTIVITY);
                        }
					}catch(Exception e){
						// Any failure while building the payload means Unity is not started,
						// although JavaScript has already been told OK.
						Log.e("UnityLauncher", "Exception", e);
					}finally{
						Log.d("UnityLauncher", "finally startUnity");
					}
				}
			});
			return true;
		}else if (ACTION_SMARTITEMCREATED.equals(action)) {
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
			Log.d("UnityLauncer",  "Invalid action : " + action + " passed");
			return true;
		}
		else if (SHOW_UNITY.equals(action)) {
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
			Log.d("UnityLauncer",  "Invalid action : " + action + " passed");
		}
		return true;
	}
}
