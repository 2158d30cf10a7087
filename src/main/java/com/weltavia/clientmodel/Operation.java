/*
 * Is a plain mutable record of one queued operation, with a getter and a setter for most fields
 * and no JSON output of its own, unlike the IResult models beside it. Besides the raw operation
 * JSON, it carries item, app, instance, mode and location values held apart from that JSON. The
 * caller sets each of these separately; nothing here derives one field from another or keeps them
 * consistent with json.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * An operation queued for the server: its ids, the operation name, the server status code and the
 * operation JSON, plus what OperationsRepo needs to apply it to the local tables (item, app,
 * instance, main item and device mode, location).
 */
public class Operation {
    private String id;
    private String itemId;
    private String transactionId;
    private String operation;
    /**
     * A raw int that stays 0 until setServerStatus is called, so a status of 0 cannot be told
     * apart from one that was never set.
     */
    private int serverStatus;
    /**
     * Holds the reference passed to setJson, and getJson returns that same object without copying
     * it. Changes made through either reference therefore show in this operation.
     */
    private JSONObject json;
    private String name;
    private Constants.ItemType itemType;
    /**
     * mode, itemMode and mainItemMode are three separate ints, each set independently; none is
     * computed from the others or from the operation JSON.
     */
    private int itemMode;
    private String smartApp;
    private String smartAppInstance;
    /**
     * mainItemId names a second item alongside itemId; the two ids are stored independently and
     * may be equal or differ.
     */
    private String mainItemId;
    private int mainItemMode;
    private int mode;
    /**
     * latitude and longitude default to 0.0 when unset. That is also a valid coordinate, so a
     * missing location reads as 0,0.
     */
    private double latitude;
    private double longitude;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public int getServerStatus() {
        return serverStatus;
    }

    public void setServerStatus(int serverStatus) {
        this.serverStatus = serverStatus;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Constants.ItemType getItemType() {
        return itemType;
    }

    public void setItemType(Constants.ItemType itemType) {
        this.itemType = itemType;
    }

    public void setItemMode(int itemMode) {
        this.itemMode = itemMode;
    }

    public String getSmartApp() {
        return smartApp;
    }

    public void setSmartApp(String smartApp) {
        this.smartApp = smartApp;
    }

    public String getSmartAppInstance() {
        return smartAppInstance;
    }

    public void setSmartAppInstance(String smartAppInstance) {
        this.smartAppInstance = smartAppInstance;
    }

    public String getMainItemId() {
        return mainItemId;
    }

    public void setMainItemId(String mainItemId) {
        this.mainItemId = mainItemId;
    }

    public int getMainItemMode() {
        return mainItemMode;
    }

    public void setMainItemMode(int mainItemMode) {
        this.mainItemMode = mainItemMode;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
