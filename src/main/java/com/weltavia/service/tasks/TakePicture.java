/*
 * Opens the media capture activity in photo mode for the Url, MessageID, SmartAppId and
 * SmartItemId in the first request object. The isCalled flag stops a second launch on the same
 * instance. success() keeps the Cordova callback open so that later results can use it.
 */
package com.weltavia.service.tasks;

import android.content.Intent;
import android.provider.MediaStore;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.media.AnyConnectMediaActivityMaterial;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class TakePicture extends BaseTask {

    /**
     * Request code passed to startActivityForResult, so results from this screen can be matched to
     * it.
     */
    public static final int MEDIA_ACTIVITY = 100;

    /**
     * MessageID of the most recent launch, set only after all four fields have been read.
     */
    public String messageId;
    String localDevice = "CAMERA";

    /**
     * Set before the request fields are read, and cleared again in this code only when the launch
     * throws.
     */
    public boolean isCalled = false;
    PluginResult plugin_result = null;

    @Override
    protected ExecutionResult<String> executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult<String> result= new ExecutionResult<String>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if(data!=null && data !=null && data.length() > 0 && !data.isNull(0)){
            JSONObject actualData=data.getJSONObject(0);
            if(actualData!=null){
                try{
                    localDevice = "CAMERA";
                // When a launch has already happened, nothing is opened and the result stays FAIL.
                if (!isCalled) {

                        IQUtils.DeleteAllFiles();
                    Intent intent = new Intent(param.getPlugin().cordova.getActivity(), AnyConnectMediaActivityMaterial.class);
                    // If any of the four keys is missing, the getString call below throws. The
                    // catch then clears this flag and puts an error text in the data.
                    isCalled = true;

                    String url = actualData.getString("Url");
                    String mid = actualData.getString("MessageID");
                    String smartAppId = actualData.getString("SmartAppId");
                    String smartItemId = actualData.getString("SmartItemId");

                    // the capture screen opens on its photo mode
                    intent.putExtra("CAMERA", "photo");
                    intent.putExtra("url", url);
                    intent.putExtra("id", mid);
                    intent.putExtra("smartAppId", smartAppId);
                    intent.putExtra("smartItemId", smartItemId);
                    messageId=mid;
                    // In the Android MediaStore extra, a video quality of 1 asks for high quality.
                    intent.putExtra (MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    param.getPlugin().cordova.startActivityForResult(param.getPlugin(), intent, MEDIA_ACTIVITY);
                    result.setStatus(ExecutionStatus.SUCCESS);
                }
                } catch (Exception e) {
                    Log.d("MediaLauncher", "Got Exception " + e.getMessage());
                    result.setData("Failed to load media capture view!");
                    isCalled=false;
                }
            }
        }
        return result;
    }

    /** The screen is open: the answer keeps the call open for the files it gives back (MediaLauncherNew). */
    @Override
    public void success(JSONObject jsonResult, CallbackContext callbackContext) {
        plugin_result = new PluginResult(PluginResult.Status.OK, jsonResult);
        plugin_result.setKeepCallback(true);
        callbackContext.sendPluginResult(plugin_result);
    }
}
