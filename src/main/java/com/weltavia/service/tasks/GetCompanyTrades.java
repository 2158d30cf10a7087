/*
 * Returns the trades for a company id and passes a disciplines flag through to the repository.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.CompanyTradesRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCompanyTrades extends BaseTask {
	
	
	@Override
	protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
		JSONArray data = taskParam.getData();
		ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");
		
		if (data != null) {
			JSONObject jsonObject = data.getJSONObject(0);
			if (jsonObject != null) {				
				// companyId is required; getString throws JSONException if it is missing.
				String strCompanyId = jsonObject.getString("companyId");
				boolean bDisciplines = false;
				// disciplines is optional and defaults to false. When present, getBoolean accepts
				// a boolean or the strings "true" and "false", and throws on anything else.
				if(jsonObject.has("disciplines")) {
					bDisciplines = jsonObject.getBoolean("disciplines");
				}
				if(strCompanyId != null){
					result.setData(new CompanyTradesRepo().getCompanyTrades(strCompanyId,bDisciplines));
					result.setStatus(ExecutionStatus.SUCCESS);
				}
			}
		}
		return result;
	}

}
