/*
 * Routes an incoming Intent by its action or extras. A VIEW intent with the email flag has its
 * query string turned into JSON. Push models and LiveLink call, chat and missed-call actions each
 * go to their own handler, and notifications are cancelled. Most paths store their payload in the
 * shared static IQUtils.notificationData. handleNotificationData passes that field to the web view
 * as a window.handleOpenURL call, and getNotificationData wraps it in a status envelope. The
 * routing runs inside the constructor, so creating a NotificationHelper is what handles the
 * intent.
 */
package com.weltavia.iqmobile;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.LiveLinkNotificationService;
import com.weltavia.livelink.notifications.LiveChatSessionInfo;
import com.weltavia.livelink.notifications.LiveLinkNotificationManager;
import com.weltavia.livelink.notifications.LiveLinkSessionInfo;
import com.weltavia.push.PushNotificationFactory;
import com.weltavia.push.framework.PlatformFactoryLocator;
import com.weltavia.push.model.AbstractPushNotificationModel;
import com.weltavia.service.tasks.SetAppState;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  NotificationHelper {
	/**
	 * Extra key under which push intents carry their AbstractPushNotificationModel; the
	 * constructor also tests it to choose the push branch.
	 */
	public  static final String PUSH_NOTIFICATION_DATA = "Data";

	@SuppressWarnings("unused")
	public NotificationHelper(Intent intent) {
		// The checks run in order, so a VIEW intent takes the email path even if it also carries
		// push data.
		if(Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			try {
				handleEmailNotificationData(intent);
			}catch (Exception e)
			{
				// Errors from parsing the email link are logged here, so this branch never throws
				// out of the constructor.
				Log.e("EmailNotificationData",e.getMessage());
			}
		}
		else if(intent.getParcelableExtra(PUSH_NOTIFICATION_DATA) instanceof AbstractPushNotificationModel)
		{
			// for Push Notification
			handlePushNotificationAction(intent);
		}
		else if ("com.weltavia.livelink.notifications.action.accept.call".equals(intent.getAction())) {
			try
			{
				LiveLinkSessionInfo sessionData = intent.getParcelableExtra("sessionData");
				// A missing notificationId extra reads as 0.
				int notificationId = intent.getExtras().getInt("notificationId");

				if ( sessionData!= null)
				{
					// Starts the call with an empty JSON array and the current app state, then
					// cancels the ringing notification; nothing happens when no session data came
					// with the intent.
					IQMobile.livelinkInstance.startRTCSession(sessionData.getSessionId(),new JSONArray(),
							SetAppState.APP_STATE, LiveLinkConstants.ACCEPT_CALL, sessionData);
					clearNotification(IQMobile.appMobile, notificationId);
				}
			}catch (Exception ex)
			{
				Log.d("","");
			}
		}
		else if ("com.weltavia.livelink.notifications.action.decline.call".equals(intent.getAction()))
		{
			int notificationId = intent.getExtras().getInt("notificationId");
			clearNotification(IQMobile.appMobile,notificationId);
		}
		else if ("com.weltavia.livelink.notifications.action.accept.chat".equals(intent.getAction())) {
			LiveLinkSessionInfo sessionData = intent.getParcelableExtra("sessionData");
			if ( sessionData!= null)
			{
				try {
					IQMobile.livelinkInstance.showSessionMessages(sessionData.getSessionId(),sessionData.getCreatedBy(),null,null,sessionData.getZoneUrl(),1,true);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		else if("com.weltavia.livelink.notifications.action.missed.call".equals(intent.getAction()))
		{
			int notificationId = intent.getExtras().getInt("notificationId");
			clearNotification(IQMobile.appMobile,notificationId);
			String createdBy = intent.getExtras().getString("createdBy");
			LiveLinkNotificationManager livelinkNotificationMAnager = LiveLinkNotificationManager.getInstance(IQMobile.appMobile);
			LiveLinkSessionInfo callInfo = livelinkNotificationMAnager.getUserNotificationInfo(createdBy);
			// A single notification matches on its own id, a bundled one on its bundle id.
			if(callInfo != null && callInfo.getNotificationId() == notificationId && !callInfo.isBundleTypeNotification())
			{
				livelinkNotificationMAnager.removeUserNotificationInfo(createdBy);
			}
			else if(callInfo != null && ((callInfo.getBundleNotificationId() == notificationId) || (callInfo.getBundleNotificationId() == --notificationId)) && callInfo.isBundleTypeNotification())
			{
				clearNotification(IQMobile.appMobile,callInfo.getBundleNotificationId());
				livelinkNotificationMAnager.removeUserNotificationInfo(createdBy);
			}

		}
		else if("com.weltavia.livelink.notifications.action.livechat".equals(intent.getAction()))
		{
			int notificationId = intent.getExtras().getInt("notificationId");
			LiveChatSessionInfo sessionData = intent.getParcelableExtra("sessionData");

			Gson gson = new Gson();
			// The parcel is serialised with Gson and parsed back into a JSONObject; if parsing
			// fails, a null is stored and handed to the message handler.
			String json = gson.toJson(sessionData);
			JSONObject notificationData = null;
			try {
				notificationData = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			System.out.println("id chat"+notificationId+";;"+notificationData);

			IQUtils.notificationData = notificationData;

			IQLiveLinkMessageHandler messageHandler = new IQLiveLinkMessageHandler();
			messageHandler.handleAction("LiveChat", notificationData);

		}

	}



	public void handlePushNotificationAction(Intent intent)
	{
		AbstractPushNotificationModel notificationData = intent.getParcelableExtra(PUSH_NOTIFICATION_DATA);
		if(notificationData == null)
			return;
		// Creates the factory on first use so that handleGPSTrackerLocationNotification can look
		// up the handler for the type.
		if(PlatformFactoryLocator.GetPlatformFactory() == null)
			PlatformFactoryLocator.SetPlatformFactory(new PushNotificationFactory(IQMobile.appMobile));
		IQUtils.notificationData = notificationData.getJsonObject();
		String notificationType = notificationData.getNotificationType();
		// Location tracking is handled natively only on server version 18.1 or newer, and only in
		// the app-zone state; in any other state it is dropped, while every other type goes to the
		// web view.
		if(notificationType.equalsIgnoreCase("locationtracking") && IQUtils.GetServerVersionAsDouble() >= 18.1)
		{
			if(SetAppState.APP_STATE == Constants.AppState.APPZONE.getValue())
				handleGPSTrackerLocationNotification(notificationType);
		}
		else
			handleNotificationData();

		NotificationManager notificationManager =  (NotificationManager)IQMobile.appMobile.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the tapped notification, or id 0 when the extra is absent.
		notificationManager.cancel(intent.getIntExtra("notificationId",0));
	}
	private void handleGPSTrackerLocationNotification(String notificationType)
	{
		// Needs the factory that handlePushNotificationAction installs first.
		PlatformFactoryLocator.GetPlatformFactory().GetNotificationType(notificationType)
				.PushNotificationAction(IQMobile.appMobile,IQUtils.notificationData,0);
	}

	private void handleEmailNotificationData(Intent intent) throws JSONException, URISyntaxException {
		URI uri = null;
		Bundle bundle = intent.getExtras();
		if(bundle!=null)
		{
			String emailNotification = bundle.getString("emailNotificaton");
			// Only VIEW intents whose extra carries this exact flag value are processed; any other
			// VIEW intent is ignored.
			if (emailNotification != null && emailNotification.equalsIgnoreCase("emailNotificaton"))
			{
				IQUtils.notificationData = new JSONObject();
				Map<String, List<String>> params = IQUtils.getQueryParams(intent.getDataString());
				for (String key : params.keySet()) {
					if(key.equalsIgnoreCase("url"))
					{
						String value = params.get(key).get(0);
						 // A malformed url throws URISyntaxException up to the constructor, which
						 // logs it.
						 uri = new URI(value);
						String host = uri.getHost();
						IQUtils.notificationData.put("zoneUrl",host);
					}
					else
						IQUtils.notificationData.put(key, params.get(key).get(0));
				}
				handleNotificationData();
			}
		}
	}

	public static void handleNotificationData() {
					// While the app is on the login screen nothing is sent, but the data stays in
					// IQUtils.notificationData for getNotificationData.
					if ((IQUtils.notificationData != null )&& !(SetAppState.APP_STATE == Constants.AppState.LOGIN.getValue()))
					{
						handleOpenUrl(IQUtils.notificationData);
					}
	}

	private static void handleOpenUrl(final JSONObject notificationData) {
		// The JSON object's text form becomes the argument of window.handleOpenURL.
		final String javascriptCommand = String.format("%s", "window.handleOpenURL(" + notificationData + ")");
				// The command is dropped if no client callbacks are registered.
				if(IQMobile.appMobile._clientCallbacks!=null)
			IQMobile.appMobile.callbackWebView(javascriptCommand);
	}

	/**
	 * Always reports status "0" and "success"; org.json drops the data key when the field is null.
	 */
	public static JSONObject getNotificationData() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("status", "0");
		object.put("message", "success");
		object.put("data", IQUtils.notificationData);
		return object;
	}

	public static void clearNotification(Context context, int notificationId){
		// Any incoming-call alert is stopped whichever id is cancelled; this call uses the app
		// context, not the one passed in.
		LiveLinkNotificationService.notifyStopInComingCall(IQMobile.appMobile);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}

}
