/*
 * Records a change to a model markup or link by passing it to
 * BuildAndSave3DViewerData.addOperation. executeCommand parses eventData from its string form and
 * maps the api name to a number from 0 to 3. It then maps that number to an operation name and
 * hands id, the operation and the parsed payload to the builder. The result turns SUCCESS only
 * when a non-empty id is present.
 */
package com.weltavia.iq3dviewer.iqbim.service.tasks;

import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iq3dviewer.BuildAndSave3DViewerData;
import com.weltavia.iq3dviewer.IQ3DViewerExecutionResult;
import com.weltavia.iq3dviewer.IQ3dViewerBaseTask;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.service.tasks.TaskParam;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveIQBIMData extends IQ3dViewerBaseTask {

    @Override
    protected IQ3DViewerExecutionResult executeCommand(TaskParam taskParam) throws Exception {
        JSONArray data=taskParam.getData();
        IQ3DViewerExecutionResult<Object> result = new IQ3DViewerExecutionResult<Object>();

        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (data != null) {
            JSONObject jobj = data.getJSONObject(0);
            if (jobj != null ) {
                // eventData is read as a string and parsed again, and the whole parsed object is
                // later handed to the builder as the payload.
                JSONObject jsonObject = new JSONObject( jobj.getString("eventData"));
                String api= jobj.getString("api");
                result.api=api;
                // optString returns "" when id is missing, so no operation is added and the result
                // stays FAIL.
                String id= jsonObject.optString("id");
                if(api==null) {
                    result.setMessage("not valid input");
                    return result;
                }

                int numericOperation=0;
                // Matching is case-sensitive, unlike DownloadIQBIMFile. For example,
                // "DeleteModelLink" maps to 3 and then to "GeometricLink_Deleted".
                switch (api)
                    {

                        case "UpdateModelMarkup":   numericOperation=0;
                            break;
                        case "DeleteModelMarkup":    numericOperation=1;
                            break;
                        case "UpdateModelLink":   numericOperation=2;
                            break;
                        case "DeleteModelLink":   numericOperation=3;
                            break;
                        default:
                            // -1 marks an unrecognised api name; no case in the second switch
                            // matches it, so operation stays null.
                            numericOperation=-1;
                            break;
                    }

                String operation=null;

                switch (numericOperation)
                {

                    case 0:   operation="GeometricMarkup_Updated";
                        break;
                    case 1:   operation="GeometricMarkup_Deleted";
                        break;
                    case 2:   operation="GeometricLink_Updated";
                        break;
                    case 3:   operation="GeometricLink_Deleted";
                        break;
                }


                // Only ids of at least one character reach the builder; this check alone decides
                // the SUCCESS status.
                if( id.length()>0) {
                        BuildAndSave3DViewerData builder = new BuildAndSave3DViewerData();
                        // The fourth argument is always null, and the last is the application
                        // object held in IQMobile.appMobile.
                        builder.addOperation(id, operation, jsonObject, null, IQMobile.appMobile);
                        result.setStatus(ExecutionStatus.SUCCESS);
                }
            }
        }
        return result;
    }
}
