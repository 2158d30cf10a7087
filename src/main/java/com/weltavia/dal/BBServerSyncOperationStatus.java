package com.weltavia.dal;

/**
 * BBServerSyncOperationStatus defines the status of operations that need to be coordinated back with the server for
 * syncing.
 */
public enum BBServerSyncOperationStatus {

    NewSyncing(-2),

    NewPending(-1),

    Pending(1),

    Syncing(2),

    NoLongerValid(3),

    RequiresResolution(4),

    PendingResolution(5),

    SyncCompleted(6),

    SyncIncomplete(7);

    private int value;

    BBServerSyncOperationStatus(int value) {
        this.value = value;
    }

    public int getValue() { return value; }
}
