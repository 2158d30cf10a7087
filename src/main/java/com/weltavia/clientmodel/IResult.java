package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * IResult interface is used to represent objects that can be converted to JSON.
 */
public interface IResult {
    /**
     * Converts the object to a JSON object.
     *
     * @return A JSONObject representing the object.
     * @throws Exception If an error occurs during the conversion process.
     */
    public JSONObject toJson() throws Exception;
}
