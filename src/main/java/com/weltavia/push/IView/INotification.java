/*
 * Contract for a push notification handler: Process takes the notification's JSON payload, and
 * PushNotificationAction acts on it with an IQMobile activity and an action code such as
 * PUSHNOTIFICATION_ACTION_OPEN.
 */
package com.weltavia.push.IView;

import com.weltavia.iqmobile.IQMobile;

import org.json.JSONObject;

public interface INotification
{

	public static final int	PUSHNOTIFICATION_ACTION_OPEN	= 1;

	public void Process(JSONObject m_pushnotificationdata);

	public void PushNotificationAction(IQMobile activity, JSONObject json, int action);
}
