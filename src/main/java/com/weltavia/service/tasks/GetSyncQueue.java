/*
 * Returns one page of the sync queue together with the number of queued items. Paging defaults to
 * start 0 and 25 rows, with filter -100 and no app id, unless both "start" and "maxrows" are
 * present and non-null. An optional "data" object can set the app id and the filter. Files mode
 * replaces the app id with one read from server configuration. Any non-null data array yields
 * SUCCESS, even an empty one.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.SyncQueue;
import com.weltavia.dal.SyncQueueRepo;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSyncQueue extends BaseTask {

	@Override
	protected ExecutionResult<Iterable<SyncQueue>> executeCommand(
			TaskParam taskParam) throws Exception {
		JSONArray data = taskParam.getData();
		
		ExecutionResult<Iterable<SyncQueue>> executionResult = new ExecutionResult<Iterable<SyncQueue>>();
		executionResult.setStatus(ExecutionStatus.FAIL);
		executionResult.setMessage("Unknown");
		if(data != null){
			int start = 0;
			int maxRows = 25;
			int filter = -100;
			String smartAppUniqueId = null;
			boolean isFilesMode = false;
			if(data!= null && data !=null && data.length() > 0 && !data.isNull(0)){
				JSONObject param = data.getJSONObject(0);
				if(param!=null && !param.isNull("start") && !param.isNull("maxrows")){
						
						start = param.getInt("start");
						maxRows = param.getInt("maxrows");
						
						if(param.has("data")){
							JSONObject filterData = param.getJSONObject("data");
							if(filterData!=null){
								if(filterData.has("smartAppUniqueId")){
									smartAppUniqueId = filterData.getString("smartAppUniqueId");
								}
								if(filterData.has("filter")){
									filter = filterData.getInt("filter");
								}
								
								// optBoolean yields false for a missing key. Because this step
								// runs after the "smartAppUniqueId" read, files mode overrides any
								// id the caller sent.
								isFilesMode = filterData.optBoolean("isFilesMode");
								if(isFilesMode) {
									// FilesModeAppInfo is held as a JSON string and parsed here;
									// without that key an empty object is used, and
									// getString("uniqueId") then throws.
									JSONObject filesModeDetails = (Configuration.getServerConfig().has("FilesModeAppInfo") ? new JSONObject(Configuration.getServerConfig().optString("FilesModeAppInfo")) : new JSONObject());
									smartAppUniqueId = filesModeDetails.getString("uniqueId");
								} 
							}
						}
				}		
			}
			SyncQueueRepo syncQRepo = new SyncQueueRepo();
			executionResult.setData(syncQRepo.getAllSyncQueue(start, maxRows, filter, smartAppUniqueId));
			// The count call takes no filter, app id or paging, so the total does not depend on
			// them.
			executionResult.setTotal(syncQRepo.getNoItemsInSyncQueue());
			executionResult.setStatus(ExecutionStatus.SUCCESS);
		}
		
		return executionResult;
	}

}
