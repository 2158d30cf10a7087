/*
 * Loads one checklist template's data for the templateId and versionId given in the first element
 * of the task's JSON array.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ClientCheckListTemplateData;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.CheckListTemplateRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCheckListTemplateData extends BaseTask {	
	
	@Override
	protected ExecutionResult<ClientCheckListTemplateData> executeCommand(TaskParam objTaskParam) throws Exception {
		JSONArray params = objTaskParam.getData();
		ExecutionResult<ClientCheckListTemplateData> objResult = new ExecutionResult<ClientCheckListTemplateData>();
		objResult.setStatus(ExecutionStatus.FAIL);
		objResult.setMessage("Unknown");
		
		// A null array returns FAIL with "Unknown". An empty array makes getJSONObject throw
		// before any lookup.
		if(params !=null ) {
			JSONObject jsonObject = params.getJSONObject(0);
			if(jsonObject != null) {		
				
				String strTemplateId = jsonObject.getString("templateId");
				// The version is read from the key "versionId". If either key is missing,
				// getString throws, so no partial lookup runs.
				String strVersion = jsonObject.getString("versionId");
				objResult.setData(new CheckListTemplateRepo().getCheckListTemplateData(strTemplateId, strVersion));
				objResult.setStatus(ExecutionStatus.SUCCESS);
			}
		}
		
		return objResult;
	}
}
