/*
 * Callback contract that delivers either the current location as JSON or an error message.
 */
package com.weltavia.IQLocationManger;

import org.json.JSONObject;

public interface LocationReaderCallBack {

     void onSuccess(final JSONObject currentLocation);
     void onFailure(final String error);


}
