/*
 * Holds one calendar entry tied to a project by projectId, with start and end as longs and an
 * all-day flag.
 */
package com.weltavia.servermodel;

public class ProjectCalendarEvent {
    private long id;
    private long projectId;
    private String title;
    /**
     * Start and end are set independently, so nothing here ensures the end is not before the
     * start; both start at 0.
     */
    private long startDateTime;
    private long endDateTime;
    /**
     * A real boolean, unlike the int flags in other classes of this package; it is read through
     * getAllDayEvent and starts false.
     */
    private boolean allDayEvent;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(long startDateTime) {
        this.startDateTime = startDateTime;
    }

    public long getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(long endDateTime) {
        this.endDateTime = endDateTime;
    }

    public boolean getAllDayEvent() {
        return allDayEvent;
    }

    public void setAllDayEvent(boolean allDayEvent) {
        this.allDayEvent = allDayEvent;
    }
}
