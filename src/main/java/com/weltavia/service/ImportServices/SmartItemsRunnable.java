/*
 * Imports smart items, as main items, sub-items or attachments, from a JSON array into
 * SmartItemRepo, and records md5 hash entries for them in MdHashRepo. run logs any exception from
 * importItemsFromJson. That method skips elements whose uniqueId is in the repo's dirty list and
 * passes the rest to updateSmartItems; both repos are flushed and closed in its finally block.
 * updateSmartItems reads systemData and flattens old-format metadata through
 * convertItemMetaDataFormatToDictionary. It then uses checkForFileMdStream and
 * getChecklistStreamIds to add hash entries for file metadata thumbnails and checklist uploads.
 * The conversion runs before checkForFileMdStream, which looks up field ids as top-level keys of
 * metaData.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.MdHashRepo;
import com.weltavia.dal.SmartAppRepo;
import com.weltavia.dal.SmartItemRepo;
import com.weltavia.servermodel.Md5HashItem;
import com.weltavia.servermodel.SmartItem;
import com.weltavia.service.Configuration;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartItemsRunnable extends BaseRunnable {

    public static final String TAG = "SmartItemsRunnable";

    JSONArray itemsNode = null;
    /**
     * Chooses the starting item type (ATTACHMENT or MAINITEM) and the hash type (ATTACHMENT or
     * SMARTITEM) used for an item's md5Hash.
     */
    boolean isAttachment = false;
    public SmartItemsRunnable(JSONArray items,boolean isAttachment){
        this.itemsNode = items;
        this.isAttachment = isAttachment;
    }

    @Override
    public void run() {
        try {
            importItemsFromJson();
        }catch(Exception ex){
            Log.e(TAG,"Exception",ex);
        }
    }

    private void importItemsFromJson() throws JSONException, IOException {

        SmartItemRepo smartItemRepo = new SmartItemRepo();
        // The dirty list is fetched only when Configuration.IsDatabaseEmpty is false. When it is
        // true, rows stays null and every element is imported.
        List<String> rows = !Configuration.IsDatabaseEmpty ? smartItemRepo.getDirtyItems() : null;
        MdHashRepo mdHashRepo = new MdHashRepo();
        try{
            com.weltavia.InquestLogcatHandler.Log.d("smartitem updateNode","length : "+itemsNode.length());
            for (int i = 0; i< itemsNode.length(); i++){
                JSONObject obj = itemsNode.getJSONObject(i);
                Long id = obj.getLong("id");
                // optString returns an empty string for a missing uniqueId, so such an element is
                // skipped only if the dirty list contains an empty string.
                if (rows == null || !rows.contains(obj.optString("uniqueId"))) {
                    updateSmartItems(smartItemRepo,mdHashRepo,obj);
                }
            }
            new SmartItemRepo();
        }finally{
            smartItemRepo.flushRows();
            smartItemRepo.close();
            mdHashRepo.flushRows();
            mdHashRepo.close();
        }
    }

    private void updateSmartItems(SmartItemRepo smartItemRepo,MdHashRepo mdHashRepo, JSONObject obj) throws JSONException {

        // The type starts as ATTACHMENT or MAINITEM and becomes ATTACHMENT when
        // systemData.itemType parses to 1. It becomes SUBITEM when this is not an attachment
        // import and isSubItem is 1, overriding the itemType result. For example, itemType "1"
        // with isSubItem 1 in a main-item import ends as SUBITEM.
        Constants.ItemType type = isAttachment ? Constants.ItemType.ATTACHMENT : Constants.ItemType.MAINITEM;

        double latitude = 0.0;
        double longitude = 0.0;

        long id = obj.getLong("id");
        String modifiedBy = null;
        String createdBy = null;
        String uniqueId = obj.has("uniqueId") ? obj.getString("uniqueId") : null;
        // Starts from parentUniqueId and is replaced by systemData.mainItemId only for sub-items.
        // If it is still null at setMainitemid, uniqueId is used instead.
        String mainitemid = obj.has("parentUniqueId") && !obj.isNull("parentUniqueId") ? obj.getString("parentUniqueId") : null;

        int version = 1;
        long createdDate = 0;
        long modifiedDate = 0;
        String smartAppInstanceId = null;
        String fileType = null;
        latitude = obj.has("latitude") && !obj.isNull("latitude") ? obj.getDouble("latitude") : latitude;
        longitude = obj.has("longitude") && !obj.isNull("longitude") ? obj.getDouble("longitude") : longitude;

        JSONObject jData = obj.has("data") && !obj.isNull("data") ? obj.getJSONObject("data") : null;
        // With no data object only an empty skeleton is built and the else branch is skipped, so
        // no SmartItem and no hash entries are written for this element.
        if(jData == null){
            jData = new JSONObject();
            jData.put("systemData",new JSONObject());
            jData.put("metaData",new JSONObject());
        }
        else {
            // systemData is required once data exists. getJSONObject throws when it is missing,
            // which ends the whole import.
            JSONObject systemData = jData.getJSONObject("systemData");

            String name = systemData.has("name") ? systemData.getString("name") : "";
            String stage = systemData.has("stage") ? systemData.getString("stage") : null;
            String description = systemData.has("description") && !systemData.isNull("description") ? systemData.getString("description") : "";
            createdDate = systemData.has("createdDate") && !systemData.isNull("createdDate") ? systemData.getLong("createdDate") : createdDate;
            modifiedDate = systemData.has("modifiedDate") && !systemData.isNull("modifiedDate") ? systemData.getLong("modifiedDate") : modifiedDate;
            version = systemData.has("version") &&!systemData.isNull("version") ? systemData.getInt("version") : version;
            long smartApp = systemData.has("smartAppId") && !systemData.isNull("smartAppId") ? systemData.getLong("smartAppId") : 0;
            String path = systemData.has("path") ? systemData.getString("path"):"";
            // isNull is also true for an absent key, so a missing fileType gives null without a
            // has check.
            fileType = !systemData.isNull("fileType") ? systemData.getString("fileType") :null;

            // A top-level isSubItem takes precedence over systemData.isSubItem. If neither is
            // present, the value is 0.
            int isSubItem = obj.has("isSubItem") ? obj.getInt("isSubItem") : (systemData.has("isSubItem") ? systemData.getInt("isSubItem") : 0);

            if (systemData.has("itemType")) {
                int iType = -1;
                try {
                    // A non-numeric itemType is logged and leaves iType at -1, so the type stays
                    // unchanged.
                    iType = Integer.parseInt(systemData.getString("itemType"));
                } catch (NumberFormatException e) {
                    Log.e("IQM-PER", e.getMessage());
                }
                if (iType == 1)
                    type = Constants.ItemType.ATTACHMENT;
            }
            if(!isAttachment && isSubItem == 1){
                type = Constants.ItemType.SUBITEM;
            }

            long size = systemData.has("size") && !systemData.isNull("size") ? systemData.getLong("size") : 0;
            String stamp = systemData.has("stamp") ? systemData.getString("stamp") : null;
            String md5Hash = systemData.has("md5Hash") && !systemData.isNull("md5Hash") ? systemData.getString("md5Hash") : null;
            smartAppInstanceId = systemData.has("smartAppInstanceId") ? systemData.getString("smartAppInstanceId") : null;
            JSONObject jCreatedBy;
            // createdBy is taken only when the createdBy object carries a value field; otherwise
            // it stays null.
            if(systemData.has("createdBy") && !systemData.isNull("createdBy") && (jCreatedBy = systemData.getJSONObject("createdBy")).has("value")){
                createdBy = jCreatedBy.getString("value");
            }
            if (systemData.has("mainItemId") && !systemData.isNull("mainItemId") && type == Constants.ItemType.SUBITEM){
                mainitemid = systemData.getString("mainItemId");
            }
            JSONObject jModifiedBy;
            if(systemData.has("modifiedBy") && !systemData.isNull("modifiedBy") && (jModifiedBy = systemData.getJSONObject("modifiedBy")).has("value")){
                modifiedBy = jModifiedBy.getString("value");
            }


            String templateName = null;
            // templateName stays null without a checklist template. A template without a name
            // gives an empty string.
            if(jData.has("checklistData")) {
                JSONObject checkList = jData.optJSONObject("checklistData");
                if(null != checkList) {
                    JSONObject template = checkList.optJSONObject("template");
                    if(null != template)
                        templateName = template.optString("name");
                }
            }

            // On a null result the metaData is kept as received and only logged. Otherwise the
            // flattened object replaces it before data is serialized.
            JSONObject jitemMetaData = convertItemMetaDataFormatToDictionary(jData);
            if(jitemMetaData != null) {
            	jData.put("metaData",jitemMetaData);
            } else {
            	Log.d("IQM-PER", "new metaData format ! id="+id);
            }
            
            // smartApp is 0 when systemData lacks smartAppId, which skips the file metadata
            // lookup.
            if(smartApp > 0) {
            	checkForFileMdStream(smartApp, jData, mdHashRepo);
            }


            SmartItem smartItem = new SmartItem();
            smartItem.setId(uniqueId);
            smartItem.setCreatedDate(createdDate);
            smartItem.setModifiedDate(modifiedDate);
            smartItem.setName(name);
            smartItem.setParent(smartAppInstanceId);
            smartItem.setDescription(description);
            smartItem.setModifiedBy(modifiedBy);
            smartItem.setCreatedBy(createdBy);
            smartItem.setStage(stage);
            smartItem.setData(jData.toString());
            smartItem.setPath(path);
            smartItem.setIsSubitem(isSubItem);
            smartItem.setObjectId(id);
            smartItem.setFileType(fileType);
            smartItem.setItemType(type);
            smartItem.setStamp(stamp != null ? stamp.toLowerCase() : null);
            smartItem.setSize(size);
            smartItem.setSmartAppId(smartApp);
            // Items without a parent point to themselves: with no parentUniqueId and uniqueId u1,
            // mainitemid is u1.
            smartItem.setMainitemid(mainitemid != null ? mainitemid : uniqueId);
            smartItem.setMd5Hash(md5Hash);
            smartItem.setVersion(version);
            smartItem.setTemplateName(templateName);
            smartItem.setLatitude(latitude);
            smartItem.setLongitude(longitude);
            smartItemRepo.addSmartItem(smartItem);
            if(jData.has("checklistData") && !jData.isNull("checklistData")){
                JSONArray jStreamIds = getChecklistStreamIds(jData.getJSONObject("checklistData"));
                if (jStreamIds.length() > 0){
                    for (int j = 0; j< jStreamIds.length(); j++){
                        // Each checklist upload id is stored as both key and hash value under
                        // CHECKLISTIMAGES.
                        mdHashRepo.insertOrUpdateMdhash(jStreamIds.getString(j), jStreamIds.getString(j), Md5HashItem.HashType.CHECKLISTIMAGES);
                    }

                }
            }

            if(md5Hash != null && !md5Hash.isEmpty()) {
                // Keyed by the numeric object id rather than uniqueId. An empty or absent md5Hash
                // writes no entry.
                mdHashRepo.insertOrUpdateMdhash(String.valueOf(id), md5Hash, isAttachment ? Md5HashItem.HashType.ATTACHMENT : Md5HashItem.HashType.SMARTITEM);
            }
        }


    }

    /**
     * Flattens old-format metadata, where each top-level key starts with mdc and holds a fields
     * object, into one object mapping field ids to values. For example, {mdc1:{fields:{f1:"a"}},
     * mdc2:{fields:{f2:3}}} becomes {f1:"a", f2:3}. It returns null as soon as it meets a key
     * without the mdc prefix, and an empty object when metaData is absent or null. An exception
     * inside the loop is logged and the fields collected so far are returned.
     */
    private JSONObject convertItemMetaDataFormatToDictionary(JSONObject jData) throws JSONException{
    		JSONObject metaData = new JSONObject();
	        if(!jData.isNull("metaData")) {
	        	JSONObject metaDataCollection = jData.getJSONObject("metaData");
	        	if(null != metaDataCollection) {
	        		try {
		        		Iterator<String> mdcIdKeys = metaDataCollection.keys();
		        		while(mdcIdKeys.hasNext()) {
		        			String mdcIdKey = mdcIdKeys.next();

		        			if(!mdcIdKey.startsWith("mdc")) {
		        				//it's the new format
		        				return null;
		        			}

		        			if(mdcIdKey != null) {
			        			JSONObject metaDataItem = metaDataCollection.getJSONObject(mdcIdKey);
			        			if(!metaDataItem.isNull("fields")) {
			        				JSONObject metaDataFields = metaDataItem.getJSONObject("fields");
			        				Iterator<String> fieldKeys = metaDataFields.keys();
			        				while(fieldKeys.hasNext()) {
			        					String fieldKey = fieldKeys.next();
			        					if(fieldKey != null) {
			        						// A field id repeated in two collections keeps the
			        						// value from whichever collection the iterator visits
			        						// last.
			        						metaData.put(fieldKey, metaDataFields.get(fieldKey));
			        					}
			        				}
			        			}
		        			}
		        		}
	        		} catch (Exception ex) {
		                Log.e(TAG, "Exception", ex);
		            }
	        	}
	        }
	        return metaData;
    }
    
    /**
     * Gets the app's file metadata ids from SmartAppRepo and looks up each trimmed id as a key of
     * the item's metaData. When that field holds both a non-null id and a non-null md5Hash, it
     * records them as a FILEMDTHUMBNAIL hash entry. A JSONException inside the loop is logged and
     * skips the remaining ids.
     */
    private void checkForFileMdStream(long smartappId, JSONObject itemData, MdHashRepo mdHashRepo) throws JSONException {

    	String[] fileMdIds = (new SmartAppRepo()).getFileMdIds(smartappId);

    	if(null != fileMdIds && fileMdIds.length > 0) {
    		if(itemData.has("metaData") || !itemData.isNull("metaData")) {
    			JSONObject metaData = itemData.getJSONObject("metaData");
    			try {
    				for(String mdId : fileMdIds) {
    					if(metaData != null && metaData.has(mdId.trim())) {
    						JSONObject metaDataField = metaData.getJSONObject(mdId.trim());
    						if(null != metaDataField) {
    							if(metaDataField.has("id")) {
    								String id = null;
    								String md5hash = null;

    								if(!metaDataField.isNull("id"))
    									id = metaDataField.getString("id");
    								if(!metaDataField.isNull("md5Hash"))
    									md5hash = metaDataField.getString("md5Hash");
    								if(null != id && null != md5hash) {
    									mdHashRepo.insertOrUpdateMdhash(id,md5hash, Md5HashItem.HashType.FILEMDTHUMBNAIL);
    								}
    							}
    						}
    					}
    				}
    			} catch (JSONException ex) {
    				Log.e(TAG,"JSONException",ex);
    			}
    		}
    	}

    }

    /**
     * Collects the ID of every uploaded file under answers[].value.uploadedFiles, skipping answers
     * whose value is not an object. For example, [{value:{uploadedFiles:[{ID:"a"},{ID:"b"}]}},
     * {value:"yes"}] gives ["a","b"], and missing or null answers give an empty array. A file
     * without an ID makes getString throw, which ends the import.
     */
    private JSONArray getChecklistStreamIds(JSONObject checkListData) throws JSONException{

        JSONArray streamIds = new JSONArray();
        if(!checkListData.has("answers") || checkListData.isNull("answers")){
            return streamIds;
        }
        JSONArray jAnswers = checkListData.getJSONArray("answers");
        for (int i = 0; i< jAnswers.length(); i++){
            JSONObject jAnswer = jAnswers.getJSONObject(i);
            if(jAnswer.optJSONObject("value") != null && jAnswer.getJSONObject("value").has("uploadedFiles") && !jAnswer.getJSONObject("value").isNull("uploadedFiles")){
                JSONArray uploadedFiles = jAnswer.getJSONObject("value").getJSONArray("uploadedFiles");
                for (int j = 0; j< uploadedFiles.length(); j++){
                    JSONObject file = uploadedFiles.getJSONObject(j);
                    if(file != null){
                        streamIds.put(file.getString("ID"));
                    }
                }
            }
        }
        return streamIds;
    }
}
