/*
 * Fetches the attachment list for one smart item id taken from the first element of the task's
 * JSON array.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.AttachmentsListDetails;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.AttachmentsRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAttachmentsData extends BaseTask {	
	
	@Override
	protected ExecutionResult<Iterable<AttachmentsListDetails>> executeCommand(TaskParam objTaskParam) throws Exception {
		JSONArray params = objTaskParam.getData();
		ExecutionResult<Iterable<AttachmentsListDetails>> objResult = new ExecutionResult<Iterable<AttachmentsListDetails>>();
		// The result stays FAIL with "Unknown" when the array is null. An empty array or a
		// non-object first element instead makes getJSONObject throw JSONException.
		objResult.setStatus(ExecutionStatus.FAIL);
		objResult.setMessage("Unknown");
		
		if(params !=null ) {
			JSONObject jsonObject = params.getJSONObject(0);
			if(jsonObject != null) {		
				
				// getString throws if smartItemId is missing, so SUCCESS is set only after the
				// repository call returns.
				String strSmartItemId = jsonObject.getString("smartItemId");
				objResult.setData(new AttachmentsRepo().getAttachmentsList(strSmartItemId));
				objResult.setStatus(ExecutionStatus.SUCCESS);
			}
		}
		
		return objResult;
	}
}
