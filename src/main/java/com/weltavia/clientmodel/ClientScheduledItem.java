/*
 * Turns one scheduled entry into a JSON object for the client; the entry is backed by a work
 * activity, a manpower record or a daily view report. The int type is written every time. After
 * it, one source is serialized, chosen in this order: workActivity if set, else
 * projectManPowerDetail, else dailyViewReport. If none is set, the object carries only "type". The
 * manpower branch resolves user ids to display names through UserRepo and formats dates through
 * IQUtils, and the report branch delegates three nested user blocks to getDVRUserInfoObject.
 */
package com.weltavia.clientmodel;

import com.weltavia.dal.UserRepo;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.DailyViewReport;
import com.weltavia.servermodel.ProjectManPowerDetail;
import com.weltavia.servermodel.WorkActivity;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientScheduledItem implements IResult
{    
	/**
	 * Checked first in toJson, so when it is set the other two sources are ignored even if they
	 * are also populated.
	 */
	private WorkActivity workActivity;
	private DailyViewReport dailyViewReport;
	private ProjectManPowerDetail projectManPowerDetail;
	/**
	 * Written unconditionally as "type", so it is the one key present in every output.
	 */
	private int type;

	public WorkActivity getWorkActivity() {
		return workActivity;
	}
	
	public void setWorkActivity(WorkActivity workActivity) {
		this.workActivity = workActivity;
	}

	public DailyViewReport getDailyViewReport() {
		return dailyViewReport;
	}
	
	public void setDailyViewReport(DailyViewReport dailyViewReport) {
		this.dailyViewReport = dailyViewReport;
	}

	public ProjectManPowerDetail getProjectManPowerDetail() {
		return this.projectManPowerDetail;
	}

	public void setProjectManPowerDetail(ProjectManPowerDetail projectManPowerDetail) {
		this.projectManPowerDetail = projectManPowerDetail;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public JSONObject toJson() throws Exception
	{
        JSONObject jsonObject = new JSONObject();
        // Created on every call, though only the manpower branch uses it to look up creator and
        // modifier names.
        UserRepo userRepo = new UserRepo();

        jsonObject.put("type", this.type);

        // Activity branch: copies flags, dates and metadata straight from the getters with no
        // conversion, so dates go out in whatever form WorkActivity returns them.
        if (this.workActivity != null)
        {
            jsonObject.put("distance", this.workActivity.getDistance());
            jsonObject.put("itemUniqueId", this.workActivity.getItemUniqueId());
            jsonObject.put("smartAppUniqueId", this.workActivity.getSmartAppUniqueId());
            jsonObject.put("itemName", this.workActivity.getItemName());
            jsonObject.put("description", this.workActivity.getDescription());
            jsonObject.put("activityId", this.workActivity.getActivityId());
            jsonObject.put("activityName", this.workActivity.getActivityName());
            jsonObject.put("thumbnailUrl", this.workActivity.getThumbnailUrl());
            jsonObject.put("createdOn", this.workActivity.getCreatedOn());
            jsonObject.put("smartAppId", this.workActivity.getSmartAppId());
            // caption repeats the activity name already sent as "activityName", so both keys carry
            // the same value.
            jsonObject.put("caption", this.workActivity.getActivityName());
            jsonObject.put("itemId", this.workActivity.getItemId());
            jsonObject.put("showStart", this.workActivity.isShowStart());
            jsonObject.put("showFinish", this.workActivity.isShowFinish());
            // Several keys differ from their getters, for example isRequireComplete becomes
            // "requireStartToComplete" and isShowSTAReview becomes "ShowSTAAcknowledge".
            jsonObject.put("requireStartToComplete", this.workActivity.isRequireComplete());
            jsonObject.put("isStartDisabled", this.workActivity.isStartDisabled());
            jsonObject.put("isFinishDisabled", this.workActivity.isFinishDisabled());
            jsonObject.put("startDate", this.workActivity.getStartDate());
            jsonObject.put("endDate", this.workActivity.getEndDate());
            jsonObject.put("percentCompleted", this.workActivity.getPercentageCompleted());
            jsonObject.put("assignedToColor", this.workActivity.getAssignedToColor());
            jsonObject.put("assignedToInfo", this.workActivity.getAssignedToInfo());
            jsonObject.put("showtime", this.workActivity.getShowTime());
            jsonObject.put("workFlowData", this.workActivity.getWfJSON());
            jsonObject.put("ShowSTAAcknowledge", this.workActivity.isShowSTAReview());
            jsonObject.put("IsSTAAcknowledged", this.workActivity.isSTAAcknowledged());
            jsonObject.put("STAAcknowledgeData", this.workActivity.getsTAAcknowledgeData());
            jsonObject.put("STACategories", this.workActivity.getsTACategories());
            jsonObject.put("safetyAuthRequestDuration", this.workActivity.getSafetyAuthRequestDuration());
            jsonObject.put("RequiresInspection", this.workActivity.isRequiresInspection());
            jsonObject.put("metaData", this.workActivity.getMetaData());
            jsonObject.put("hasPermits", this.workActivity.isHasPermits());

            // The team block is added only for a positive team id; with a teamid of 0 or below,
            // the "team" key is absent rather than null. The custom icon text and color are nested
            // under team.customIcon.
            if (this.workActivity.getTeamid() > 0)
            {
                JSONObject teamJsonObject = new JSONObject();

                JSONObject customIconJsonObject = new JSONObject();
                customIconJsonObject.put("text", this.workActivity.getCustomiconcharacters());
                customIconJsonObject.put("colorCode", this.workActivity.getCustomiconcolor());

                teamJsonObject.put("customIcon", customIconJsonObject);
                teamJsonObject.put("id", this.workActivity.getTeamid());

                jsonObject.put("team", teamJsonObject);
            }

            jsonObject.put("isScheduled", this.workActivity.isScheduled());

            // Location is optional; when present, its address and coordinate fields are copied
            // into a nested "location" object.
            if (this.workActivity.getLocationInfo() != null)
            {
                JSONObject locationJsonObject = new JSONObject();

                locationJsonObject.put("entityType", this.workActivity.getLocationInfo().getEntityType());
                locationJsonObject.put("latitude", this.workActivity.getLocationInfo().getLatitude());
                locationJsonObject.put("longitude", this.workActivity.getLocationInfo().getLongitude());
                locationJsonObject.put("address1", this.workActivity.getLocationInfo().getAddress1());
                locationJsonObject.put("address2", this.workActivity.getLocationInfo().getAddress2());
                locationJsonObject.put("city", this.workActivity.getLocationInfo().getCity());
                locationJsonObject.put("state", this.workActivity.getLocationInfo().getState());
                locationJsonObject.put("zip", this.workActivity.getLocationInfo().getZip());
                locationJsonObject.put("geoSymbol", this.workActivity.getLocationInfo().getGeoSymbol());

                jsonObject.put("location", locationJsonObject);
            }

            jsonObject.put("isWorkActive", this.workActivity.isWorkActive());
            jsonObject.put("isWorkComplete", this.workActivity.isWorkComplete());
            jsonObject.put("multiDay", this.workActivity.getMultiDay());

            JSONArray locationTagsJsonArray = new JSONArray();

            // getLocationTagsData must return a non-null collection. Each tag becomes one entry in
            // "locationtags" in iteration order, and an empty collection gives an empty array.
            for (WorkActivity.LocationTags locationTag : this.workActivity.getLocationTagsData())
            {
                JSONObject tagJsonObject = new JSONObject();

                tagJsonObject.put("id", locationTag.getId());
                tagJsonObject.put("name", locationTag.getName());
                tagJsonObject.put("path", locationTag.getPath());
                tagJsonObject.put("drawingguid", locationTag.getDrawingGuid());

                locationTagsJsonArray.put(tagJsonObject);
            }

            jsonObject.put("locationtags", locationTagsJsonArray);
        }
        else if (projectManPowerDetail != null)
        {
        	// Manpower branch: unlike the activity branch, timestamps go through
        	// IQUtils.convertToUTCDateString and user ids are turned into names.
        	jsonObject.put("manPowerId", projectManPowerDetail.getManPoweId());
        	// A creator id of 0 or below yields an empty string instead of a lookup. A positive id
        	// is resolved through UserRepo.getUser, which must return a user for that id. For
        	// example, createdBy 42 sends that user's display name and createdBy 0 sends "".
        	jsonObject.put("createdBy", projectManPowerDetail.getCreatedBy() > 0 ? userRepo.getUser(projectManPowerDetail.getCreatedBy()).getDisplayName() : "");
        	jsonObject.put("createdOn", IQUtils.convertToUTCDateString(projectManPowerDetail.getCreatedOn()));
        	jsonObject.put("modifiedBy", projectManPowerDetail.getModifiedBy() > 0 ? userRepo.getUser(projectManPowerDetail.getModifiedBy()).getDisplayName() : "");
        	jsonObject.put("modifiedOn", IQUtils.convertToUTCDateString(projectManPowerDetail.getModifiedOn()));
        	jsonObject.put("manPowerType", projectManPowerDetail.getManPowerType());
        	jsonObject.put("manPowerStatus", projectManPowerDetail.getManPowerStatus());
        	jsonObject.put("companyColor", projectManPowerDetail.getCompanyColor());
        	jsonObject.put("companyName", projectManPowerDetail.getCompanyName());
        	jsonObject.put("comments", projectManPowerDetail.getComment());
        	jsonObject.put("totalResources", projectManPowerDetail.getTotalResources());
        	// Hours are sent as a two-decimal string, not a number, so 7.5 becomes "7.50".
        	// String.format here uses the JVM default locale, so the decimal separator follows it.
        	jsonObject.put("totalHours", String.format("%.2f", projectManPowerDetail.getTotalHours()));
        	jsonObject.put("canCreate", projectManPowerDetail.getCanCreate());
        	jsonObject.put("canVerify", projectManPowerDetail.getCanVerify());
        	jsonObject.put("tradeName", projectManPowerDetail.getTradeName());
        	jsonObject.put("companyThumbnail", projectManPowerDetail.getCompanyThumbnail());
        	/*The start/end date here are the same as createdOn*/
        	jsonObject.put("startDate", IQUtils.convertToUTCDateString(projectManPowerDetail.getCreatedOn()));
        	jsonObject.put("endDate", IQUtils.convertToUTCDateString(projectManPowerDetail.getCreatedOn()));
        	JSONArray CategoryJsonArray = new JSONArray();
        	
        	// getCategories must be non-null. Each category becomes one object with its duration
        	// formatted the same two-decimal way, for example 1.25 as "1.25" and 3 as "3.00".
        	for (ProjectManPowerDetail.Category Category : projectManPowerDetail.getCategories()) 
        	{
        		JSONObject CategoryJsonObject = new JSONObject();
        		CategoryJsonObject.put("text", Category.getCategoryName());
        		CategoryJsonObject.put("duration", String.format("%.2f", Category.getDuration()));
        		CategoryJsonObject.put("resources", Category.getResourceNumber());
        		CategoryJsonObject.put("rtlsChangeReason", Category.getRtlsChangeReason());

        		CategoryJsonArray.put(CategoryJsonObject);
			}

        	jsonObject.put("categories", CategoryJsonArray);
        }
        else if (dailyViewReport != null)
        {
        	// Report branch: the report's item unique id is emitted under the key "itemGuid".
        	jsonObject.put("itemGuid", dailyViewReport.getItemUniqueId());
        	jsonObject.put("objectId", dailyViewReport.getObjectId());
        	jsonObject.put("dvrId", dailyViewReport.getDvrId());
        	jsonObject.put("name", dailyViewReport.getName());
        	jsonObject.put("createdBy", dailyViewReport.getCreatedBy());
        	jsonObject.put("createdOn", dailyViewReport.getCreatedDate());
        	jsonObject.put("status", dailyViewReport.getStatus());
        	jsonObject.put("canVerify", dailyViewReport.getCanVerify());
        	jsonObject.put("canReview", dailyViewReport.getCanReview());
        	// The two dates come from separate reads of the current clock. They are formatted with
        	// convertToDateString rather than the UTC variant used in the manpower branch.
        	jsonObject.put("startDate", IQUtils.convertToDateString(new Date().getTime()));	//fake start date
        	jsonObject.put("endDate", IQUtils.convertToDateString(new Date().getTime()));	
        	jsonObject.put("comment", "");	// unused comment
        	jsonObject.put("companyColor", dailyViewReport.getCompanyColor());
        	jsonObject.put("companyName", dailyViewReport.getCompanyName());        	
        	jsonObject.put("companyId", dailyViewReport.getCompanyId());
        	// The three user blocks map sentBackBy to "senderInfo", verifiedBy to "viewerInfo" and
        	// reviewedBy to "receiverInfo". Each must be non-null because getDVRUserInfoObject
        	// reads its fields directly.
        	jsonObject.put("senderInfo", getDVRUserInfoObject(dailyViewReport.getSentBackBy()));
        	jsonObject.put("viewerInfo", getDVRUserInfoObject(dailyViewReport.getVerifiedBy()));
        	jsonObject.put("receiverInfo", getDVRUserInfoObject(dailyViewReport.getReviewedBy()));
        	
        }

        return jsonObject;
	}
	
	/**
	 * Builds the nested user object for the report branch with user name, event date, and company
	 * color and name. It is public, so it can also be called on its own, and it needs a non-null
	 * argument.
	 */
	public JSONObject getDVRUserInfoObject(DailyViewReport.DVRUserInfo dvrUserInfo) throws Exception
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("userName", dvrUserInfo.getUserName());
		jsonObject.put("eventDate", dvrUserInfo.getEventDate());
		jsonObject.put("companyColor", dvrUserInfo.getCompanyColor());
		jsonObject.put("companyName", dvrUserInfo.getCompanyName());
		return jsonObject;
	}
}
