/*
 * Plain mutable holder with a getter and a setter for each field and no checks anywhere, so a text
 * field that was never set reads as null and an unset id or projectId reads as 0.
 */
package com.weltavia.livelink.data.model;

/**
 * The zone LiveLink runs in: its name, object id and GUID, server and offline URLs, app session,
 * LiveLink API key, server version and current project.
 */
public class ZoneInfo
{
    /**
     * id holds the numeric object id and uuid the GUID; each has its own setter and nothing keeps
     * the two in step.
     */
    private long id;
    private String uuid;
    private String name;
    private String url;
    private String offlineUrl;
    /**
     * sessionId and apiKey are stored exactly as given; a reader must allow for null when a setter
     * was never called.
     */
    private String sessionId;
    private String apiKey;
    private String version;
    /**
     * projectId and projectName are independent fields, so switching projects needs both setters
     * called or the two will describe different projects.
     */
    private long projectId;
    private String projectName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOfflineUrl() {
        return offlineUrl;
    }

    public void setOfflineUrl(String offlineUrl) {
        this.offlineUrl = offlineUrl;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
}
