/*
 * Fetches one contact's details by contact id, email address or both, read from the first element
 * of the task's JSON array.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ClientContactsDetails;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ContactsRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetContactDetails extends BaseTask {	

	@Override
	protected ExecutionResult<ClientContactsDetails> executeCommand(TaskParam objTaskParam) throws Exception {
		JSONArray params = objTaskParam.getData();
		ExecutionResult<ClientContactsDetails> objResult = new ExecutionResult<ClientContactsDetails>();
		objResult.setStatus(ExecutionStatus.FAIL);
		objResult.setMessage("Unknown");
		
		// A null array leaves the result at FAIL with "Unknown".
		if(params !=null ) {
			JSONObject jsonObject = params.getJSONObject(0);
			if(jsonObject != null) {	
				// Each key is optional and an absent one is passed as null, so the repository
				// receives whichever identifiers were supplied.
				String emailId = (jsonObject.has("emailId"))?jsonObject.getString("emailId"):null;
				String contactId = (jsonObject.has("contactId"))?jsonObject.getString("contactId"):null;
				ContactsRepo repo = new ContactsRepo();
				objResult.setData(repo.getContactDetails(contactId,emailId));
				// The total is fixed at 1, whatever the repository returns.
				objResult.setTotal(1);
				objResult.setStatus(ExecutionStatus.SUCCESS);
			}
		}
		
		return objResult;
	}

}
