/*
 * Holds a team member's profile plus the company, teams, trades, skills and security groups they
 * belong to, and serializes the whole graph into one JSON object. The collection getters do not
 * return the stored lists; they build fresh JSONArrays by calling toJson on each element. toJson
 * then uses those getters to nest the related objects. Status and permission type are stored as
 * ints and converted through the Constants fromInt lookups only at serialization time.
 */
package com.weltavia.clientmodel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientTeamMemberDetails implements IResult
{
	private long id;
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    /**
     * Must be set before toJson or getCompany is called, since getCompany calls its toJson
     * directly.
     */
    private ClientCompanyDetails company;
    private List<ClientWorkTeamDetails> teams;
    private List<ClientCompanyTradeDetails> trades;
    private List<ClientSkillDetails> skills;
    private List<ClientSecurityGroupDetails> securityGroups;
    private long categoryId;
    private String categoryName;
    private String uniqueId;
    private String thumbnailUrl;
    private String rtlsId;   
    private String barCode;
    /**
     * Accessed through isContact and setContact, and sent under the key "isContact".
     */
    private boolean isContact;
    private int status;
    private int userPermissionType;
    
    public String getUniqueId() {
		return uniqueId;
	}
    public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}
    public String getRtlsId() {
		return rtlsId;
	}
	public void setRtlsId(String rtlsId) {
		this.rtlsId = rtlsId;
	}
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	public String getBarCode() {
		return barCode;
	}
	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}
	public boolean isContact() {
		return isContact;
	}
	public void setContact(boolean isContact) {
		this.isContact = isContact;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getUserPermissionType() {
		return userPermissionType;
	}
	public void setUserPermissionType(int userPermissionType) {
		this.userPermissionType = userPermissionType;
	}
	/**
	 * Returns the company's JSON form rather than the ClientCompanyDetails object, so this getter
	 * and setCompany take different types.
	 */
	public JSONObject getCompany() throws Exception{
		return company.toJson();
	}
	public void setCompany(ClientCompanyDetails company) {
		this.company = company;
	}
	/**
	 * A null list yields an empty array. Otherwise elements are converted in list order, so two
	 * teams give a two-entry array. getTrades, getSkills and getSecurityGroups follow the same
	 * pattern.
	 */
	public JSONArray getTeams() throws Exception{
		JSONArray jsonArray = new JSONArray();
		if(teams!=null){
			for(int i=0;i<teams.size();i++){
				jsonArray.put(teams.get(i).toJson());
			}
		}
		return jsonArray;
	}
	public void setTeams(List<ClientWorkTeamDetails> teams) {
		this.teams = teams;
	}
	public JSONArray getTrades() throws Exception{
		JSONArray jsonArray = new JSONArray();
		if(trades!=null){
			for(int i=0;i<trades.size();i++){
				jsonArray.put(trades.get(i).toJson());
			}
		}
		return jsonArray;
	}
	public void setTrades(List<ClientCompanyTradeDetails> trades) {
		this.trades = trades;
	}
	public JSONArray getSkills() throws Exception{
		JSONArray jsonArray = new JSONArray();
		if(skills!=null){
			for(int i=0;i<skills.size();i++){
				jsonArray.put(skills.get(i).toJson());
			}
		}
		return jsonArray;
	}
	public void setSkills(List<ClientSkillDetails> skills) {
		this.skills = skills;
	}
	public JSONArray getSecurityGroups() throws Exception{
		JSONArray jsonArray = new JSONArray();
		if(securityGroups!=null){
			for(int i=0;i<securityGroups.size();i++){
				jsonArray.put(securityGroups.get(i).toJson());
			}
		}
		return jsonArray;
	}
	public void setSecurityGroups(List<ClientSecurityGroupDetails> securityGroups) {
		this.securityGroups = securityGroups;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public long getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}
	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	
	public JSONObject toJson() throws Exception{
		JSONObject jsonObject = new JSONObject();
        // The internal id is published as "objectId", and barCode below as "barcode".
        jsonObject.put("objectId", id);
        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("firstName", firstName);
        jsonObject.put("lastName", lastName);
        // fullName is built with String.format, so a null part prints as the text "null":
        // firstName "Sam" with a null lastName gives "Sam null".
        jsonObject.put("fullName", String.format("%s %s", firstName, lastName));
        jsonObject.put("email", email);
        jsonObject.put("rtlsId", rtlsId);
        jsonObject.put("thumbnailUrl", thumbnailUrl);
        jsonObject.put("phone", phone);
        jsonObject.put("barcode", barCode);
        jsonObject.put("isContact", isContact);
        // The stored int is mapped through Constants.UserStatus.fromInt, so the JSON carries
        // whatever that lookup returns rather than the raw number. The permission type below is
        // mapped the same way.
        jsonObject.put("status", Constants.UserStatus.fromInt(status));
        jsonObject.put("userPermissionType", Constants.UserPermissionType.fromInt(userPermissionType));
        jsonObject.put("categoryId", categoryId);
        jsonObject.put("categoryName", categoryName);
        // Nested objects are rebuilt on each call, so repeated toJson calls re-serialize the
        // company and every team, trade, skill and group.
        jsonObject.put("company", getCompany());
        jsonObject.put("teams", getTeams());
        jsonObject.put("trades", getTrades());
        jsonObject.put("skills", getSkills());
        jsonObject.put("securityGroups", getSecurityGroups());
		return jsonObject;
	}
}
