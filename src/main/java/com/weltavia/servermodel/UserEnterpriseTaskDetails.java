package com.weltavia.servermodel;

import com.weltavia.clientmodel.IResult;

import org.json.JSONObject;

/**
 * Whether the zone supports an enterprise task the client asked about. A task the zone does not
 * know has taskid 0 and taskSupported false.
 */
public class UserEnterpriseTaskDetails implements IResult {
    private int taskid;
    private String task;
    private boolean taskSupported;

    public void setTaskid(int taskid) {
        this.taskid = taskid;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public void setTaskSupported(boolean taskSupported) {
        this.taskSupported = taskSupported;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("taskid", taskid);
        jsonObject.put("task", task);
        jsonObject.put("taskSupported", taskSupported);
        return jsonObject;
    }
}
