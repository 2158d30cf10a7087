/*
 * Mutable holder for one sync-queue entry: string ids for the operation, object and transaction, a
 * name and an operation text, an int status and two long times. Each field is set directly by its
 * setter, with no validation and nothing derived from another field.
 */
package com.weltavia.servermodel;

/**
 * A server sync-queue entry. The misspelt opeartionId accessors are the names the callers use.
 */
public class SyncQueueDetails {
    private String opeartionId;
    private String name;
    private String objectId;
    private String operation;
    private String transactionId;
    /**
     * Primitive fields start at 0 until their setter runs, so status, updatedOn and receivedOn
     * read 0 on a fresh object, while the String fields start as null.
     */
    private int status;
    private long updatedOn;
    private long receivedOn;

    public String getOpeartionId() {
        return opeartionId;
    }

    public void setOpeartionId(String opeartionId) {
        this.opeartionId = opeartionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }

    public void setReceivedOn(long receivedOn) {
        this.receivedOn = receivedOn;
    }
}
