/*
 * Holds one tag row's ids, text, type, level and tag data plus two flags, and toJson writes them
 * out, renaming the two booleans on the way.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * A project tag (a file tag or a location item). set is the query's isMapped column and tagged its
 * isTagged column, and both go out under those names.
 */
public class ClientProjectTagItem implements IResult {
    private long id;
    private String uniqueId;
    /**
     * A String here, while ClientProjectTagLevel keeps its parentId as a long.
     */
    private String parentId;
    private String text;
    private String type;
    private long levelId;
    /**
     * Stored and written as an opaque string; nothing here parses it.
     */
    private String tagData;
    private boolean set;
    private boolean tagged;

    public void setId(long id) {
        this.id = id;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLevelId(long levelId) {
        this.levelId = levelId;
    }

    public void setTagData(String tagData) {
        this.tagData = tagData;
    }

    public void setSet(boolean set) {
        this.set = set;
    }

    public void setTagged(boolean tagged) {
        this.tagged = tagged;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("parentId", parentId);
        jsonObject.put("text", text);
        jsonObject.put("type", type);
        jsonObject.put("levelId", levelId);
        jsonObject.put("tagData", tagData);
        // Since the output keys differ from the field names, a reader matching on "set" or
        // "tagged" finds nothing; both booleans are always present, false when unset.
        jsonObject.put("isMapped", set);
        jsonObject.put("isTagged", tagged);
        return jsonObject;
    }
}
