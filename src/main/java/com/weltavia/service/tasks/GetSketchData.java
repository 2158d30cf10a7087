/*
 * Returns the sketch markup JSON stored in a local file for one item page. The markup id comes
 * from the request's pageId or, failing that, from SketchRevisionsRepo. The file is read only when
 * both ids are single file-name components and the file exists.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.SketchRevisionsRepo;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSketchData extends BaseTask {
	@Override
	protected ExecutionResult executeCommand(final TaskParam param) throws Exception {
		JSONArray reqData = param.getData();
		ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");

		if (reqData != null) {
			JSONObject obj = reqData.getJSONObject(0);
			if (obj != null) {
				// getString and getInt throw when itemId or page is absent.
				String contentId = obj.getString("itemId");
				int page = obj.getInt("page");
				String markupId = null;
				if(obj.has("pageId")) // markupId given in the request takes precedence over the DB lookup
					markupId = obj.getString("pageId");
				// Reached only when pageId is absent, so the markup id comes from the stored
				// revision for this item and page.
				if(markupId == null)
					markupId = new SketchRevisionsRepo().getMarkupId(contentId, page);
				// Both ids are embedded in a file path, so each must be a single name with no
				// separators or dot segments.
				if(!IQUtils.empty(markupId) && isSingleName(contentId) && isSingleName(markupId))
				{
					// The content id is upper-cased before the path is built.
					String localSketchDataFilePath = Configuration.getSketchMarkupFilePath(contentId.toUpperCase(), markupId, page);
					File localSketchDataFile = new File(localSketchDataFilePath);
					if(localSketchDataFile.exists()){
						String markUpDetails = IQUtils.readFile(localSketchDataFile);
						// A file that is not valid JSON makes the constructor throw, and the
						// exception leaves executeCommand.
						result.setData(new JSONObject(markUpDetails));
						result.setStatus(ExecutionStatus.SUCCESS);
					}
				}
			}
		}
 		
		return result;
	}

	/**
	 * Rejects empty names, dot and dot-dot, any slash or backslash, and any name that File reduces
	 * to a different last component. For example, "abc" passes and "a/b" fails.
	 */
	private static boolean isSingleName(String name) {
		return !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.equals(new File(name).getName());
	}
		
}
