/*
 * Renders the request's value as a 400 by 400 pixel QR code and returns it as a base64 PNG string,
 * but only when the type is generateQRCode.
 */
package com.weltavia.service.tasks;

import android.graphics.Bitmap;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

public class GetBarcodeImage extends BaseTask {
	
	/**
	 * Keeps the last rendered bitmap after the call returns; the next QR request overwrites it.
	 */
	Bitmap mBitmap = null;
	private static final String GENERATE_QR_CODE = "generateQRCode";

	@Override
	protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
		ExecutionResult result = new ExecutionResult();
		JSONArray data = taskParam.getData();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");
		if (data != null) {
			// A JSON null first element is skipped here, but a non-object first element still
			// makes getJSONObject throw.
			if (data != null && data.length() > 0 && !data.isNull(0)) {
				JSONObject json =data.getJSONObject(0);
				// If either key is missing, or the type is anything else, the result stays FAIL
				// with "Unknown".
				if (json.has("value") && json.has("type")) {
					String value = json.getString("value");
					String type = json.getString("type");
					// the code's image for the page: a PNG, base64-encoded
					if (GENERATE_QR_CODE.equals(type)) {
						mBitmap = new BarcodeEncoder().encodeBitmap(value, BarcodeFormat.QR_CODE, 400, 400);
						ByteArrayOutputStream png = new ByteArrayOutputStream();
						mBitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
						// NO_WRAP keeps the base64 text on a single line with no line breaks.
						result.setData(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
						result.setStatus(ExecutionStatus.SUCCESS);
					}
				} 
			}
			
		}
		return result;
	}


}
