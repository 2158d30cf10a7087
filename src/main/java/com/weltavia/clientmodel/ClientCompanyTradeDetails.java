/*
 * Carries a trade's id, name, colour and primary flag and writes them to JSON under matching keys.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * A project trade, flagged primary when it is the company's primary trade.
 */
public class ClientCompanyTradeDetails implements IResult {
    private long id;
    private String name;
    private String color;
    /**
     * The setter is named setPrimary, not setIsPrimary; toJson writes the flag under "isPrimary",
     * false unless set.
     */
    private boolean isPrimary;

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setPrimary(boolean primary) {
        isPrimary = primary;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        jsonObject.put("color", color);
        jsonObject.put("isPrimary", isPrimary);
        return jsonObject;
    }
}
