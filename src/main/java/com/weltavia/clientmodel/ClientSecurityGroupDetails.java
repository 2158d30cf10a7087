/*
 * Stores a group's numeric id, unique id and name for toJson to emit under the same key names. The
 * id key is always there, and a string that was never set has no key.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * A project drive security group a user belongs to.
 */
public class ClientSecurityGroupDetails implements IResult {
    private long id;
    private String uniqueId;
    private String name;

    public void setId(long id) {
        this.id = id;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("name", name);
        return jsonObject;
    }
}
