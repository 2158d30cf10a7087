/*
 * Fetches symbol token data for a content item and token, passing through flags for distinct rows
 * and for child inclusion along with an optional parent id. "ContentId", "TokenId",
 * "ReturnDistinctData" and "IncludeChildren" are all required, because each get call throws when
 * its key is missing.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.SymbolTokenDataRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSymbolTokenData extends BaseTask{

	@Override
	protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
		JSONArray data = taskParam.getData();
		
		ExecutionResult executionResult =  new ExecutionResult();
		executionResult.setStatus(ExecutionStatus.FAIL);
		executionResult.setMessage("Unknown");
		
		if(data != null){
			JSONObject param = data.getJSONObject(0);
			if(param != null){
				String smartItemUniqueId = param.getString("ContentId");
				String clientItemUniqueId = param.getString("TokenId");
				boolean returnDistinctData = param.getBoolean("ReturnDistinctData");
				boolean includeChildren = param.getBoolean("IncludeChildren");
				// parentId stays null when "ParentId" is absent, and the repository receives that
				// null.
				String parentId = null;
				if(param.has("ParentId")){
					parentId = param.getString("ParentId");
				}
				SymbolTokenDataRepo repo = new SymbolTokenDataRepo();
				executionResult.setData(repo.getSymbolTokenData(smartItemUniqueId, clientItemUniqueId, parentId, returnDistinctData, includeChildren));
				executionResult.setStatus(ExecutionStatus.SUCCESS);
			}
		}
		
		return executionResult;
	}

}
