package com.weltavia.iqmobile;

import org.json.JSONObject;

/**
 * Callers such as RefreshZoneDataBase leave onItemSynced empty and act on onCompleted or onFailed.
 */
public abstract class SyncQueueExecutionCallback {
    /**
     * called when a specific item is synced successfully
     *
     * @param syncItem synced item
     */
    public abstract void onItemSynced(JSONObject syncItem);

    /**
     * called when all the item have been processed
     */

    public abstract void onCompleted();

    /**
     * called when completed with failures
     */
    public abstract void onFailed(Throwable t);

}
