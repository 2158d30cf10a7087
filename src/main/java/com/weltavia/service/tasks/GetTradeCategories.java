/*
 * Returns the categories of one trade given by "tradeId" in the first data element. A zero or
 * negative id skips the lookup and leaves the result at FAIL with "Unknown", while a missing or
 * non-numeric id throws from getLong.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.TradeCategoriesRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTradeCategories extends BaseTask {

	@Override
	protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
		JSONArray data = taskParam.getData();
		
		ExecutionResult executionResult =  new ExecutionResult();
		executionResult.setStatus(ExecutionStatus.FAIL);
		executionResult.setMessage("Unknown");
		
		if(data != null){
			
			JSONObject param = data.getJSONObject(0);
			if(param != null){
				long tradeId = param.getLong("tradeId");
				if(tradeId > 0){
					TradeCategoriesRepo repo = new TradeCategoriesRepo();
					executionResult.setData(repo.getTradeCategories(tradeId));
					executionResult.setStatus(ExecutionStatus.SUCCESS);
				}
				
			}
			
			
		}
		
		
		return executionResult;
	}

}
