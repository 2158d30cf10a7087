/*
 * Returns a project's metadata security data as a JSON string. It is served from a per-project
 * cache file when that file exists. Otherwise non-admin users get the value from SecurityService
 * and admins get the literal "[]", and the value is written to the cache only when no smartItemId
 * was given. The string, not a parsed JSON value, becomes the result data, and the result is
 * SUCCESS whenever the first data element is present.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.AppUser;
import com.weltavia.service.Configuration;
import com.weltavia.service.SecurityService;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMetadataSecurity extends BaseTask {


    @Override
    protected ExecutionResult<?> executeCommand(TaskParam param) throws Exception {
        JSONArray jsonArray = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (jsonArray != null) {
            JSONObject obj = jsonArray.getJSONObject(0);
            if (obj != null) {
                long projectId = obj.getLong("id");
                // optString yields "" when "smartItemId" is absent, so the isEmpty check below
                // treats a missing key and an empty value alike.
                String smartItemId = obj.optString("smartItemId");
                // The cache file is keyed by projectId alone, so once written it is returned for
                // every smartItemId of that project; one item's own data is therefore not cached.
                File metadataSecurity = new File(Configuration.getMdSecurityFilePath(projectId));
                String response = null;
                if (metadataSecurity.exists()) {
                    response = IQUtils.readFile(metadataSecurity);
                } else {
                    SecurityService securityService = null;
                    if (!AppUser.getCurrentUser().isAdmin()) {
                        securityService = new SecurityService();
                        response = securityService.getItemSecurityData(projectId, smartItemId).toString();
                    } else {
                        // Admins skip the service call; an empty JSON array string stands for
                        // their data.
                        response = "[]";
                    }
                    if (smartItemId.isEmpty()) {
                        IQUtils.writeToFile(response, Configuration.getMdSecurityFilePath(projectId));
                    }
                }
                result.setData(response);
                result.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return result;
    }


}
