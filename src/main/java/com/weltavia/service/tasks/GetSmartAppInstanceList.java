/*
 * Lists the instances of one smart app, optionally narrowed by project, parent folder, filter
 * type, read-only inclusion and search text, with paging. FolderRepo supplies both the page and
 * the total count. Absent keys take the defaults set below.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.SmartAppInstances;
import com.weltavia.dal.FolderRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSmartAppInstanceList extends BaseTask {
	
	@Override
	protected ExecutionResult<Iterable<SmartAppInstances>> executeCommand(TaskParam param) throws Exception {

		JSONArray reqdata = param.getData();
		ExecutionResult<Iterable<SmartAppInstances>> result = new ExecutionResult<>();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");

		if (reqdata != null) {
			JSONObject obj = reqdata.getJSONObject(0);
			if (obj != null) {
				String smartAppId = obj.getString("smartAppId");
				// An absent projectId or parentId gives 0, an absent filterBy or searchText gives
				// null, and an absent includeReadOnly gives false.
				long projectId = (obj.has("projectId") ? obj.getLong("projectId") : 0);
				String type = (obj.has("filterBy") ? obj.getString("filterBy") : null);
				long folderId = (obj.has("parentId") ? obj.getLong("parentId") : 0);

				boolean includeRO = (obj.has("includeReadOnly") ? obj.getBoolean("includeReadOnly") : false);

				String searchTxt = (obj.has("searchText") ? obj.getString("searchText") : null);
				// Absent start or limit gives -1.
				int start = (obj.has("start") ? obj.getInt("start") : -1);
				int limit = (obj.has("limit") ? obj.getInt("limit") : -1);

				// optBoolean gives false when the key is absent.
				boolean filesInstances = obj.optBoolean("filesModeInstances");

				FolderRepo folderRepo = new FolderRepo();
				result.setData(folderRepo.getSmartAppInstance(smartAppId,projectId,folderId,includeRO,type,searchTxt,start,limit,filesInstances));
				// The total ignores searchText, paging and the files-mode flag. For example, a
				// search matching 3 of 40 instances still reports 40.
				result.setTotal(folderRepo.getTotalSmartappInstanceCount(smartAppId,projectId, folderId, includeRO, type));
				result.setStatus(ExecutionStatus.SUCCESS);
			}
		}
		return result;
	}

}
