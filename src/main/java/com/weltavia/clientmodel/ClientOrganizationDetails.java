/*
 * Holds one organizations-list entry's ids, name, colour, two integer type codes and team lead id,
 * and writes them to JSON under keys of the same names.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * A company or a work team in the organizations list; teamLeadId is set for work teams.
 */
public class ClientOrganizationDetails implements IResult {
    private long id;
    private String uniqueId;
    private String name;
    private String color;
    /**
     * companyType and type are separate int codes that toJson writes unchanged, each 0 when unset;
     * nothing here reads their meaning.
     */
    private int companyType;
    private int type;
    private long teamLeadId;

    public void setId(long id) {
        this.id = id;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setCompanyType(int companyType) {
        this.companyType = companyType;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTeamLeadId(long teamLeadId) {
        this.teamLeadId = teamLeadId;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("name", name);
        jsonObject.put("color", color);
        jsonObject.put("companyType", companyType);
        jsonObject.put("type", type);
        // Written for every entry, so an entry whose teamLeadId was never set comes out with 0.
        jsonObject.put("teamLeadId", teamLeadId);
        return jsonObject;
    }
}
