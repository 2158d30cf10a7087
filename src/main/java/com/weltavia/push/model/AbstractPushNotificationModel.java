package com.weltavia.push.model;

import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Abstract class to model push notification
 *
 */
public abstract class AbstractPushNotificationModel implements Parcelable
{
	public abstract String getNotificationType();
	
	public abstract JSONObject getJsonObject();
}
