/*
 * Holds one name and value string and writes them as an object with "name" and "value" keys, where
 * a null value drops that key.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * A name/value pair of the properties table.
 */
public class ClientProperties implements IResult {
    private String name;
    private String value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("value", value);
        return jsonObject;
    }
}
