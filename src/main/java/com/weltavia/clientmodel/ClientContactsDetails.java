/*
 * Gathers one contacts-list entry from its setters, including a list of ClientSkillDetails, and
 * toJson writes the scalar fields under matching keys before converting each skill by calling its
 * own toJson. The nested skills therefore come out with the id, uniqueId and name keys of
 * ClientSkillDetails. Every field is a string apart from teamLeadId, a long that reads 0 when
 * unset, and the skills list.
 */
package com.weltavia.clientmodel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entry of the contacts list: a contact, a user, a company, a company location or a work team
 * (type), with the skills of users.
 */
public class ClientContactsDetails implements IResult {
    /**
     * A String here, while ClientOrganizationDetails and ClientCompanyDetails keep their ids as
     * long.
     */
    private String id;
    private String uniqueId;
    private String globalId;
    private String name;
    private String company;
    private String email;
    private String phone;
    private String mobile;
    private String address;
    private String type;
    private String barcode;
    private String imgSrc;
    private String color;
    /**
     * Always written by toJson, as 0 when never set, whatever the entry's type.
     */
    private long teamLeadId;
    private List<ClientSkillDetails> userSkills;

    public void setId(String id) {
        this.id = id;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setTeamLeadId(long teamLeadId) {
        this.teamLeadId = teamLeadId;
    }

    public void setUserSkills(List<ClientSkillDetails> userSkills) {
        this.userSkills = userSkills;
    }

    /**
     * A null skills list gives an empty array.
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("globalId", globalId);
        jsonObject.put("name", name);
        jsonObject.put("company", company);
        jsonObject.put("email", email);
        jsonObject.put("phone", phone);
        jsonObject.put("mobile", mobile);
        jsonObject.put("address", address);
        jsonObject.put("type", type);
        jsonObject.put("barcode", barcode);
        jsonObject.put("imgSrc", imgSrc);
        jsonObject.put("color", color);
        jsonObject.put("teamLeadId", teamLeadId);
        // Skills are converted in list order; an exception from any skill's toJson ends the call,
        // and no partial object is returned.
        JSONArray skills = new JSONArray();
        if (userSkills != null) {
            for (ClientSkillDetails skill : userSkills) {
                skills.put(skill.toJson());
            }
        }
        // The key is always present, so readers can iterate userSkills without a null check. Two
        // skills give an array of two objects, and an empty list gives an empty array just as a
        // null one does.
        jsonObject.put("userSkills", skills);
        return jsonObject;
    }
}
