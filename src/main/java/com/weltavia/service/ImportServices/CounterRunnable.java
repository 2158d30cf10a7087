/*
 * Replaces the stored counters with those in one JSON object: every existing record is deleted,
 * then each key with a non-null value is added as a counter named by that key.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.CounterRepo;
import com.weltavia.servermodel.Counter;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CounterRunnable extends  BaseRunnable {

    public static final String TAG = "CounterRunnable";
    JSONObject counterObj = null;

    public CounterRunnable(JSONObject counterObj) {
        this.counterObj = counterObj;
    }

    @Override
    public void run() {
        try {
            if(counterObj != null) {
                importUpdatedCounter();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

    public void importUpdatedCounter() throws JSONException,IOException{
        CounterRepo counterRepo = new CounterRepo();

        if(counterObj != null){
            // Deletion happens before any insert, so an empty object leaves no counters stored.
            counterRepo.deleteAllCounterRecords();
            Iterator iter = counterObj.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                if(!counterObj.isNull(key)) {

                    // optInt returns 0 for a value it cannot read as a number; for example,
                    // {"a":"x"} stores counter a with value 0.
                    int lastCount = counterObj.optInt(key);
                    Counter counter = new Counter();
                    counter.setName(key);
                    counter.setValue(lastCount);
                    counterRepo.addCounter(counter);
                }
            }
        }


    }
}
