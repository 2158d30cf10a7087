/*
 * Returns a project's settings after adjusting the manpower and journal entry permission flags in
 * them. The flags are written into JSON objects fetched from projectSettings, and org.json hands
 * back the nested object itself, so those edits show in the settings passed to setProjectSettings.
 * When the project instance has supported roles, an enabled flag is replaced by a role check; with
 * no roles, both flags are set to true.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ClientWorkPlannerFabOptions;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ProjectManPowerDetailsRepo;
import com.weltavia.dal.ProjectRepo;
import com.weltavia.dal.SmartItemRepo;
import com.weltavia.dal.UserSmartappInstanceRolesRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWorkPlannerFabActions extends BaseTask {

    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult execResult = new ExecutionResult();
        execResult.setStatus(ExecutionStatus.FAIL);
        execResult.setMessage("Unknown");

        if (data != null) {
            JSONObject jsonparams = data.getJSONObject(0);
            if (jsonparams != null) {
                long projectId = jsonparams.getLong("projectId");
                JSONObject smartApps = jsonparams.optJSONObject("apps");
                ProjectRepo projectRepo = new ProjectRepo();
                JSONObject projectSettings = projectRepo.getProjectSettings(projectId);
                // With no settings for the project the result stays FAIL with message "Unknown".
                if (projectSettings != null) {
                    JSONObject manPower = null;
                    if (projectSettings.has("manPower")) {
                        manPower = projectSettings.getJSONObject("manPower");
                    } else {
                        manPower = new JSONObject();
                    }
                    JSONObject daily = null;
                    if (projectSettings.has("daily")) {
                        daily = projectSettings.getJSONObject("daily");
                    } else {
                        daily = new JSONObject();
                    }
                    // A manPower block inside "daily" takes precedence over the top-level one; if
                    // both exist, only the daily one has its flag adjusted.
                    if (daily.has("manPower")) {
                        manPower = daily.getJSONObject("manPower");
                    }
                    JSONObject journalEntries = null;
                    if (daily.has("journalEntries")) {
                        journalEntries = daily.getJSONObject("journalEntries");
                    }
                    // Role checks apply only when the instance has at least one supported role. A
                    // flag that is false or absent is left as it is, so the role check can only
                    // turn an enabled flag off.
                    if (new UserSmartappInstanceRolesRepo().getSupportedRolesForInstance(projectId).size() > 0) {
                        if (manPower != null && manPower.optBoolean("allowManpower")) {
                            manPower.put("allowManpower", new ProjectManPowerDetailsRepo().canCreateManpowerBasedOnRole(projectId));
                        }
                        if (journalEntries != null && journalEntries.optBoolean("allowJournalEntry")) {
                            journalEntries.put("allowJournalEntry", new SmartItemRepo().canCreateJournalEntryBasedOnRole(projectId));
                        }
                    } else {
                        // Without roles, creation is allowed. The journal flag goes in
                        // "journalEntries", made when the settings have none.
                        manPower.put("allowManpower", true);
                        daily.put("journalEntries", (journalEntries != null ? journalEntries : new JSONObject()).put("allowJournalEntry", true));
                    }


                    // The whole settings object is returned, not just the two flags, so every
                    // other setting reaches the client as read.
                    ClientWorkPlannerFabOptions clientWorkPlannerFabOptions = new ClientWorkPlannerFabOptions();
                    clientWorkPlannerFabOptions.setProjectSettings(projectSettings);
                    execResult.setData(clientWorkPlannerFabOptions);
                    execResult.setStatus(ExecutionStatus.SUCCESS);
                }
            }
        }
        return execResult;
    }
}
