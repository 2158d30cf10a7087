/*
 * Fetches the links of a sketch through AnyConnectPluginService. Its parameters are link types,
 * project, search text, paging and a dependencies flag, all taken from the first request element.
 * The callback marks SUCCESS and stores the whole response only when the response has an items
 * array. The result returns as soon as the service call returns, so it holds whatever the callback
 * has set by then.
 */
package com.weltavia.service.tasks;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.service.AnyConnectPluginService;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetSketchLinks extends BaseTask {

	@Override
	protected ExecutionResult<JSONObject> executeCommand(TaskParam param)
			throws Exception {
		JSONArray reqData = param.getData();
		ExecutionResult<JSONObject> result = new ExecutionResult<>();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");

		if(reqData != null)
		{
			JSONObject obj = reqData.getJSONObject(0);
			if(obj != null){
				String sketchId = obj.optString("contentId");
				long projectId = obj.optLong("projectId");
				String searchTxt = obj.optString("searchText");
				JSONArray types = obj.optJSONArray("linkTypes");
				// Dependencies are shown by default when the links key is absent.
				boolean showDependencies = obj.has("links")?obj.getBoolean("links"):true;
				// The client's start is one-based, so it is shifted down by one: 1 becomes 0, and
				// an absent start gives -1.
				int start = obj.optInt("start")-1;
				int limit = obj.optInt("limit");

				// Clears a static flag shared with GetWaypointLinks before asking for sketch
				// links.
				GetWaypointLinks.isWaypointLinks = false;
				
				AnyConnectPluginService.getAnyConnectPluginService().getSketchLinks(sketchId, types, projectId, searchTxt, start, limit, showDependencies, new AnyConnectPluginService.AnyConnectPluginCallback<JSONObject>() {

					@Override
					public void doClb(PluginResult.Status stat, JSONObject res) {
						if(stat==PluginResult.Status.OK){
							try { 
								// get throws when items is missing. The exception is caught and
								// only its message is logged, leaving FAIL.
								Object items = res.get("items");
								if(items instanceof JSONArray)
								{
									result.setData(res);
									result.setStatus(ExecutionStatus.SUCCESS);
								}
							}catch (Exception e) {
								Log.d("BaseTask", e.getMessage());
							}
						}
					}
				});
		}
	}
		return result;
	}
		
}
