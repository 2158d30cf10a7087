/*
 * Reads pages of the rtlsuserdata table into UserRTLSDetails objects that carry each user's last
 * seen device and location. The repository only reads and never writes. No ordering is applied, so
 * rows come back in whatever order SQLite produces.
 */
package com.weltavia.dal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.clientmodel.UserRTLSDetails;

import java.util.LinkedList;
import java.util.List;

public class RTLSUserDataRepo extends SyncBaseRepo {

    // RTLSUserDAta table name
    private static final String TABLE_RTLSUSERDATA = "rtlsuserdata";

    /**
     * page is a row offset, so page 10 with pagesize 5 returns rows 11 to 15; a pagesize of 0 or
     * less returns all matching rows.
     */
    public List<UserRTLSDetails> getRTLSUserData(long projectId, String searchText, int page, int pagesize){
        List<UserRTLSDetails> userRTLSDetailsList = new LinkedList<UserRTLSDetails>();
        String queryForRTLSUSerData = "select ru.userid, ru.userglobalid, ru.lastdevicetype, ru.lastdeviceid, ru.lastseen, ru.lastlocationid, ru.lastlocationname from " + TABLE_RTLSUSERDATA + " ru  ";
        // The always-true condition gives the optional search clause something to attach to with
        // "and".
        queryForRTLSUSerData += String.format(" where 1  = %d", 1);
        String[] args = null;
        if (!searchText.isEmpty()) {
            // Matches on either name column; the same text is bound twice, once per column.
            queryForRTLSUSerData+= " and " + " ru.firstname like ? or  ru.lastname  like ? ";
            args = new String[] { "%" + searchText + "%", "%" + searchText + "%" };
        }

        queryForRTLSUSerData += (pagesize > 0 ? " limit " + page + "," + pagesize : "");
        SQLiteDatabase db = this.getReadableDb();

        Cursor cursor = db.rawQuery(queryForRTLSUSerData, args);
        try {
            if (cursor.moveToFirst()) {
                do {
                    UserRTLSDetails userRTLSDetails = new UserRTLSDetails();
                    userRTLSDetails.setUserId(cursor.getLong(0));
                    userRTLSDetails.setUserGlobalId(cursor.getString(1));
                    userRTLSDetails.setLastSeenDeviceType(cursor.getInt(2));
                    userRTLSDetails.setLastSeenDeviceId(cursor.getString(3));
                    userRTLSDetails.setLastSeen(cursor.getLong(4));
                    userRTLSDetails.setLastSeenLocationId(cursor.getString(5));
                    userRTLSDetails.setLastSeenLocationName(cursor.getString(6));
                    userRTLSDetailsList.add(userRTLSDetails);
                } while (cursor.moveToNext());
            }
        }finally{
            cursor.close();
        }
        return userRTLSDetailsList;
    }

    @Override
    public String getTableName() {
        return TABLE_RTLSUSERDATA;
    }

}
