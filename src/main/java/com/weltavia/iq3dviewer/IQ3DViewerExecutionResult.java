/*
 * Serializes a task result for the viewer bridge. The top level holds status and a Success flag. A
 * nested object holds api, the fixed event "apiresponse" and the data converted according to its
 * type, and that nested object is stored as a JSON string rather than as an object.
 */
package com.weltavia.iq3dviewer;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.IResult;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class IQ3DViewerExecutionResult<T> extends ExecutionResult<T> {
    public String api;
    public String event;

    @Override
    public JSONObject toJson() throws Exception
    {
        JSONObject jsonResult = new JSONObject();
        jsonResult.put("status", status);
        jsonResult.put("Success", this.status == ExecutionStatus.SUCCESS);
        JSONObject data = new JSONObject();
        data.put("api", api);
        data.put("event", "apiresponse");
        // Checks run in this order: IResult, then JSONObject, then Iterable, then any other value
        // put as is.
        if (this.data instanceof IResult) {
            data.put("data", ((IResult) this.data).toJson());
        } else if (this.data instanceof JSONObject) {
            data.put("data", this.data);
        } else if (this.data instanceof Iterable) {
            JSONArray array = new JSONArray();
            Iterator iterator = ((Iterable) this.data).iterator();
            while (iterator != null && iterator.hasNext()) {
                Object d = iterator.next();
                // Within an iterable, IResult elements are converted and all other elements are
                // added unchanged.
                if (d instanceof IResult) {
                    array.put(((IResult) d).toJson());
                } else {
                    array.put(d);
                }
            }
            data.put("data", array);
        } else {
            data.put("data", this.data);
        }
        // Because data is a string, a receiver has to parse the outer JSON and then parse this
        // field again.
        jsonResult.put("data", data.toString());
        return jsonResult;
    }

}
