package com.weltavia.clientmodel;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Outcome of a task: its status, a message, the data and, for paged lists, the total count.
 * toJson gives the reply sent to JavaScript: {"status", "message", "data", "total"}. Data that is an
 * IResult goes out as its toJson; an Iterable goes out as an array, with IResult elements converted
 * and other elements as they are; anything else is put as it is.
 */
public class ExecutionResult<T> implements IResult {
    protected ExecutionStatus status;
    private String message;
    public T data;
    private int total;

    public ExecutionStatus getStatus() {
        return status;
    }

    public void setStatus(ExecutionStatus status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    /**
     * Takes any object: some tasks store data of another type than the one they declare (for
     * example a JSONObject in an ExecutionResult<Long>). The data is only serialized, so the
     * unchecked cast is never checked at run time.
     */
    @SuppressWarnings("unchecked")
    public void setData(Object data) {
        this.data = (T) data;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonResult = new JSONObject();
        jsonResult.put("status", status);
        jsonResult.put("message", message);
        if (data instanceof IResult) {
            jsonResult.put("data", ((IResult) data).toJson());
        } else if (data instanceof Iterable) {
            JSONArray array = new JSONArray();
            Iterator<?> iterator = ((Iterable<?>) data).iterator();
            while (iterator.hasNext()) {
                Object item = iterator.next();
                array.put(item instanceof IResult ? ((IResult) item).toJson() : item);
            }
            jsonResult.put("data", array);
        } else {
            jsonResult.put("data", data);
        }
        jsonResult.put("total", total);
        return jsonResult;
    }
}
