/*
 * Imports project calendar events from a JSON array. importUpdatedProjectCalendarEvents walks the
 * array and passes each object with the shared repo to updateProjectCalendarEvent, which builds a
 * ProjectCalendarEvent and adds it. The repo is flushed and closed in a finally block even when
 * parsing throws, and run() logs the exception.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.ProjectCalendarEventRepo;
import com.weltavia.servermodel.ProjectCalendarEvent;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectCalendarEventsRunnable extends BaseRunnable {
    JSONArray itemsNode = null;

    public ProjectCalendarEventsRunnable(JSONArray items) {
        this.itemsNode = items;
    }

    @Override
    public void run() {
        try {
            importUpdatedProjectCalendarEvents();
        } catch (Exception e) {
            Log.e("ProjectCalendarEventsRunnable", "Exception", e);
        }
    }

    private void importUpdatedProjectCalendarEvents() throws JSONException, IOException {
        ProjectCalendarEventRepo repo = new ProjectCalendarEventRepo();
        try {
            for (int i = 0; i < itemsNode.length(); i++) {
                JSONObject object = itemsNode.getJSONObject(i);
                updateProjectCalendarEvent(object, repo);
            }
        } finally {
            repo.flushRows();
            repo.close();
        }
    }

    private void updateProjectCalendarEvent(JSONObject object, ProjectCalendarEventRepo repo) throws JSONException {
        // An object whose id is missing or JSON null is skipped silently instead of failing the
        // import.
        if (object.isNull("id")) {
            return;
        }

        long id = object.getLong("id");
        // The remaining fields have no guard: if any is missing or has the wrong type, getLong,
        // getString or getBoolean throws, and the rest of the array is not processed.
        long projectId = object.getLong("projectId");
        String title = object.getString("title");
        long startDateTime = object.getLong("startDateTime");
        long endDateTime = object.getLong("endDateTime");
        boolean allDayEvent = object.getBoolean("allDayEvent");

        ProjectCalendarEvent event = new ProjectCalendarEvent();
        event.setId(id);
        event.setProjectId(projectId);
        event.setTitle(title);
        event.setStartDateTime(startDateTime);
        event.setEndDateTime(endDateTime);
        event.setAllDayEvent(allDayEvent);

        repo.addProjectCalendarEvent(event);
    }
}
