/*
 * Holds a location level's numeric ids, name and level type and writes them under same-named keys
 * in toJson.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * A location level of a project.
 */
public class ClientProjectTagLevel implements IResult {
    private long levelId;
    /**
     * A long that reads 0 until setParentId is called, and it is written as a number either way.
     */
    private long parentId;
    private long projectId;
    private String name;
    private int levelType;

    public void setLevelId(long levelId) {
        this.levelId = levelId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLevelType(int levelType) {
        this.levelType = levelType;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("levelId", levelId);
        jsonObject.put("parentId", parentId);
        jsonObject.put("projectId", projectId);
        // name is the only key org.json can drop, when it is null; the four numeric keys are
        // always present.
        jsonObject.put("name", name);
        jsonObject.put("levelType", levelType);
        return jsonObject;
    }
}
