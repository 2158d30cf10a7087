/*
 * Returns contacts either matched by barcode or as a filtered, paged list with a total count,
 * based on the first element of the task's JSON array.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ClientContactsDetails;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ContactsRepo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * a task to return the contacts list
 *
 */
public class GetContactsList extends BaseTask {	

	@Override
	protected ExecutionResult<Iterable<ClientContactsDetails>> executeCommand(TaskParam objTaskParam) throws Exception {
		JSONArray params = objTaskParam.getData();
		ExecutionResult<Iterable<ClientContactsDetails>> objResult = new ExecutionResult<Iterable<ClientContactsDetails>>();
		objResult.setStatus(ExecutionStatus.FAIL);
		objResult.setMessage("Unknown");
		
		if(params !=null ) {
			JSONObject jsonObject = params.getJSONObject(0);
			if(jsonObject != null) {		
				// Most keys are optional with defaults: missing userConfig, contactId and zoneID
				// become null, SearchText and barcode default to the empty string, contactType
				// defaults to false, and start and limit default to 0.
				String userName = (jsonObject.has("userConfig"))?jsonObject.getString("userConfig"):null;
				String contactId = (jsonObject.has("contactId"))?jsonObject.getString("contactId"):null;
				boolean contactType = (jsonObject.has("contactType"))?jsonObject.getBoolean("contactType"):false;
				String strZoneId = (jsonObject.has("zoneID"))?jsonObject.getString("zoneID"):null;
				String searchtext = (jsonObject.has("SearchText"))?jsonObject.getString("SearchText"):"";
				// smartItemId and isMetaData have no default, so a request without either one
				// throws JSONException.
				String smartItemId = jsonObject.getString("smartItemId");
				boolean isFetchFromMerged = jsonObject.getBoolean("isMetaData");
				String barCode = (jsonObject.has("barcode"))?jsonObject.getString("barcode"):"";
				
				// optLong returns 0 for a missing organizationId, and optJSONArray returns null
				// for missing groupIds.
				long nOrgId = jsonObject.optLong("organizationId");
				JSONArray groupIdFilters = jsonObject.optJSONArray("groupIds");
				
				int nLimit = (jsonObject.has("limit"))?jsonObject.getInt("limit"):0;
				int nStart = (jsonObject.has("start"))?jsonObject.getInt("start"):0;
				ContactsRepo repo = new ContactsRepo();
				// A non-empty barcode takes precedence over every list filter and leaves the total
				// unset.
				if(barCode.length() >0){
					objResult.setData(repo.getContactInfoForBarCode(userName, barCode, smartItemId));
				}
				else{
					objResult.setData(repo.getContactsList(userName,contactId, contactType, strZoneId, smartItemId, isFetchFromMerged, nOrgId, groupIdFilters, searchtext, nStart,nLimit));
					// The count query receives only the userConfig value and smartItemId, not the
					// zone, group, search or paging inputs.
					objResult.setTotal(repo.getTotalContactsListCount(userName, smartItemId));
				}
				objResult.setStatus(ExecutionStatus.SUCCESS);
			}
		}
		
		return objResult;
	}
}
