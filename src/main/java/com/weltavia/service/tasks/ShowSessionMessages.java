/*
 * Asks the LiveLink instance to show the messages of an existing session described by the first
 * argument. The participants, sessionId, type and createdBy keys are all required. The call is
 * made only when the participant list is non-empty and IQMobile.livelinkInstance exists; otherwise
 * the result keeps FAIL with message Unknown. Group details, when present, come from the first
 * participant.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQLiveLinkMessageHandler;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.livelink.utils.LiveLinkCallBackHandler;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowSessionMessages extends BaseTask {

	@Override
	protected ExecutionResult executeCommand(final TaskParam param) throws Exception {
		JSONArray args = param.getData();
		// Declared final so the anonymous callback below can write status and data into it.
		final ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");

		if (args != null) {
			JSONObject jsonobj = args.getJSONObject(0);
			if (jsonobj != null) {
				JSONArray participants = jsonobj.getJSONArray("participants");
				final String sessionId = jsonobj.getString("sessionId");
				final int type = jsonobj.getInt("type");
				final String createdBy = jsonobj.getString("createdBy"); 

				if (participants != null && participants.length() > 0 && IQMobile.livelinkInstance != null) {
					// prepare group info json
					final JSONObject groupInfo = createGroupInfoObject(participants);

					final IQLiveLinkMessageHandler messageHandler = new IQLiveLinkMessageHandler();
					LiveLinkCallBackHandler callback = new LiveLinkCallBackHandler() {
						// onSuccess marks the result SUCCESS with data true and passes
						// LiveLinkSessionStarted to the message handler; onFailed sets FAIL with
						// data false and passes LiveLinkSessionTerminated.
						@Override
						public void onSuccess(JSONObject obj) {
							result.setData(true);
							result.setStatus(ExecutionStatus.SUCCESS);
							messageHandler.handleAction("LiveLinkSessionStarted",null);
						}

						@Override
						public void onFailed(String error) {
							result.setData(false);
							result.setStatus(ExecutionStatus.FAIL);
							messageHandler.handleAction("LiveLinkSessionTerminated",null);
						}
					};
					// existing sessions are shown with foreground set to false
					IQMobile.livelinkInstance.showSessionMessages( sessionId, createdBy, participants, groupInfo, Configuration.getCurrentZoneUrl(), type, false);
				}
			}
		}
		return result;
	}

	/**
	 * Returns null when the first participant has no groupId or a null one. Otherwise groupName
	 * and groupCreatedBy are also required, and getString throws if either is missing.
	 */
	private JSONObject createGroupInfoObject(JSONArray participants) throws JSONException {
		JSONObject groupInfo = null;
		JSONObject jsonhash = participants.getJSONObject(0);
		if (jsonhash.has("groupId") && !jsonhash.isNull("groupId")) {
			groupInfo = new JSONObject();
			groupInfo.put("groupId", jsonhash.getString("groupId"));
			groupInfo.put("groupName", jsonhash.getString("groupName"));
			groupInfo.put("groupCreatedBy", jsonhash.getString("groupCreatedBy"));
		}
		return groupInfo;
	}
}
