/*
 * Updates rows of the dailyviewreports table identified by objectid. One method writes only the
 * status; the other writes the status, the send-back comment and the verify and review flags in
 * one statement.
 */
package com.weltavia.dal;

import com.weltavia.servermodel.DailyViewReport;

/**
 * Data access layer repository to manage daily view report table entity.
 */
public class DailyViewReportRepo extends SyncBaseRepo {

    private static final String TABLE_NAME = "dailyviewreports";

    private static final String KEY_OBJECTID = "objectid";
    private static final String KEY_NAME = "name";
    private static final String KEY_CREATED_DATE = "createddate";
    private static final String KEY_START_DATE = "startdate";
    private static final String KEY_END_DATE = "enddate";
    private static final String KEY_CREATED_BY = "createdby";
    private static final String KEY_STATUS = "status";
    private static final String KEY_SEND_BACK_COMMENTS  = "sentbackcomments";
    private static final String KEY_CANVERIFY = "canverify";
    private static final String KEY_CANREVIEW = "canreview";

    public DailyViewReportRepo() {
    }

    public void updateStatus(DailyViewReport dailyviewreport) {
        // Status and object id are formatted into the SQL with %d, so both getters must return
        // integral types; any other type makes String.format throw
        // IllegalFormatConversionException.
        String query = String.format("update %1$s set %2$s = %3$d where %4$s = %5$d", TABLE_NAME, KEY_STATUS, dailyviewreport.getStatus(), KEY_OBJECTID, dailyviewreport.getObjectId());
        getWritableDb().execSQL(query);
    }

    public void updateDailyViewReportData(DailyViewReport dailyviewreport) {
        // the comment is free text, so it is bound as an argument
        String query = String.format("update %1$s set %2$s = %3$d , %4$s = ?, %5$s = %6$d, %7$s = %8$d where %9$s = %10$d ",
                TABLE_NAME, KEY_STATUS, dailyviewreport.getStatus(), KEY_SEND_BACK_COMMENTS, KEY_CANVERIFY, dailyviewreport.getCanVerify(), KEY_CANREVIEW, dailyviewreport.getCanReview(), KEY_OBJECTID, dailyviewreport.getObjectId());
        // A null comment is stored as an empty string, so the bound argument is never null.
        getWritableDb().execSQL(query, new Object[]{dailyviewreport.getComment() == null ? "" : String.valueOf(dailyviewreport.getComment())});
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
