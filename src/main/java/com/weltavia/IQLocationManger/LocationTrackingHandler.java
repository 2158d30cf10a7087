/*
 * Handles per-project start-tracking events and reports tracking status to the user. The two
 * static maps are shared by all instances in the process and record which projects are tracked and
 * which are discarded. Each choice is also stored through LocationRepo's discarded flag. Status
 * goes out as a platform notification while the app is in the background, or as a webview callback
 * otherwise.
 */
package com.weltavia.IQLocationManger;

import com.weltavia.BackgroundTask.BackgroundDeviceLocationService;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.push.IView.INotification;
import com.weltavia.push.framework.PlatformFactoryLocator;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationTrackingHandler
{
    public static final String TAG = "LocationTrackingHandler";

    /**
     * A project is removed from the discarded map when tracked, but a discarded project is not
     * removed from this map.
     */
    public static HashMap<String,JSONObject> mTrackProjectIds = new HashMap<>();
    public static HashMap<String,JSONObject> mDiscardedProjectIds = new HashMap<>();

    public void notifyLocationTrackingStatus(JSONObject project, boolean status) {
        JSONObject jsonObject = new JSONObject();
        // In the background the project object itself is sent after notificationType and fOnEntry
        // are added; in the foreground it is wrapped in a message, status, data and action
        // envelope.
        if (IQMobile.mIsAppInBackGroung)
        {
            INotification notification = PlatformFactoryLocator.GetPlatformFactory().GetNotificationType("locationtracking");
            try
            {
                project.put("notificationType", "locationtracking");
                project.put("fOnEntry", status);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            notification.Process(project);
        }
        else
        {
            try
            {
                jsonObject.put("message", "none");
                jsonObject.put("status", "0");
                jsonObject.put("data", project);
                jsonObject.put("action", "locationTrackingStatus");
            }
            catch (JSONException e)
            {
                Log.e(TAG, "JSONException", e);
            }

            IQMobile.appMobile.callbackWebView(jsonObject);

        }
    }

    public void handleStartLocationTrackingEvent(JSONObject object){
        try
        {
            // Both tracktimestatus and projectId are required; if either is missing, the
            // JSONException stops every update below.
            boolean trackTimeStatus = object.getBoolean("tracktimestatus");
            String projectId = object.getString("projectId");
            if(trackTimeStatus == true)
            {
                mTrackProjectIds.put(projectId, object);
                mDiscardedProjectIds.remove(projectId);
                BackgroundDeviceLocationService.setGPGTracking(true);
            }else {
                mDiscardedProjectIds.put(projectId, object);
            }
            LocationRepo repo = new LocationRepo();
            // projectId must be numeric text. Tracking (1) is stored as 0 and discarding (0) as 1,
            // so discarded projects are the ids getListOfDiscardedItemIds returns.
            repo.updateDiscardedFlag(trackTimeStatus == true ? 1:0, Long.parseLong(projectId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no project is discarded.
     */
    public static String getListOfCommaSepratedDiscardedProjectID() {
        LocationRepo repo = new LocationRepo();
        return repo.getListOfDiscardedItemIds();
    }

}
