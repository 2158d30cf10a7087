/*
 * Records deleted checklist templates, each as a template id paired with its smart app instance
 * id, and removes such records. Inserts replace on conflict. Removal either takes a JSON array of
 * objects with a "templateId" key, processed in one transaction, or a single id with a database
 * supplied by the caller.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.servermodel.CheckListTemplate;

import org.json.JSONArray;
import org.json.JSONException;

public class DeletedChecklistTemplateRepo extends SyncBaseRepo {

    private static final String TABLE_NAME = "deletedchecklisttemplates";
    // Table columns
    private static final String KEY_TEMPLATEID = "templateid";
    private static final String KEY_SMARTAPPINSTANCEID = "smartappinstanceid";

    public void addDeletedChecklistTemplate(CheckListTemplate deletedChecklistTemplate) {
        ContentValues deletedChecklistTemplateValues = new ContentValues();
        // Both ids are stored as Long values. Inserting a template whose key already exists
        // replaces the earlier row.
        deletedChecklistTemplateValues.put(KEY_TEMPLATEID, Long.valueOf(deletedChecklistTemplate.getTemplateId()));
        deletedChecklistTemplateValues.put(KEY_SMARTAPPINSTANCEID, Long.valueOf(deletedChecklistTemplate.getSmartappInstanceId()));
        getWritableDb().insertWithOnConflict(TABLE_NAME, null, deletedChecklistTemplateValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteDeletedChecklistTemplate(JSONArray deletedChecklistTemplates) throws JSONException {
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        try {
            for (int i = 0; i < deletedChecklistTemplates.length(); i++) {
                // A missing or non-numeric "templateId" throws JSONException, and endTransaction
                // then rolls back the deletes already made.
                long templateId = deletedChecklistTemplates.getJSONObject(i).getLong("templateId");
                deleteDeletedChecklistTemplate(templateId, db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteDeletedChecklistTemplate(long templateId, SQLiteDatabase db) {
        // The id is written into the SQL text inside quotes. This is the only delete path, and it
        // relies on the caller's db so that it can join the caller's transaction.
        String deleteQueryFormat = "delete from %s where templateid = '%d'";
        String deleteQuery = String.format(deleteQueryFormat, TABLE_NAME, templateId);
        db.execSQL(deleteQuery);

    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

}
