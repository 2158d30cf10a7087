/*
 * Runs OCR on a stored image and keeps the recognised data. The image's stream path comes from its
 * imageId, and OCRFactory picks a reader by the "type" value. processImage reports back through
 * the GenericCallBackHandler, which writes the "response" object to the image's OCR data file and
 * puts the same object in the result.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.ocr.OCRFactory;
import com.weltavia.service.Configuration;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOCRImageData extends BaseTask {

    @Override
    protected ExecutionResult<?> executeCommand(TaskParam param) throws Exception {
        JSONArray jsonArray = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (jsonArray != null) {
            JSONObject obj = jsonArray.getJSONObject(0);
            if (obj != null) {
                String imageId = obj.getString("imageId");
                String type = obj.getString("type");
                String fileName = Configuration.getCurrentZoneSmartItemStreamPath(imageId);
                OCRFactory.getReader(type, new GenericCallBackHandler() {
                    @Override
                    public void onSuccess(JSONObject jsonResponse) {
                        try {
                            String ocrFile = Configuration.getCurrentZoneOCRImageDataFile(imageId);
                            // The file is written before the result data is set. A failed write,
                            // or a response without a "response" key, therefore leaves the data
                            // unset and the status FAIL.
                            IQUtils.writeToFile(jsonResponse.getJSONObject("response").toString(), ocrFile);
                            result.setData(jsonResponse.getJSONObject("response"));
                            result.setStatus(ExecutionStatus.SUCCESS);
                        } catch (IOException | JSONException e) {
                            result.setStatus(ExecutionStatus.FAIL);
                        }
                    }

                    @Override
                    public void onFailed(Throwable t) {
                        // The throwable is not recorded, so the message stays "Unknown".
                        result.setStatus(ExecutionStatus.FAIL);
                    }
                }).processImage(fileName);
            }
        }
        return result;
    }
}
