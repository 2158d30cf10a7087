/*
 * Loads scheduled items still to complete for one project. It first asks AnyConnectPluginService
 * to fetch them, honoring an offline-cache flag. Only when that call reports OK does it read the
 * page and the total count from SmartItemRepo into the shared result. The method returns the
 * result as soon as the service call returns, so SUCCESS appears only if the callback has already
 * run by then.
 */
package com.weltavia.service.tasks;

import android.util.Log;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.SmartItemRepo;
import com.weltavia.service.AnyConnectPluginService;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetScheduledItemsToComplete extends BaseTask {
	

	@Override
	protected ExecutionResult executeCommand(TaskParam param) throws Exception {

		JSONArray reqdata = param.getData();
		ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");

		
		// Only null is checked, so an empty array makes getJSONObject throw.
		if (reqdata != null) {
			JSONObject obj = reqdata.getJSONObject(0);
			if (obj != null) {

				String sortBy = obj.optString("SortBy");
				String sortDirection = obj.optString("SortDirection");
				String searchTxt = obj.optString("searchText");
				// The capitalised key is used when it is present and not null, and the lower-case
				// key otherwise. For example, {"projectId":5} reads 5. getLong throws when the
				// chosen key is absent.
				String projectIdKey = ((obj.has("ProjectId") && !obj.isNull("ProjectId"))?"ProjectId":"projectId");
				long projectId = obj.getLong(projectIdKey);
				int startIdx = obj.optInt("start");
				int limitIdx = obj.optInt("limit");
				
				// The offline cache defaults to true when the key is absent.
				boolean offlineCache = obj.has("offlineCache")?obj.getBoolean("offlineCache"):true;

				AnyConnectPluginService.getAnyConnectPluginService().getScheduledItemsToComplete(offlineCache, new AnyConnectPluginService.AnyConnectPluginCallback<JSONObject>() {
					@Override
					public void doClb(PluginResult.Status stat, JSONObject res) {
						// Any status other than OK leaves the result at FAIL.
						if(stat==PluginResult.Status.OK){
							try { 
								
								SmartItemRepo  smartItemRepo = new SmartItemRepo();
								result.setData(smartItemRepo.getScheduledItemsList(projectId, sortBy, sortDirection, searchTxt, startIdx, limitIdx));
								result.setTotal(smartItemRepo.getScheduledItemsTotalCount(projectId, searchTxt));
								result.setStatus(ExecutionStatus.SUCCESS);	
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
