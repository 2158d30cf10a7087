/*
 * Looks up the property details of one entity in a model's properties and returns them directly,
 * without a callback. executeCommand reads id and entityId from the first data entry and opens a
 * PropertiesRepo for id. Whatever getPropertyDetails returns becomes the data, and the status
 * becomes SUCCESS.
 */
package com.weltavia.iq3dviewer.iqbim.service.tasks;

import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iq3dviewer.IQ3DViewerExecutionResult;
import com.weltavia.iq3dviewer.IQ3dViewerBaseTask;
import com.weltavia.iq3dviewer.iqbim.data.repo.PropertiesRepo;
import com.weltavia.service.tasks.TaskParam;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPropertiesByEntity extends IQ3dViewerBaseTask {
    private static final String TAG = GetPropertiesByEntity.class.getSimpleName();
    @Override
    protected IQ3DViewerExecutionResult<Object> executeCommand(TaskParam taskParam) throws Exception {
        JSONArray data=taskParam.getData();
        IQ3DViewerExecutionResult<Object> result = new IQ3DViewerExecutionResult<Object>();

        result.setStatus(ExecutionStatus.FAIL);
        // FAIL with "Unknown" is returned only when data or its first entry is null.
        result.setMessage("Unknown");
        if (data != null) {
            JSONObject jobj = data.getJSONObject(0);
            if (jobj != null ) {
                result.api=jobj.getString("api");
                JSONObject jsonObject = jobj.getJSONObject("eventData");
                String  id  = jsonObject.getString("id");
                String  entityId  = jsonObject.getString("entityId");
                PropertiesRepo propertiesRepo = new PropertiesRepo(id);
                // An exception from the repository leaves the method before the status changes;
                // otherwise SUCCESS is set whatever value came back.
                result.setData(propertiesRepo.getPropertyDetails(entityId));
                result.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return result;
    }
}
