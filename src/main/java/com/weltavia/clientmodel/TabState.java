package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * State of one tab of an item page: its row count and whether it shows and allows edit, add and
 * delete.
 */
public class TabState implements IResult {
    private int rows;
    private boolean show;
    private boolean edit;
    private boolean add;
    private boolean delete;

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("rows", rows);
        jsonObject.put("show", show);
        jsonObject.put("edit", edit);
        jsonObject.put("add", add);
        jsonObject.put("delete", delete);
        return jsonObject;
    }
}
