/*
 * Holds a workflow's activity data as one string, together with its activity id, its stage and a
 * disabled flag, and serializes them through toJson.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

public class WorkFlowActivities implements IResult {
	private String workflowActivities;
	private String activityId;
	private String stage;
	private boolean isWorkflowDisabled;
	
	public String getWorkflowActivities() {
		return workflowActivities;
	}
	public void setWorkflowActivities(String workflowActivities) {
		this.workflowActivities = workflowActivities;
	}
	
	public String getActivityId() {
		return activityId;
	}
	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}
	
	public String getStage() {
		return stage;
	}
	public void setStage(String stage) {
		this.stage = stage;
	}
	
	public boolean isWorkflowDisabled() {
		return isWorkflowDisabled;
	}
	public void setWorkflowDisabled(boolean workflowDisabled) {
		isWorkflowDisabled = workflowDisabled;
	}
	
	/**
	 * The activities string is written under "data" rather than under its field name, so clients
	 * read it from that key. The disabled flag is always present and is false unless set; a null
	 * id or stage is left out.
	 */
	@Override
	public JSONObject toJson() throws Exception {
		JSONObject j = new JSONObject();
		j.put("activityId", this.activityId);
		j.put("data", this.workflowActivities);
		j.put("stage", this.stage);
		j.put("isWorkflowDisabled", this.isWorkflowDisabled);
		return j;
	}
	

}
