/*
 * Imports project team members from a JSON array into the team member repo. Each object goes
 * through updateProjectTeamMember, which builds a ProjectTeamMember and adds it through the shared
 * repo. The repo is flushed and closed in a finally block, and run() logs any exception.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.ProjectTeamMembersRepo;
import com.weltavia.servermodel.ProjectTeamMember;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectTeamMembersRunnable extends BaseRunnable {
    JSONArray itemsNode = null;

    public ProjectTeamMembersRunnable(JSONArray items) {
        this.itemsNode = items;
    }

    @Override
    public void run() {
        try {
            importUpdatedProjectTeamMembers();
        } catch (Exception e) {
            Log.e("ProjectTeamMembersRunnable", "Exception", e);
        }
    }

    private void importUpdatedProjectTeamMembers() throws JSONException, IOException {
        ProjectTeamMembersRepo repo = new ProjectTeamMembersRepo();
        try {
            for (int i = 0; i < itemsNode.length(); i++) {
                JSONObject object = itemsNode.getJSONObject(i);
                updateProjectTeamMember(object, repo);
            }
        } finally {
            repo.flushRows();
            repo.close();
        }
    }

    private void updateProjectTeamMember(JSONObject object, ProjectTeamMembersRepo repo) throws JSONException {
        // Objects without a usable id are skipped. After that, projectId and contactId are
        // required, and a missing one throws and stops the loop.
        if (object.isNull("id")) {
            return;
        }
        long id = object.getLong("id");
        long projectId = object.getLong("projectId");
        long contactId = object.getLong("contactId");
        // type and projectGroups are optional: they stay null when the key is missing or JSON
        // null, so setType and setProjectGroups can receive null.
        String type=null;
        String projectGroups=null;

        if(!object.isNull("type")){
         type = object.getString("type");
        }
        if(!object.isNull("projectGroups")) {
            projectGroups = object.getString("projectGroups");
        }

        ProjectTeamMember teamMember=new ProjectTeamMember();
        teamMember.setId(id);
        teamMember.setProjectId(projectId);
        teamMember.setContactId(contactId);
        teamMember.setType(type);
        teamMember.setProjectGroups(projectGroups);
        repo.addProjectTeamMember(teamMember);
    }
}
