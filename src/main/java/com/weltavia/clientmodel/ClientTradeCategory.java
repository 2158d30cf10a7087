/*
 * Holds a trade category's numeric id and name, set through setters, and writes them as "id" and
 * "name" in a JSON object; a null name leaves its key out.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * A work category mapped to a trade.
 */
public class ClientTradeCategory implements IResult {
    private long id;
    private String name;

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        return jsonObject;
    }
}
