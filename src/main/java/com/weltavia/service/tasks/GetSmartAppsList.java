/*
 * Answers the list of app shortcuts for a request, taking an optional group id and project id from
 * the first data element. Both ids default to -1 when the element or key is missing. The
 * express-mode flag is read from Configuration only when a first element exists and stays false
 * otherwise. Outside express mode, a zone-dependent test on the two ids chooses between every
 * shortcut and a filtered list.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.AppShortcut;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.SmartAppRepo;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSmartAppsList extends BaseTask {

	@Override
	protected ExecutionResult<Iterable<AppShortcut>> executeCommand(
			TaskParam taskParam) throws Exception {

		JSONArray data = taskParam.getData();
		boolean isExpressMode = false;

		ExecutionResult<Iterable<AppShortcut>> executionResult =  new ExecutionResult<Iterable<AppShortcut>>();
		executionResult.setStatus(ExecutionStatus.FAIL);
		executionResult.setMessage("Unknown");

		long appDefaultValue = -1;

		long appGroupDefinitionID = appDefaultValue;
		long projectId = appDefaultValue;

		JSONObject param = null;
		if (data!= null && data !=null && data.length() > 0 && !data.isNull(0)) {

			param = data.getJSONObject(0);
			if (param != null) {
				isExpressMode = Configuration.isExpressMode();

				// A blank or whitespace-only groupId counts as absent, so "  " yields -1 here
				// instead of making getLong throw.
				appGroupDefinitionID = (param.isNull("groupId") || param.getString("groupId").trim().length() <= 0) ? appDefaultValue : param.getLong("groupId");
				projectId = param.isNull("projectId") ? appDefaultValue : param.getLong("projectId");
			}     
		}

		SmartAppRepo appRepo  =  new SmartAppRepo();

		boolean checkToDisplayAll = false;


		if (!isExpressMode){
			// In a project-central zone either id being unset is enough to show all, so group 5
			// with project 1 shows all. Elsewhere both must be unset, so the same ids take the
			// filtered list. A projectId of 1 counts as unset, like -1 and 0.
			checkToDisplayAll = (Configuration.isProjectCentralZone()?
					(appGroupDefinitionID <= 0 || projectId <= 1) : (appGroupDefinitionID <= 0 && projectId <= 1));
		}

		if (checkToDisplayAll) {
			Iterable<AppShortcut> shortcuts = appRepo.getAllAppShortcuts();
			executionResult.setData(shortcuts);
		} else {
			// In express mode checkToDisplayAll stays false, so express requests always reach this
			// filtered call.
			executionResult.setData(appRepo.getAppsList(appGroupDefinitionID, projectId, isExpressMode));
		}
		executionResult.setStatus(ExecutionStatus.SUCCESS);
		return executionResult;
	}
}
