package com.weltavia.livelink.data;

import org.json.JSONObject;

/**
 * interface to override the method toJson() to convert the model class data to JSONObject
 */
public interface IResultJSON {

     /**
      * Builds the JSON form of the model. Any failure is thrown to the caller.
      */
     JSONObject toJson() throws Exception ;
}
