/*
 * Queues a markup, link or saved-timeline change for a waypoint item as a 3D viewer operation.
 * executeCommand maps the api name of the first request entry to an operation id, then maps that
 * id to an event type. It hands the item id, event type and the whole eventData to
 * BuildAndSave3DViewerData.addOperation. The result turns SUCCESS once addOperation returns; an
 * unknown api returns FAIL with the message not valid input.
 */
package com.weltavia.iq3dviewer.iq360.service.tasks;

import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iq3dviewer.BuildAndSave3DViewerData;
import com.weltavia.iq3dviewer.IQ3DViewerExecutionResult;
import com.weltavia.iq3dviewer.IQ3dViewerBaseTask;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.service.tasks.TaskParam;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveIQ360Data extends IQ3dViewerBaseTask{

    @Override
    protected IQ3DViewerExecutionResult executeCommand(TaskParam commandParam) throws Exception {

        JSONArray data = commandParam.getData();

        IQ3DViewerExecutionResult result = new IQ3DViewerExecutionResult();

        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if(data != null) {

            JSONObject param = data.getJSONObject(0);
            if (param != null) {

                JSONObject eventData = param.getJSONObject("eventData");

                result.api = param.getString("api");

                if (eventData == null && result.api == null) {
                    result.setMessage("not valid input");
                    return result;
                }

                // id is read for every api before the switch, so it must be present even for
                // timeline operations, whose item id is replaced below; a missing id throws.
                String itemId = eventData.getString("id");

                // operation ids: 0 update markup, 1 delete markup, 2 update link,
                // 3 delete link, 4 save timeline, 5 delete timeline
                int operationId = 0;
                // Matching is exact and case-sensitive: the timeline apis are upper case and the
                // others mixed case, so for example SaveWaypointTimeline falls to -1.
                switch (result.api) {
                    case "UpdateWaypointMarkup":
                        operationId = 0;
                        break;
                    case "DeleteWaypointMarkup":
                        operationId = 1;
                        break;
                    case "UpdateWaypointLink": operationId = 2; break;
                    case "DeleteWaypointLink": operationId = 3; break;
                    case "SAVEWAYPOINTTIMELINE": operationId = 4; break;
                    case "DELETEWAYPOINTTIMELINE": operationId = 5; break;
                    default: operationId = -1; break;

                }

                String eventType = null;
                // With -1, the request is rejected before any operation is added.
                if(operationId < 0){
                    result.setMessage("not valid input");
                    return result;
                }
                if(operationId >= 0){
                    switch (operationId){

                        case 1: eventType = "GeometricMarkup_Deleted"; break;
                        case 0: eventType = "GeometricMarkup_Updated"; break;
                        case 2: eventType = "GeometricLink_Updated"; break;
                        case 3: eventType = "GeometricLink_Deleted"; break;
                        // Timeline operations target the smart item, so itemId becomes
                        // eventData.smartItemId, which must be present or getString throws.
                        case 4: eventType = "WaypointSavedTimeline_Create";itemId =eventData.getString("smartItemId"); break;
                        case 5: eventType = "WaypointSavedTimeline_Delete";itemId =eventData.getString("smartItemId"); break;
                        default: eventType = null; break;
                    }
                }

                BuildAndSave3DViewerData operation = new BuildAndSave3DViewerData();

                // addOperation is called statically, with eventData as the payload and null as the
                // fourth argument; an exception from it propagates out of executeCommand before
                // SUCCESS is set.
                BuildAndSave3DViewerData.addOperation(itemId, eventType, eventData, null, IQMobile.appMobile);

                // The message stays Unknown even on success.
                result.setStatus(ExecutionStatus.SUCCESS);
            }
        }

        return result;
    }
}
