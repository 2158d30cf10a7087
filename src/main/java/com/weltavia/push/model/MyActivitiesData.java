/*
 * Wraps a push notification payload so it can be passed in an Android Parcel. The JSON constructor
 * keeps the notificationType value and the whole payload as text. writeToParcel writes those two
 * strings, and the Parcel constructor, reached through CREATOR, reads them back. getJsonObject
 * parses the stored text again on each call, so each caller gets its own JSONObject.
 */
package com.weltavia.push.model;

import android.os.Parcel;

import com.weltavia.InquestLogcatHandler.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MyActivitiesData extends AbstractPushNotificationModel
{
	public static final String				TAG				= "MyActivitiesData";

	private String							notificationType;
	private String							mPushNotificationJsonObject;

	public static final Creator<MyActivitiesData>	CREATOR			= new Creator<MyActivitiesData>()
																	{
																		public MyActivitiesData createFromParcel(
																			Parcel in)
																		{
																			return new MyActivitiesData(
																				in);
																		}

																		public MyActivitiesData[] newArray(
																			int size)
																		{
																			return new MyActivitiesData[size];
																		}
																	};

	/**
	 * The reads must follow the order that writeToParcel writes; if either side is swapped, the
	 * type and payload end up in each other's fields.
	 */
	public MyActivitiesData(Parcel in)
	{
		notificationType = in.readString();
		mPushNotificationJsonObject = in.readString();
	}

	public MyActivitiesData(JSONObject jsonObject)
	{
		try
		{
			// If the key is missing, getString throws before the payload text is stored, so both
			// fields stay null.
			notificationType = jsonObject.getString("notificationType");
			mPushNotificationJsonObject = jsonObject.toString();
		}
		catch (JSONException jsonException)
		{
			Log.e(TAG, "JSONException", jsonException);
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(notificationType);
		dest.writeString(mPushNotificationJsonObject);
	}

	@Override
	public JSONObject getJsonObject()
	{
		// Returns null when the stored text does not parse as JSON.
		JSONObject jsonObject = null;
		try
		{
			jsonObject = new JSONObject(mPushNotificationJsonObject);
		}
		catch (JSONException jsonException)
		{
			Log.e(TAG, "JSONException", jsonException);
		}
		return jsonObject;
	}

	@Override
	public String getNotificationType()
	{
		return notificationType;
	}
}
