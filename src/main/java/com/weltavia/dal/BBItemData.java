/*
 * Holds an item id and its stored data string, both set only in the constructor and read back
 * through getters.
 */
package com.weltavia.dal;

public class BBItemData {
    private String _id;
    private String _data;

    public BBItemData(String id, String data) {
        this._id = id;
        this._data = data;
    }

    public String getId() {
        return _id;
    }

    public String getData() {
        return _data;
    }
}
