/*
 * Carries a user profile with company and work-category details plus lists of trade and skill
 * entries, and renders it as one JSON object. Scalar fields go through plain setters and getters.
 * The two lists are stored as given but read back only as JSON arrays, built by calling toJson on
 * each element, so toJson nests those arrays under "trades" and "skills".
 */
package com.weltavia.clientmodel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientUser implements IResult {
    /**
     * The ids are primitive longs, so an id never set is written as 0 instead of being omitted.
     */
    private long id;
    private String uniqueId;
    private String displayName;
    private String email;
    private String thumbnailUrl;
    private long companyId;
    private String companyUId;
    private String companyName;
    private long workCategoryId;
    private String workCategoryName;
    /**
     * Holds the caller's own list reference, since the setter assigns it directly, so later
     * changes to that list show up in the next serialization.
     */
    private List<ClientCompanyTradeDetails> trades;
    private List<ClientSkillDetails> skills;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public String getCompanyUId() {
        return companyUId;
    }

    public void setCompanyUId(String companyUId) {
        this.companyUId = companyUId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public long getWorkCategoryId() {
        return workCategoryId;
    }

    public void setWorkCategoryId(long workCategoryId) {
        this.workCategoryId = workCategoryId;
    }

    public String getWorkCategoryName() {
        return workCategoryName;
    }

    public void setWorkCategoryName(String workCategoryName) {
        this.workCategoryName = workCategoryName;
    }

    /**
     * Returns JSON rather than the stored list. A null list yields an empty array; otherwise the
     * array has one object per entry, in list order. An exception from any element's toJson stops
     * the build and reaches the caller.
     */
    public JSONArray getTrades() throws Exception {
        JSONArray ownerWrapperJS = new JSONArray();
        if(this.trades != null) {
            for(ClientCompanyTradeDetails clientCompanyTradeDetails : this.trades) {
                ownerWrapperJS.put(clientCompanyTradeDetails.toJson());
            }
        }
        return ownerWrapperJS;
    }

    public void setTrades(List<ClientCompanyTradeDetails> trades) {
        this.trades = trades;
    }

    /**
     * Same rules as getTrades, applied to skills: for example, two stored skills give an array of
     * two objects, and a null list gives [].
     */
    public JSONArray getSkills() throws Exception {
        JSONArray ownerWrapperJS = new JSONArray();
        if(this.skills != null) {
            for(ClientSkillDetails clientSkillDetails : this.skills) {
                ownerWrapperJS.put(clientSkillDetails.toJson());
            }
        }
        return ownerWrapperJS;
    }

    public void setSkills(List<ClientSkillDetails> skills) {
        this.skills = skills;
    }

    /**
     * Both trades and skills always appear, at least as empty arrays, because their getters never
     * return null. Null strings drop out of the output, because org.json removes a key that is put
     * with null.
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("id", this.id);
        jsonObject.put("uniqueId", this.uniqueId);
        jsonObject.put("displayName", this.displayName);
        jsonObject.put("email", this.email);
        jsonObject.put("thumbnailUrl", this.thumbnailUrl);
        jsonObject.put("companyId", this.companyId);
        jsonObject.put("companyUId", this.companyUId);
        jsonObject.put("companyName", this.companyName);
        jsonObject.put("workCategoryId", this.workCategoryId);
        jsonObject.put("workCategoryName", this.workCategoryName);
        jsonObject.put("trades", this.getTrades());
        jsonObject.put("skills", this.getSkills());
        return jsonObject;
    }
}
