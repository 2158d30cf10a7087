package com.weltavia.service.tasks;

import android.graphics.Bitmap;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBarcodeImage extends BaseTask {
	
	Bitmap mBitmap = null;
	private static final String GENERATE_QR_CODE = "generateQRCode";

	@Override
	protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
		ExecutionResult result = new ExecutionResult();
		JSONArray data = taskParam.getData();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");
		if (data != null) {
			// An empty array or a JSON null at index 0 skips the read, so getJSONObject cannot
			// throw here.
			if (data != null && data.length() > 0 && !data.isNull(0)) {
				JSONObject json =data.getJSONObject(0);
				// Both keys must exist; checking has() first keeps getString from throwing on a
				// missing key.
				if (json.has("value") && json.has("type")) {
					String value = json.getString("value");
					String type = json.getString("type");
				} 
			}
			
		}
		return null;
	}


}
