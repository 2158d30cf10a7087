/*
 * Holds one instance's id, name and path plus the numeric project, pmoid and smartapp values, all
 * set through setters and read only by toJson. The long fields always appear in the JSON, as 0
 * when unset, while a null name or path drops its key.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * An instance (folder) of a smart app.
 */
public class SmartAppInstances implements IResult {
    private long id;
    private String name;
    private String path;
    private long project;
    private long pmoid;
    /**
     * A numeric id here, unlike the string smartApp used by the item models.
     */
    private long smartapp;

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setProject(long project) {
        this.project = project;
    }

    public void setPmoid(long pmoid) {
        this.pmoid = pmoid;
    }

    public void setSmartapp(long smartapp) {
        this.smartapp = smartapp;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        jsonObject.put("path", path);
        jsonObject.put("project", project);
        jsonObject.put("pmoid", pmoid);
        jsonObject.put("smartapp", smartapp);
        return jsonObject;
    }
}
