/*
 * Returns a page of users, or the user matching a barcode, using the first JSON object of the task
 * data. The guard requires a non-empty array whose first entry is not JSON null before reading it;
 * otherwise the result stays FAIL with message "Unknown".
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ClientUser;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.UserRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUsersList extends BaseTask {
    @Override
    protected ExecutionResult<Iterable<ClientUser>> executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult<Iterable<ClientUser>> execResult = new ExecutionResult<>();
        execResult.setStatus(ExecutionStatus.FAIL);
        execResult.setMessage("Unknown");

        if (data != null && data.length() > 0 && !data.isNull(0)) {
            JSONObject jsonparams = data.getJSONObject(0);
            if (jsonparams != null) {
                int startIndex = jsonparams.optInt("start");
                int maxRows = jsonparams.optInt("maxrows");
                String barcode = jsonparams.optString("barcode");
                JSONArray userIdfilter = jsonparams.optJSONArray("userIds");
                UserRepo userRepo = new UserRepo();
                // A blank barcode selects the paged list filtered by userIds. This includes ""
                // from optString when the key is absent, or "  ". Any other text switches to a
                // barcode lookup and ignores start, maxrows and userIds.
                if (barcode == null || barcode.trim().length() <= 0) {
                    execResult.setData(userRepo.getUsersList(userIdfilter, startIndex, maxRows));
                } else {
                    execResult.setData(userRepo.getUserInfoOnBarCode(barcode));
                }
                execResult.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return execResult;
    }
}
