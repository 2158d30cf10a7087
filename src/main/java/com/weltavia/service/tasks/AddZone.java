/*
 * Registers a zone described by a nested JSON argument. It builds a Zone from the site, user,
 * session, version, zone id and package URL fields, makes it the current zone in Configuration,
 * stores it through ZoneRepo, and then tells the activity to load it. The activity is cast to
 * IQMobile both for the progress update and for the final notification. If a required field is
 * missing, getString throws and the task ends as an error.
 */
package com.weltavia.service.tasks;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ZoneRepo;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.Zone;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddZone extends BaseTask {
    @Override
    protected ExecutionResult<String> executeCommand(TaskParam param) throws Exception {
        JSONArray args = param.getData();
        ExecutionResult<String> result = new ExecutionResult<String>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if (args != null && args.length() > 0 && !args.isNull(0)) {
            // The arguments arrive as an array inside an array, and the zone object is the first
            // element of the inner one.
            JSONObject json = args.getJSONArray(0).getJSONObject(0);
            param.getPlugin().cordova.getActivity().getResources();

            String version = null;
            String sessionId = null;
            // The progress update is sent only when both Configuration checks return false.
            if (!Configuration.isAppZoneReInitialized() &&  !Configuration.isDatabaseRefreshed()) {
                IQUtils.updateProgressMessage("", "", -100, false,
                        false, (IQMobile) param.getPlugin().cordova.getActivity());
            }

            String sitename = json.getString("SiteName");
            String userName = json.getString("UserName");
            if (json.has("password")) {
                json.getString("password");
            }
            json.getString("SiteURL");
            json.getString("SiteName");

            if (json.has("Session")) {
                sessionId = json.getString("Session");
            }

            if (json.has("Version")) {
                version = json.getString("Version");
            }

            Zone zone = new Zone();
            zone.setName(sitename);
            if( json.has( "Name")) {
                // The install log entry is written only when the object also has a "Name" field,
                // although the message itself uses SiteName and Version.
                Configuration.writeAppInstallLog("User clicked on " + sitename + "Version " + version);
            }
            zone.setUserName(userName);
            // The zone URL is the zone_url_format string resource with the site name substituted
            // for its placeholder.
            zone.setUrl(String.format(param.getPlugin().cordova.getActivity().getString(R.string.zone_url_format), sitename));

            if (json.has("ZoneId")) {
                zone.setID(json.getString("ZoneId"));
            } else {
                Log.e(TAG, "In JsonObject ZoneId does not exist");
                // When "ZoneId" is absent, the zone gets id "0" and an error is logged, but the
                // task still goes on and succeeds.
                zone.setID("0");
            }
            zone.setSession(sessionId);
            zone.setVersion(version);
            zone.setPackageUrl(json.getString("HilPackageUrl"));
            Configuration.setCurrentZoneData(zone);
            new ZoneRepo().addZone(zone);

            ((IQMobile) param.getPlugin().cordova.getActivity()).notifyLoadZone();

            result.setStatus(ExecutionStatus.SUCCESS);
        }


        return result;
    }

}
