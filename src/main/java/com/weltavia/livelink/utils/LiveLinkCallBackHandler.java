package com.weltavia.livelink.utils;

import org.json.JSONObject;

/**
 * This class is used to retrieve the data from server asynchronously
 */

public abstract class LiveLinkCallBackHandler {
     /**
      * Subclasses must implement both outcomes. Being a class, it takes up the implementer's
      * single superclass slot.
      */
     public abstract void onSuccess(JSONObject response);
     public abstract void onFailed(String errorMessage);
}
