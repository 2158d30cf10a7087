/*
 * Calls the map cache manager's tile lookup with two fixed arguments and discards its answer, so
 * the returned result keeps FAIL status and the message "Unknown".
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.MapCacheManager;

public class GetCachedMapTileData extends BaseTask {	
	
	@Override
	protected ExecutionResult executeCommand(TaskParam objTaskParam) throws Exception {
		objTaskParam.getData();
		ExecutionResult objResult = new ExecutionResult();
		objResult.setStatus(ExecutionStatus.FAIL);
		objResult.setMessage("Unknown");
		
		new MapCacheManager().getCachedMapTileData("", "");
		
		return objResult;
	}
}
