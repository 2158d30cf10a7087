/*
 * Looks up the active version of a checklist template and returns it in a JSON object under the
 * key ActiveVersionUniqueID.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.CheckListTemplateRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetChecklistTemplateActiveVersion extends BaseTask {	

	@Override
	protected ExecutionResult<JSONObject> executeCommand(TaskParam taskParam) throws Exception {
		JSONArray data = taskParam.getData();
		ExecutionResult<JSONObject> result = new ExecutionResult<JSONObject>();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");
		String templateID = null;
		
		if (data != null) {
			// An empty array makes getJSONObject throw JSONException rather than returning FAIL.
			JSONObject jsonObject = data.getJSONObject(0);
			if (jsonObject != null) {
				templateID = jsonObject.getString("templateId");
				String activeVersion = new CheckListTemplateRepo().getCheckListTemplateActiveVersion(templateID);
				// If the repository finds no active version, the result stays FAIL with "Unknown"
				// and no data is set.
				if(activeVersion != null){
					JSONObject obj = new  JSONObject();
		              
					// The version is lowercased before it is returned, so a stored "AB12" is sent
					// as "ab12".
					obj.put("ActiveVersionUniqueID", activeVersion.toLowerCase());
					result.setData(obj);
		            result.setStatus(ExecutionStatus.SUCCESS);
				}
			}
		}
		return result;
	}
	
}
