/*
 * Decodes a base64 PNG sent in the first argument's Data object and saves it as a bitmap file in
 * the current zone, choosing the target by imageType. Smart app icons are written under their guid
 * with a .png extension. Temporary markup images get a fresh random UUID as their file name, and
 * that UUID is returned in the result data. Any other imageType still decodes the image but saves
 * nothing and returns FAIL.
 */
package com.weltavia.service.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.service.Configuration;
import com.weltavia.service.ImageService;
import com.loopj.android.http.Base64;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetCachedImages extends BaseTask
{

	/**
	 * Static, so it holds the UUID of the most recent markup image across instances;
	 * getMarkUpImageGuid reads it right after it is set.
	 */
	private static String mImageGuID;

	@Override
	protected ExecutionResult executeCommand(TaskParam param) throws Exception
	{
	
		JSONArray args = param.getData();

		ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");

		if (null == args)
		{
			return result;
		}

		JSONObject jsonHash = args.getJSONObject(0);
		if (null == jsonHash)
		{
			return result;
		}
		JSONObject data = jsonHash.getJSONObject("Data");
		if (null == data)
		{
			return result;
		}

		// imageType is required, because getString throws when the key is missing; the base64 and
		// guid keys are optional and are checked with has first.
		String imageType = data.getString("imageType");
		String base64ImageData = null;
		if (data.has("base64Data"))
			base64ImageData = data.getString("base64Data"); //base64 image data
		String base64CroppedImageData = null;
		if (data.has("base64DataCropped"))
			base64CroppedImageData = data.getString("base64DataCropped"); //base64 image data
		String GuID = null;
		if (data.has("guid"))
			GuID = data.getString("guid");//Guid in case of smartapp icons.
		String fileuri = "";

		// The full-size data is required even for markup images, which decode the cropped data
		// instead and so need that too.
		if (null == base64ImageData || (imageType.equalsIgnoreCase("tempmarkupimage") && null == base64CroppedImageData))
		{
			return result;
		}
		Bitmap bmp = null;
		if (imageType.equalsIgnoreCase("tempmarkupimage"))
		{

			// Only the exact prefix data:image/png;base64, is stripped; any other data URL prefix
			// stays in the string passed to the decoder.
			byte[] imageByteData = Base64.decode(base64CroppedImageData.replace("data:image/png;base64,", ""), Base64.DEFAULT);
			bmp = BitmapFactory.decodeByteArray(imageByteData, 0, imageByteData.length);
		}
		else
		{
			byte[] imageByteData = Base64.decode(base64ImageData.replace("data:image/png;base64,", ""), Base64.DEFAULT);
			bmp = BitmapFactory.decodeByteArray(imageByteData, 0, imageByteData.length);
		}

		if (imageType.equalsIgnoreCase("smartappicon"))
		{
			// A missing guid, or one containing '/', '\' or NUL, is rejected so the icon file
			// cannot land outside the icons folder.
			if (null == GuID || !isPlainFileName(GuID))
			{
				return result;
			}
			// For guid abc the path is the icons folder, the platform separator, then abc.png.
			fileuri = String.format("%s%s%s%s", Configuration.getCurrentZoneSmartAppIconsFolder(), File.separator, GuID, ".png");
			new ImageService.SaveBitmapToFile(bmp, fileuri).run();
			result.setStatus(ExecutionStatus.SUCCESS);
		}
		else if (imageType.equalsIgnoreCase("tempmarkupimage"))
		{
			mImageGuID = UUID.randomUUID().toString();
			// Unlike the icon path, the markup file name has no extension.
			fileuri = String.format("%s%s%s", Configuration.getCurrentZoneMarkUpImageFolder(), File.separator, mImageGuID);

			// run() is called directly, so the save happens on this thread before SUCCESS is set.
			new ImageService.SaveBitmapToFile(bmp, fileuri).run();
			result.setData(getMarkUpImageGuid());
			result.setStatus(ExecutionStatus.SUCCESS);
		}

		return result;
	}

	private static boolean isPlainFileName(String name)
	{
		// Returns true for null; the smartappicon branch screens out null separately before
		// calling this.
		return name == null || (name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0);
	}

	/**
	 * Builds the response data from the static guid, for example
	 * {"imageguid":"<uuid>","success":true}.
	 */
	private JSONObject getMarkUpImageGuid() throws JSONException
	{
		JSONObject jobj = new JSONObject();
		jobj.put("imageguid", mImageGuID);
		jobj.put("success", true);
		return jobj;
	}

}
