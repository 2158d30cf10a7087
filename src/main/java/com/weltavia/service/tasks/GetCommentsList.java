/*
 * Fetches collaborative-service comments for a primary reference and a source zone, filtered by
 * one or more comment types.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.CollaborativeServiceCommentsRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCommentsList extends BaseTask {
	
	@Override
	protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
		JSONArray data = taskParam.getData();
		ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");
		
		if (data != null) {
			JSONObject jsonObject = data.getJSONObject(0);
			if (jsonObject != null) {
				
				String strSourceZoneUUID = jsonObject.getString("sourceZoneUUID");
				String strPrimaryReferenceUUID = jsonObject.getString("primaryReferenceUUID");
				String strType = jsonObject.getString("type");
				
				JSONArray jArrType = new JSONArray() ;
				// type is a comma-separated list. For example, "a,b" gives two pieces, and each is
				// passed to CollaborativeType.fromString and stored in order in a new JSONArray.
				for(String strValue : strType.split(",")) {
					jArrType.put(Constants.CollaborativeType.fromString(strValue));
				}
				
				// join writes each element in its JSON form, separated by commas. The primary
				// reference is passed ahead of the source zone, which is the reverse of the order
				// the keys are read.
				result.setData(new CollaborativeServiceCommentsRepo().getComments(strPrimaryReferenceUUID, strSourceZoneUUID, jArrType.join(","), null));
				result.setStatus(ExecutionStatus.SUCCESS);
			}
		}
		return result;
	}

}
