/*
 * Builds a JSON object with the device id and, when location services are enabled, the current
 * position, accuracy and altitude from IQLocationManager. The result is always SUCCESS with that
 * object as data, unless reading a location value throws.
 */
package com.weltavia.service.tasks;

import com.weltavia.IQLocationManger.IQLocationManager;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.service.Configuration;

import org.json.JSONObject;

public class GetDeviceDetails extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {

        final ExecutionResult executionResult = new ExecutionResult();
        executionResult.setStatus(ExecutionStatus.FAIL);
        executionResult.setMessage("Unknown");

        JSONObject deviceBlob = new JSONObject();

        //update device id
        deviceBlob.put("deviceId", Configuration.DeviceId);

        IQLocationManager iqLocationManager = IQLocationManager.getInstance();
        // With location disabled, the object carries only deviceId.
        if (IQLocationManager.isLocationEnabled(IQMobile.appMobile)) {
            // The location manager's short keys (lt, lg, acc, alt, altitudeAcc) are renamed to
            // readable ones; getDouble throws if any key is missing, and that exception leaves the
            // method.
            JSONObject locDetails = iqLocationManager.getDeviceLocationObject();
            deviceBlob.put("latitude", locDetails.getDouble("lt"));
            deviceBlob.put("longitude", locDetails.getDouble("lg"));
            //update accuracy
            deviceBlob.put("accuracy", locDetails.getDouble("acc"));

            //update device altitude and altitude accuracy
            deviceBlob.put("altitude", locDetails.getDouble("alt"));
            deviceBlob.put("altitudeAccuracy", locDetails.getDouble("altitudeAcc"));
        }

        executionResult.setData(deviceBlob);
        executionResult.setStatus(ExecutionStatus.SUCCESS);
        return executionResult;
    }
}
