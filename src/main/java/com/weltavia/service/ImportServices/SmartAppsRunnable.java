/*
 * Imports smart app definitions from a JSON array and records one SMARTAPP hash entry per stored
 * app, using the app id as both key and hash value. Unlike the sibling importers it has no run
 * method. Callers invoke importItemsFromJson directly and receive its exceptions, after the
 * finally block has flushed and closed both repos.
 */
package com.weltavia.service.ImportServices;

import android.content.ContentValues;

import com.weltavia.dal.MdHashRepo;
import com.weltavia.dal.SmartAppRepo;
import com.weltavia.servermodel.Md5HashItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartAppsRunnable{

    JSONArray smartAppsNode = null;

    public SmartAppsRunnable(JSONArray smartApps){
        this.smartAppsNode = smartApps;
    }

    public void importItemsFromJson() throws Exception {

        SmartAppRepo smartAppRepo = new SmartAppRepo();
        MdHashRepo mdHashRepo = new MdHashRepo();
        try{
            for (int i = 0; i< smartAppsNode.length(); i++){
                JSONObject obj = smartAppsNode.getJSONObject(i);
                ContentValues smartCV = smartAppRepo.buildContentValues(obj);
                // A null from buildContentValues skips the element, so neither the app nor its
                // hash entry is written.
                if(smartCV != null) {
                    smartAppRepo.addSmartApp(smartCV);
                    Long smartAppId = obj.getLong("id");
                    mdHashRepo.insertOrUpdateMdhash(String.valueOf(smartAppId), String.valueOf(smartAppId), Md5HashItem.HashType.SMARTAPP);
                }
            }
        } finally{
            smartAppRepo.flushRows();
            smartAppRepo.close();
            mdHashRepo.flushRows();
            mdHashRepo.close();
        }
    }

}
