/*
 * Keeps workflow activity rows in the SQLite "workflow" table and per-day task records in
 * "workplannermultidaytask", and builds JSON payloads that join those rows with smart items,
 * pending operations and STA categories. Sync writes go through addWorkFLows, which hands rows to
 * the base class queue, and through deleteWorkflowsFromSync. Reads such as getAllWorkFlow return
 * the stored activity JSON with STA supplemental data injected into its first action. Which
 * columns are written and which key a delete matches depend on the server version read once in the
 * constructor, and for some columns on whether that column exists in the table. STA category JSON
 * is built by executeSTAQuery, which runs three more queries per category for trades, instructions
 * and attachments.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.WorkFlowActivities;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.WorkFlow;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Repository bound to the workflow table through getTableName; the multi-day and STA tables are
 * queried by name directly in the methods below.
 */
public class WorkFlowRepo extends SyncBaseRepo {

    public static final String TABLE_WORKFLOW = "workflow";
    private static final String KEY_ITEMID = "itemid";
    private static final String KEY_ID = "id";
    public static final String KEY_START_DATE = "startdate";
    public static final String KEY_END_DATE = "enddate";
    private static final String KEY_DATA = "data";
    public static final String WORK_PLANNER_BADGE_COUNT = "workPlannerBadgeCount";
    private static final String TABLE_WORKPLANNERMULTIDAYTASK = "workplannermultidaytask";
    private static final String KEY_UNIQUEID = "uniqueid";
    private static final String KEY_ACTIVITY_ID = "activityid";
    public static final String KEY_ACTIVITYCREATEDON = "activitycreatedon";
    private static final String KEY_TYPE = "type";
    private static final String KEY_SHOW_START = "showstart";
    private static final String KEY_SHOW_FINISH = "showfinish";
    public static final String KEY_CUSTOMICONCOLOR = "customiconcolor";
    public static final String KEY_CUSTOMICONCHARACTERS = "customiconcharacters";
    private static final String KEY_SHIFT_NAME = "shiftname";
    private static final String KEY_SHIFTID_ID = "shiftid";
    private static final String KEY_SHIFT_STARTTIME = "shiftstarttime";
    private static final String KEY_SHIFT_ENDTIME = "shiftendtime";
    private static final String KEY_IS_SCHEDULED = "isscheduled";
    private static final String KEY_IS_WORK_COMPLETE = "isworkcomplete";
    private static final String KEY_IS_WORK_ACTIVE = "isworkactive";
    public static final String KEY_TEAMID = "teamid";


    private static final String TAG = WorkFlowRepo.class.getSimpleName();
    /**
     * Projection used only by getWorkFlow, which reads back just the id and data columns.
     */
    private static final String[] COLUMNS = {KEY_ID, KEY_DATA, KEY_ACTIVITY_ID};
    /**
     * Read once when the repository is created, so an instance keeps the version it saw at
     * construction for every later insert and delete decision.
     */
    private Double mServerVersion;

    public WorkFlowRepo()
    {
        mServerVersion = IQUtils.GetServerVersionAsDouble();
    }

    @Override
    public String getTableName()
    {
        return TABLE_WORKFLOW;
    }


    /**
     * Builds one row and passes it to addRowToQueue instead of inserting it directly. Columns are
     * added by rule: activityid when the column exists or the server is at least version 169;
     * activitycreatedon only when the column exists and the server is at least 173; type and the
     * show flags by version 173 alone. For example, on server 170 with an activityid column, the
     * row holds id, data and activityid only.
     */
    public void addWorkFLows(WorkFlow workflow)
    {

        // The schema checks run on every call, so each queued row costs two column lookups.
        boolean hasActivityId = IQUtils.isFieldExist(getWritableDb(), TABLE_WORKFLOW, KEY_ACTIVITY_ID);
        boolean hasActivityCreatedOn = IQUtils.isFieldExist(getWritableDb(), TABLE_WORKFLOW, KEY_ACTIVITYCREATEDON);
        ContentValues values;
        values = new ContentValues();
        values.put(KEY_ID, workflow.getId());
        values.put(KEY_DATA, workflow.getData());
        if((hasActivityId)|| mServerVersion >= Constants.SERVER_VERSION_169)
        {
            values.put(KEY_ACTIVITY_ID, workflow.getActivityid());
        }

        if(hasActivityCreatedOn && mServerVersion >= Constants.SERVER_VERSION_173)
        {
            values.put(KEY_ACTIVITYCREATEDON, workflow.getActivitycreatedon());
        }

        if(mServerVersion >= Constants.SERVER_VERSION_173)
        {
            values.put(KEY_TYPE, workflow.getType());
            values.put(KEY_SHOW_START, workflow.getShowStart());
            values.put(KEY_SHOW_FINISH, workflow.getShowFinish());
        }

        addRowToQueue(values);

    }



    /**
     * Returns the first row whose id matches, or null when none does. Only id and data are filled
     * in, so activity id, type and the show flags stay at the WorkFlow defaults.
     */
    public WorkFlow getWorkFlow(String id)
    {

        Cursor cursor = getReadableDb().query(TABLE_WORKFLOW,
                COLUMNS,
                "id = ?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null,
                null);

        // The cursor is closed before the early return because the normal close further down is
        // skipped on this path.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null)
                cursor.close();
            return null;
        }


        WorkFlow wrk = new WorkFlow();
        wrk.setId(cursor.getString(cursor.getColumnIndex(KEY_ID)));
        wrk.setData(cursor.getString(cursor.getColumnIndex(KEY_DATA)));


        cursor.close();

        return wrk;

    }

     /**
      * Joins the workflow row to the smart item whose id matches case-insensitively, and
      * left-joins any Workflow_Action operation with serverstatus 0 for that item. Columns are
      * read by position 0 to 6, so the select list order must stay as written. Only the first
      * result row is used; returns null when the item has no workflow row.
      */
     public WorkFlowActivities getAllWorkFlow(String smartitemId) {
         String rawQueryStr = "select s.id, s.stage,w.data, o.id as operationid, w.type as activitytype, w.activityid as activityid, s.objectid as objectId" +
                 " from workflow w" +
                 " join smartitems s on w.id = s.objectid and lower(s.id) = lower(?)" +
                 " left join operations o on lower(o.itemid) = lower(s.id)  and o.operation = 'Workflow_Action'" +
                 " and o.serverstatus = 0 ";

         Cursor cursor = null;
         cursor = getReadableDb().rawQuery(rawQueryStr, new String[]{String.valueOf(smartitemId)});

         WorkFlowActivities workflow = null;
         try {
             if (cursor != null && cursor.moveToFirst()) {
                 workflow = new WorkFlowActivities();
                 workflow.setActivityId(cursor.getString(0));
                 workflow.setStage(cursor.getString(1));
                 // The operation id is non-null only when such a pending operation was joined, and
                 // that marks the workflow as disabled.
                 workflow.setWorkflowDisabled(!cursor.isNull(3));

                 String actData = cursor.getString(2);
                 String type = cursor.getString(4);
                 // Android returns 0 from getLong for a NULL column, so a workflow without an
                 // activityid passes 0 on.
                 long activityId = cursor.getLong(5)
                         , objectId = cursor.getLong(6);

                 actData = updateSupplementalInfoData(actData, type, smartitemId , activityId, objectId);
                 workflow.setWorkflowActivities(actData);
             }
         } finally {
             cursor.close();
         }

         return workflow;
     }


    /**
     * Returns actData unchanged when it is empty, when type is null, or when no supplemental data
     * comes back. Otherwise it parses actData as a JSON array, edits the first action's "json"
     * object, and returns a new array holding only that first action, so any later actions are
     * dropped even when "json" has no "UI". A JSONException anywhere leaves the original actData
     * as the result, because the variable is only reassigned at the very end.
     */
    private String updateSupplementalInfoData(String actData, String type, String smartItemId, long activityId, long objectId) {
        // piggybacking the supplemental data to activity
        try {
            if (actData != null && actData.length() > 0 && type != null) {
                JSONArray duplicateEventdata = getWorkFlowDataForAction(type, smartItemId, activityId); // fetch data if any sta or permit plan to copy
                // For "InspectWork" and "WorkActivity" the array always ends with the STA category
                // array, so its length is at least 1; for any other type it is empty and nothing
                // is changed.
                if (duplicateEventdata.length() > 0) {
                    JSONArray arrActions = new JSONArray(actData);
                    JSONObject oAction = arrActions.getJSONObject(0);
                    JSONObject oJson = oAction.getJSONObject("json");

                    if (oJson.has("UI")) {
                        JSONObject oUI = oJson.getJSONObject("UI");

                        // Without a schedule STA link the acknowledge flags are still written, set
                        // to false, so the UI object always carries both keys.
                        if(hasSTAAssociation(objectId))
                        {
                            oUI.put("ShowSTAAcknowledge", true);
                            oUI.put("IsSTAAcknowledged", getSTAAcknowledgeStatus(smartItemId, objectId));
                        }
                        else
                        {
                            oUI.put("ShowSTAAcknowledge", false);
                            oUI.put("IsSTAAcknowledged", false);
                        }

                        // The STA category array is always the last element; for InspectWork it
                        // follows the inspection objects.
                        oUI.put("SupplementalInfo", duplicateEventdata.optJSONArray(duplicateEventdata.length() - 1));

                        // activityId is 0 here when the workflow row had no activityid.
                        oJson.put("activityID", activityId);
                    }
                    JSONArray arrayActivity = new JSONArray();
                    // Rebuilding a one-element array keeps the output shape as an array of
                    // actions.
                    actData = arrayActivity.put(oAction).toString();
                }
            }
        } catch (org.json.JSONException e) {

        }

        return actData;
    }


    /**
     * Rewrites only id and data for rows matching the item's id and returns the affected row
     * count, which is 0 when no row has that id.
     */
    public int updateWorkFlow(WorkFlow items)
    {
        int result;
        SQLiteDatabase db = getWritableDb();


        ContentValues values = new ContentValues();
        values.put(KEY_ID, items.getId());
        values.put(KEY_DATA, items.getData());


        result = db.update(TABLE_WORKFLOW,
                values,
                KEY_ID + " = ? ",
                new String[]{String.valueOf(items.getId())});

        return result;
    }

    /**
     * Runs every delete in one transaction. If an element lacks the expected key, getLong throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back all deletes in the batch.
     * The key read is activityid for server 169 and later, itemid before that.
     */
    public void deleteWorkflowsFromSync(JSONArray dataArray) throws JSONException, IOException
    {
        JSONObject obj;
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        try {
            for (int counter = 0; counter < dataArray.length(); counter ++) {
                obj = dataArray.getJSONObject(counter);
                // The chosen number goes to deleteWorkFlow, which picks the matching column by the
                // same version rule or by column existence.
                deleteWorkFlow(mServerVersion >= Constants.SERVER_VERSION_169 ? obj.getLong(KEY_ACTIVITY_ID) : obj.getLong(KEY_ITEMID), db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes by the activityid column when that column exists or the server is at least 169, and
     * otherwise treats the number as a workflow id. The schema check uses getWritableDb, while the
     * delete runs on the passed database so that it joins the caller's transaction.
     */
    public void deleteWorkFlow(long activityId, SQLiteDatabase sqlLiteDataBase) {
        boolean hasActivityId = IQUtils.isFieldExist(getWritableDb(), TABLE_WORKFLOW, KEY_ACTIVITY_ID);
        if(hasActivityId || (mServerVersion >= Constants.SERVER_VERSION_169))
        {
            sqlLiteDataBase.delete(TABLE_WORKFLOW,
                    KEY_ACTIVITY_ID + " = ?",
                    new String[] { String.valueOf(activityId)});
        }
        else
        {
            sqlLiteDataBase.delete(TABLE_WORKFLOW,
                    KEY_ID + " = ?",
                    new String[] { String.valueOf(activityId)});
        }

        Log.d("deleteWorkFlow", String.format("%s", activityId));
    }

    /**
     * Uses a new CounterRepo per call and reads the counter stored under WORK_PLANNER_BADGE_COUNT
     * for this work planner id.
     */
    public int getWorkPlannerBadgeCount(long workplannerid) {
        CounterRepo counterRepo = new CounterRepo();
        return counterRepo.getCounter(WORK_PLANNER_BADGE_COUNT, workplannerid);
    }

    /**
     * Sets showstart on every workflow row with the item's activity id. Both values are placed as
     * %d integer literals in the statement text.
     */
    public void updateScheduledStartState(WorkFlow items){

        String command = String.format("update %1$s set %2$s = %3$d where %4$s = %5$d",
                TABLE_WORKFLOW, KEY_SHOW_START, items.getShowStart(), KEY_ACTIVITY_ID, items.getActivityid());

        getWritableDb().execSQL(command);

    }
    /**
     * Same as the start update, but writes showfinish.
     */
    public void updateScheduledFinishState(WorkFlow items){

        String command = String.format("update %1$s set %2$s = %3$d where %4$s = %5$d",
                TABLE_WORKFLOW, KEY_SHOW_FINISH, items.getShowFinish(), KEY_ACTIVITY_ID, items.getActivityid());

        getWritableDb().execSQL(command);

    }

    /**
     * Reads the distinct shift name, start and end stored on this team's workflow rows and returns
     * only the first combination as a JSON object with name, startTime and endTime. Returns null
     * when the team has no rows or when reading throws.
     */
    public JSONObject getShiftDetails(long teamid)
    {
        String sql = String.format("select distinct wp.shiftname, wp.shiftstarttime, wp.shiftendtime from workflow wp where wp.teamid = %d", teamid);

        Cursor cursor = getReadableDb().rawQuery(sql, null);

        JSONObject shift = null;
        try
        {
            if(cursor != null && cursor.moveToFirst())
            {
                shift = new JSONObject();

                shift.put("name", cursor.getString(0));
                shift.put("startTime", cursor.getString(1));
                shift.put("endTime", cursor.getString(2));

            }
        }
        catch(Exception e)
        {

        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        return shift;
    }

    /**
     * Finds an open multi-day record for the activity: end date 0 or NULL and start date at or
     * after currentDate. For example, with currentDate 1000, a row (start 900, end 0) is skipped
     * and a row (start 1200, end NULL) yields start 1200, end 0. Returns null when nothing
     * matches.
     */
    public WorkFlow getActiveMultiDayTaskRecord(long activityId, long currentDate) {

        // The date is used as given; no conversion happens here.
        long utcDate = currentDate;


        String queryStr = String.format("SELECT " + KEY_START_DATE + ", " + KEY_END_DATE + " FROM " + TABLE_WORKPLANNERMULTIDAYTASK + " WHERE activityid = %d " +
                        " and (" + KEY_END_DATE + " = 0 or " + KEY_END_DATE + " is NULL) and " + KEY_START_DATE + " >= %d "
                , activityId, utcDate);

        Cursor cursor = getReadableDb().rawQuery(queryStr, null);
        WorkFlow workflow = null;
        try
        {
            if(cursor != null && cursor.moveToFirst())
            {
                workflow = new WorkFlow();
                workflow.setPartialStartDate(cursor.getLong(0));
                workflow.setPartialEndDate(cursor.getLong(1));
            }
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
        return workflow;
    }

    /**
     * Chooses one of two updates. If this unique id has a record approved today, its end date is
     * set to the current UTC time. Otherwise every open record of the activity that started at or
     * after currentDate gets the item's partial end date.
     */
    public void updateIntermediateEndDate(WorkFlow item, long currentDate)
    {
        long utcDate = currentDate;
        String command;
        Object[] bindArgs;
        if(hasMultiDayRecordForDay(item.getUniqueId(), true))
        {
            command = String.format(" UPDATE %1$s SET %2$s = %3$d WHERE %4$s = ?",
                    TABLE_WORKPLANNERMULTIDAYTASK
                    , KEY_END_DATE
                    , IQUtils.getCurrentUTCLong()
                    , KEY_UNIQUEID);
            // The unique id is bound as a parameter in this branch; the other branch has no
            // placeholders and so passes an empty array, since execSQL does not accept a null bind
            // array.
            bindArgs = new Object[]{item.getUniqueId()};
        }
        else
        {
            command = String.format("update %1$s set %2$s = %3$d " +
                            " where %4$s = %5$d and (%6$s = 0 or %7$s is NULL) and %8$s >= %9$d "
                    , TABLE_WORKPLANNERMULTIDAYTASK, KEY_END_DATE, item.getPartialEndDate(), KEY_ACTIVITY_ID,
                    item.getActivityid(), KEY_END_DATE, KEY_END_DATE, KEY_START_DATE, utcDate);
            bindArgs = new Object[0];
        }

        getWritableDb().execSQL(command, bindArgs);
    }

    /**
     * If the unique id already has a record approved or ended today, its start date is reset to
     * the current UTC time; otherwise a new record is inserted with the item's activity id and
     * partial dates. Always returns true; failures from execSQL propagate as exceptions.
     */
    public boolean addIntermediateStartDate(WorkFlow item)
    {
        boolean result = true;
        String command;
        Object[] bindArgs;
        if(hasMultiDayRecordForDay(item.getUniqueId(), false))
        {
            command = String.format(" UPDATE %1$s SET %2$s = %3$d WHERE %4$s = ?",
                    TABLE_WORKPLANNERMULTIDAYTASK
                    , KEY_START_DATE
                    , IQUtils.getCurrentUTCLong()
                    , KEY_UNIQUEID);
            bindArgs = new Object[]{item.getUniqueId()};
        }
        else
        {
            command = String.format("insert into %1$s (%2$s, %3$s, %4$s, %5$s) values " +
                    "(%6$s, %7$d, %8$d, ?)"
                    , TABLE_WORKPLANNERMULTIDAYTASK

                    , KEY_ACTIVITY_ID
                    , KEY_START_DATE
                    , KEY_END_DATE
                    , KEY_UNIQUEID
                    , item.getActivityid()
                    , item.getPartialStartDate()
                    , item.getPartialEndDate());
            // The unique id is stored lower-cased, while hasMultiDayRecordForDay matches it with
            // plain equality, so later lookups of this row need the lower-case form.
            bindArgs = new Object[]{item.getUniqueId().toLowerCase()};
        }

        getWritableDb().execSQL(command, bindArgs);

        return result;
    }

    /**
     * Counts multi-day records for the unique id within today's bounds. With checkApprovedOn the
     * approvedon time alone must fall in range; without it a matching enddate also counts. BETWEEN
     * includes both bounds, and any count above zero gives true.
     */
    public boolean hasMultiDayRecordForDay(String uniqueId, boolean checkApprovedOn)
    {
        int result = 0;
        String queryStr;

        long todaysZeroHourUTCDate = IQUtils.getTodaysZeroHourTimeStamp();
        long todayEndHourUTC       = IQUtils.getTodayEndHourTimeStamp();

        if(checkApprovedOn){
           queryStr =  String.format("select COUNT (*) from "+ TABLE_WORKPLANNERMULTIDAYTASK + " where uniqueid = ? " +
                    "AND approvedon BETWEEN %d AND %d ", todaysZeroHourUTCDate, todayEndHourUTC);
        }
        else{
            queryStr =  String.format("select COUNT (*) from "+ TABLE_WORKPLANNERMULTIDAYTASK + " where uniqueid = ? " +
                    "AND ((approvedon BETWEEN %d AND %d) " +
                    "OR (enddate BETWEEN %d AND %d))"
                    , todaysZeroHourUTCDate, todayEndHourUTC, todaysZeroHourUTCDate, todayEndHourUTC);
        }


        Cursor cursor = getReadableDb().rawQuery(queryStr, new String[]{String.valueOf(uniqueId)});

        try {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return (result <= 0) ? false : true;
    }
    /**
     * Removes all workflow rows with this activity id, using the activityid column whatever the
     * server version, unlike deleteWorkFlow.
     */
    public void deleteWorkFlowForActivity(long activityId) {

        String command = String.format("DELETE FROM  %1$s where %2$s = %3$d"
                , TABLE_WORKFLOW,
                KEY_ACTIVITY_ID,
                activityId);

        getWritableDb().execSQL(command);

    }
    /**
     * Builds the data copied into an activity. "InspectWork" yields one object per inspection app
     * row followed by the STA category array; "WorkActivity" yields just the STA array; any other
     * type yields an empty array. Callers read the last element as the STA categories, so that
     * array must stay last.
     */
    public JSONArray getWorkFlowDataForAction(String type, String itemId, long activityId) throws JSONException
    {
        JSONArray workFlowDataArray = new JSONArray();

        // STA categories scheduled for the smart item
        String staQueryStr = "select sc.id as categoryid, sc.projectid as projectid, sc.name as categoryname, sc.description as categorydiscription," +
                " sc.hassupplementalinfo , sc.supplementalinfoappid, sa.uniqueid as SupplementalInfoAppGuid" +
                ", ctv.templateuniqueid as templateid, ctv.uniqueid as templateversionid,  ps.id as skillid, ps.name as skillname" +
                " from schedulemdstacategories smdc " +
                " join stacategories sc on smdc.stacategoryid = sc.id " +
                " join smartitems s on smdc.itemid = s.objectid " +
                " left join smartapps sa on sa.id = sc.supplementalinfoappid " +
                " left join projectskills ps on ps.id = sc.skillid " +
                " left join checklisttemplateversions ctv on (ctv.templateid = sc.supplementalinfotemplateid and ctv.isactiveversion = 1) " +
                " where s.id = ?";

        // A null type throws NullPointerException in a string switch; updateSupplementalInfoData
        // checks for null before calling.
        switch(type){

            case "InspectWork":{

                // The permit joins are left joins, but smartapps is an inner join, so a row only
                // appears when a permit with an inspection app is found.
                String queryStr = "select w.type as wftype, ctv.uniqueid as templateversionid, ctv.templateuniqueid as templateid," +
                        " sa.uniqueid as smartappuniqueid" +
                        " , sa.name as smartappname" +
                        " from workflow w" +
                        " join smartitems s on s.objectid = w.id" +
                        " left join safetypermitrequests spr on spr.requestid = s.id" +
                        " left join safetypermits sp on sp.id = spr.safetypermitid" +
                        " join smartapps sa on sa.id = sp.inspectionappid" +
                        " left join checklisttemplateversions ctv on (ctv.templateid = sp.inspectiontemplateid  and ctv.isactiveversion = 1) " +
                        " where s.id = ? and w.type = ?";

                Cursor cursor = getReadableDb().rawQuery(queryStr, new String[]{String.valueOf(itemId), type});
                try {
                    if (cursor != null && cursor.moveToFirst()) {

                        do {

                            JSONObject json = new JSONObject();
                            JSONObject template = new JSONObject();
                            template.put("TemplateVersionId", cursor.getString(cursor.getColumnIndex("templateversionid")));
                            template.put("TemplateId", cursor.getString(cursor.getColumnIndex("templateid")));
                            json.put("Template", template);

                            json.put("AppId", cursor.getString(cursor.getColumnIndex("smartappuniqueid")));
                            json.put("Id", new UUID(0, 0));


                            JSONObject dependentApp = new JSONObject();
                            dependentApp.put("Key", cursor.getString(cursor.getColumnIndex("smartappuniqueid")));
                            dependentApp.put("Name", cursor.getString(cursor.getColumnIndex("smartappname")));
                            json.put("DependentApp", dependentApp);

                            JSONArray arr = new JSONArray();
                            JSONObject mapOps = new JSONObject();
                            mapOps.put("Type", "link");
                            arr.put(mapOps);

                            json.put("ObjectMapOperations", arr);
                            json.put("SpawnLocation", "currentproject");
                            json.put("SpawnUI", true);
                            json.put("StartWorkflow", true);
                            json.put("EnableSubItemMapOperations", false);
                            json.put("CopySubitems", false);

                            workFlowDataArray.put(json);

                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Appended after the inspection objects so that it becomes the last element.
                workFlowDataArray.put(executeSTAQuery(staQueryStr, new String[]{String.valueOf(itemId)}));

                break;
            }
            case "WorkActivity":{
                workFlowDataArray.put(executeSTAQuery(staQueryStr, new String[]{String.valueOf(itemId)}));
                break;
            }

        }

        Log.d(TAG, "Activity type not supported");

        return workFlowDataArray;

    }
    // Using this function, we can fetch list of all sta not query for specific id
    public JSONArray getSTACategoryArr(int pageSize, int pageNumber) throws JSONException {
        String str = "select sc.id as categoryid, sc.projectid as projectid, sc.name as categoryname, sc.description as categorydiscription, " +
                " sc.hassupplementalinfo , sc.supplementalinfoappid, sa.uniqueid as SupplementalInfoAppGuid" +
                ", ctv.templateuniqueid as templateid, ctv.uniqueid as templateversionid,  ps.id as skillid, ps.name as skillname" +
                " from stacategories sc " +
                " left join smartapps sa on sa.id = sc.supplementalinfoappid" +
                " left join projectskills ps on ps.id = sc.skillid" +
                " left join checklisttemplateversions ctv on (ctv.templateid = sc.supplementalinfotemplateid and ctv.isactiveversion = 1) ";


        if(pageSize > 0)
        {
            // The base query ends with a space, so the appended LIMIT clause stays a separate
            // token.
            str += String.format("LIMIT %d OFFSET %d ", pageSize, pageNumber);
        }

        JSONArray workFlowDataArray = executeSTAQuery(str, null);

        return workFlowDataArray;
    }

    /**
     * Each instruction row becomes an object with Id and Text; the array is empty when the
     * category has none.
     */
    public JSONArray getSTACategoryInstruction(long staCategoryId) throws JSONException
    {
        JSONArray instructionArr = new JSONArray();

        String instructionStr = String.format("select id, instruction from stacategoryinstructions where stacategoryid = %d", staCategoryId);

        Cursor cursor = getReadableDb().rawQuery(instructionStr, null);
        try
        {
            if(cursor != null && cursor.moveToFirst())
            {
                do
                {
                    JSONObject instruction = new JSONObject();
                    instruction.put("Id", cursor.getLong(0));
                    instruction.put("Text", cursor.getString(1));
                    instructionArr.put(instruction);
                }while(cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }

        return instructionArr;
    }

    /**
     * Each attachment row becomes an object with ContentId, ID (the content unique id), FileType
     * and FileName.
     */
    public JSONArray getSTACategoryAttachment(long staCategoryId) throws JSONException
    {
        JSONArray attachmentArr = new JSONArray();

        String attachmentStr = String.format("select contentid, contentuniqueid, filetype, filename from stacategoryattachments where stacategoryid = %d", staCategoryId);

        Cursor cursor = getReadableDb().rawQuery(attachmentStr, null);
        try
        {
            if(cursor != null && cursor.moveToFirst())
            {
                do
                {
                    JSONObject attachment = new JSONObject();
                    attachment.put("ContentId", cursor.getLong(0));
                    attachment.put("ID", cursor.getString(1));
                    attachment.put("FileType", cursor.getString(2));
                    attachment.put("FileName", cursor.getString(3));
                    attachmentArr.put(attachment);
                }while(cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }

        return attachmentArr;
    }


    /**
     * The join also matches when the category's trade id is 0, so such a row is paired with every
     * project trade. A trade id with no project trade gives one entry with Id 0 and null name and
     * color.
     */
    public JSONArray getSTACategoryTrades(long staCategoryId) throws JSONException
    {
        JSONArray tradeArr =  new JSONArray();

        String tradeStr = String.format("select  pt.id as tradeid, pt.name as tradename " +
                ", pt.color as tradecolor " +
                "from stacategorytrades sct " +
                "left join projecttrades pt on pt.id = sct.tradeid OR sct.tradeid = 0 " +
                " where  sct.stacategoryid = %d", staCategoryId);

        Cursor cursor = getReadableDb().rawQuery(tradeStr, null);
        try
        {
            if(cursor != null && cursor.moveToFirst())
            {

                do
                {
                    JSONObject trade = new JSONObject();
                    trade.put("Id", cursor.getLong(0));
                    trade.put("Name", cursor.getString(1));
                    trade.put("Color", cursor.getString(2));
                    tradeArr.put(trade);
                }while(cursor.moveToNext());
            }

        }
        finally
        {
            cursor.close();
        }

        return tradeArr;
    }


    /**
     * Reads columns by position 0 to 10, so both STA queries must keep the same select order. Each
     * category row triggers three further queries, for trades, instructions and attachments.
     * HasSupplementalInfo is true only when the column holds exactly 1, and a missing skill gives
     * Skill.Id 0.
     */
    private JSONArray executeSTAQuery(String queryStr, String[] selectionArgs) throws JSONException
    {
        SQLiteDatabase sqLiteDatabase = getReadableDb();
        JSONArray dataArray = new JSONArray();
        Cursor cursor = sqLiteDatabase.rawQuery(queryStr, selectionArgs);

        try {

            if(cursor.moveToFirst())
            {
                do
                {
                    JSONObject staCategory = new JSONObject();

                    long staCategoryId = cursor.getLong(0);
                    staCategory.put("STACategoryId", staCategoryId);
                    staCategory.put("ProjectId", cursor.getLong(1));
                    staCategory.put("Name", cursor.getString(2));
                    staCategory.put("Description", cursor.getString(3));

                    staCategory.put("HasSupplementalInfo", cursor.getInt(4) == 1);
                    staCategory.put("SupplementalInfoAppId", cursor.getLong(5));
                    staCategory.put("SupplementalInfoAppGuid", cursor.getString(6));
                    staCategory.put("SupplementalInfoTemplateGuid", cursor.getString(7));
                    staCategory.put("ActiveTemplateVersionId", cursor.getString(8));

                    JSONObject skill = new JSONObject();
                    skill.put("Id", cursor.getLong(9));
                    skill.put("Name", cursor.getString(10));
                    staCategory.put("Skill", skill);

                    staCategory.put("Trades", getSTACategoryTrades(staCategoryId));
                    staCategory.put("SafetyInstructions", getSTACategoryInstruction(staCategoryId));
                    staCategory.put("Attachments", getSTACategoryAttachment(staCategoryId));

                    dataArray.put(staCategory);

                }while(cursor.moveToNext());
            }

        } finally {
            cursor.close();
        }

        return dataArray;
    }

    /**
     * count(*) always returns one row, so the loop reads a single value; true when any schedule
     * STA category row belongs to a smart item with this object id.
     */
    private boolean hasSTAAssociation(long objectId) {

        int staCategoryCount = 0;

        String queryStr = String.format("select count(*) as staRecords " +
                " from schedulemdstacategories smsc " +
                " join smartitems s on smsc.itemid = s.objectid " +
                " where s.objectid = %d", objectId );

        Cursor cursor = getReadableDb().rawQuery(queryStr, null);
        try {

            if(cursor.moveToFirst())
            {
                do
                {
                    staCategoryCount = cursor.getInt(0);

                }while(cursor.moveToNext());
            }

        } finally {
            cursor.close();
        }

        return staCategoryCount == 0 ? false : true;
    }

    /**
     * Builds a query whose only column is a scalar subquery, so it yields one row holding the
     * first matching approver's user id, or NULL when there is none. A match needs an approval
     * within today's bounds on either the item's schedule STA category or a multi-day record of
     * the workflow's activity.
     */
    public boolean getSTAAcknowledgeStatus(String smartItemId, long objectId)
    {
        boolean isAcknowledged = false;

        long todaysZeroHourUTCDate = IQUtils.getTodaysZeroHourTimeStamp();
        long todayEndHourUTC       = IQUtils.getTodayEndHourTimeStamp();

        // subquery returns the id of the user who approved the STA today, if any
        String queryStr = String.format("select %s as staapprovedby "
        ,
        String.format("(SELECT us.id FROM schedulemdstacategories sc LEFT JOIN workplannermultidaytask md ON md.activityid IN (SELECT w.activityid FROM workflow w WHERE w.id = %d) " +
                "LEFT JOIN users us ON (us.id=sc.Approvedby OR us.id=md.approvedby) " +
                "WHERE sc.Itemid = " + " %d AND (sc.ApprovedOn BETWEEN %d AND %d OR md.ApprovedOn BETWEEN %d AND %d ))"
                ,
                objectId
                , objectId
                , todaysZeroHourUTCDate
                , todayEndHourUTC

                , todaysZeroHourUTCDate
                , todayEndHourUTC
        ));

        Cursor cursor = getReadableDb().rawQuery(queryStr, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    // A NULL result reads as 0 through getLong, which leaves the status false.
                    if(cursor.getLong(0) > 0) // a non-zero approver id means the STA is acknowledged
                        isAcknowledged = true;
                } while (cursor.moveToNext());
            }

        } finally {
            cursor.close();
        }

        return isAcknowledged;
    }

}
