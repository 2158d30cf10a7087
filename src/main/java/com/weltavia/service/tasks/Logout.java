/*
 * Logs the user out on the device by clearing the saved zone, cookies, the cached zone data folder
 * and the current user, then returns SUCCESS. None of the steps is wrapped in a try block, so an
 * exception from any of them ends the task before the later steps run.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.servermodel.AppUser;
import com.weltavia.service.Configuration;
import com.weltavia.service.SmartAppStorageService;

import java.io.File;

public class Logout extends BaseTask {

    @Override
    protected ExecutionResult<String> executeCommand(TaskParam param) throws Exception {
        ExecutionResult<String> execResult = new ExecutionResult<>();
        execResult.setStatus(ExecutionStatus.FAIL);
        execResult.setMessage("Unknown");

        // Clear saved zone information
        SmartAppStorageService.deleteLoggedInZone();
        IQMobile.clearCookies();

        // Clear cached Zone specific data folder.
        Configuration.deleteDirectory(new File(Configuration.getCurrentZoneRootDir()));

        // Clear cached Zone user data
        AppUser.setCurrentUser(null);

        execResult.setStatus(ExecutionStatus.SUCCESS);
        return execResult;
    }
}
