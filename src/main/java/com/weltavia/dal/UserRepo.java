/*
 * Reads and writes the local users table and answers user lookups by id, barcode, unique or global
 * id, and beacon (rtlsid) id. New rows go to the inherited row queue, while updates and deletes
 * write straight to the writable database. The paged user list also joins the company and work
 * planner category tables, and for each row it asks CompanyTradesRepo and UserSkillsRepo for that
 * user's trades and skills. Each read closes its cursor before returning.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientSecurityGroupDetails;
import com.weltavia.clientmodel.ClientUser;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRepo extends SyncBaseRepo {
    private static final String TABLE_USERS = "users";
    // User Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_GLOBALID = "globalid";
    private static final String KEY_FIRSTNAME = "firstname";
    private static final String KEY_LASTNAME = "lastname";
    private static final String KEY_COMPANYID = "companyid";
    private static final String KEY_LOCATIONID = "locationid";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_EMAILID = "emailid";
    private static final String KEY_THUMBNAIL = "thumbnail";
    private static final String KEY_ACTIVE = "active";


    /**
     * getUser selects exactly these four columns in this order, so it reads them back by index 0
     * to 3.
     */
    private static final String[] COLUMNS = {KEY_ID, KEY_GLOBALID, KEY_FIRSTNAME, KEY_LASTNAME};

    /**
     * Maps every User field to its users column, so each column key above except COLUMNS is
     * written.
     */
    public void addUser(User user) {
        //for logging
        Log.d("User", user.toString());

        ContentValues values = new ContentValues();
        values.put(KEY_ID, user.getId());
        values.put(KEY_GLOBALID, user.getGlobalId());
        values.put(KEY_FIRSTNAME, user.getFirstName());
        values.put(KEY_LASTNAME, user.getLastName());
        values.put(KEY_COMPANYID, user.getCompanyId());
        values.put(KEY_LOCATIONID, user.getLocationId());
        values.put(KEY_PHONE, user.getPhone());
        values.put(KEY_MOBILE, user.getMobile());
        values.put(KEY_EMAILID, user.getEmailId());
        values.put(KEY_THUMBNAIL, user.getThumbnail());
        // The active flag is stored as an integer, 1 for true and 0 for false.
        values.put(KEY_ACTIVE, user.isActive() ? 1 : 0);

        // The row is handed to the inherited queue rather than inserted here, so it is not
        // guaranteed to be readable right after this call returns.
        addRowToQueue(values);
    }

    /**
     * Looks up one user by primary key and returns null when no row matches. Only id, global id,
     * first and last name are set. The display name is built as last name, comma, first name:
     * firstname "Ann" and lastname "Lee" give "Lee, Ann".
     */
    public User getUser(long id) {

        // 2. build query
        Cursor cursor =
                getReadableDb().query(TABLE_USERS, // a. table
                        COLUMNS, // b. column names
                        " id = ?", // c. selections
                        new String[]{String.valueOf(id)}, // d. selections args
                        null, // e. group by
                        null, // f. having
                        null, // g. order by
                        null); // h. limit

        // 3. if we got results get the first one
        User user = null;
        if (cursor != null && cursor.moveToFirst()) {
            user = new User();
            // The id comes back as text and is parsed to int, so ids outside the int range would
            // throw NumberFormatException.
            user.setId(Integer.parseInt(cursor.getString(0)));
            user.setGlobalId(cursor.getString(1));
            user.setFirstName(cursor.getString(2));
            user.setLastName(cursor.getString(3));
            user.setDisplayName((cursor.getString(3) + ", " + cursor.getString(2)));
        }

        // 4. close
        cursor.close();

        // 5. return user
        return user;
    }

    /**
     * Builds one SQL string from an optional id filter and optional paging, then turns each row
     * into a ClientUser with company, work category, trades and skills filled in.
     */
    public Iterable<ClientUser> getUsersList(JSONArray userIds, int page, int pageSize) throws JSONException {
        List<ClientUser> users = new LinkedList<>();

        // The always-true "1 = 1" lets the optional id filter start with "and" without checking
        // whether a where clause exists yet.
        String whereClause = "where 1 = 1 ";
        // A null or empty id array adds no filter, so every user is returned. Otherwise the output
        // of IQUtils.toArray is placed inside one pair of quotes in an IN list.
        if (userIds != null && userIds.length() > 0)
            whereClause = whereClause.concat(String.format("and u.id in ('%s')", IQUtils.toArray(userIds)));

        String limit = "";
        // The page argument is used directly as the row offset, not multiplied by pageSize:
        // pageSize 20 and page 40 give "LIMIT 20 OFFSET 40". A pageSize of 0 or less returns all
        // rows.
        if (pageSize > 0) {
            limit = String.format("LIMIT %d OFFSET %d ", pageSize, page);
        }

        // The selected column order fixes the cursor indices 0 to 8 read below. The left joins
        // keep users that have no company or category, and their company and category values come
        // back null or 0.
        String query = "SELECT u.id as userId, u.uniqueid as userUId , (u.firstname || ' ' || u.lastname) as displayname, " +
                "u.thumbnail as userThumbanail, c.id as companyId, c.uniqueid as companyUId, c.name as companyName, " +
                "u.workplannercategory as categoryId, wpc.name as categoryNam " +
                "FROM users u left join company c on u.companyid = c.id " +
                "left join workplannercategories wpc on wpc.id = u.workplannercategory ".concat(whereClause).concat(limit);
        Cursor cursor = getReadableDb().rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    ClientUser user = new ClientUser();

                    user.setId(cursor.getLong(0));
                    user.setUniqueId(cursor.getString(1));
                    user.setDisplayName(cursor.getString(2));
                    user.setThumbnailUrl(cursor.getString(3));
                    user.setCompanyId(cursor.getLong(4));
                    user.setCompanyUId(cursor.getString(5));
                    user.setCompanyName(cursor.getString(6));
                    user.setWorkCategoryId(cursor.getLong(7));
                    user.setWorkCategoryName(cursor.getString(8));
                    // Each row runs two more queries: trades by the company unique id in column 5,
                    // and skills by the user unique id in column 1, with no name filter, ordering
                    // or limit.
                    CompanyTradesRepo tradesRepo = new CompanyTradesRepo();
                    user.setTrades(tradesRepo.getCompanyTrades(cursor.getString(5), false));
                    UserSkillsRepo skillsRepo = new UserSkillsRepo();
                    user.setSkills(skillsRepo.getUserSkills(cursor.getString(1), null, null, null, 0, 0));
                    users.add(user);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return users;
    }

    /**
     * Finds a user by barcode for sign-in. Only the stored barcode is lowercased, so a tagId
     * containing uppercase letters never matches. Returns null when nothing matches.
     */
    public ClientUser getUserInfoForAuth(String tagId) {
        String query = "select id, firstname, lastname, uniqueid, emailid from users where lower(barcode) = ?";
        Cursor cursor = getReadableDb().rawQuery(query, new String[]{String.valueOf(tagId)});
        ClientUser user = null;
        try {
            if (cursor.moveToFirst()) {
                do {
                    // When several rows share a barcode, each pass replaces the user, so the last
                    // row wins.
                    user = new ClientUser();

                    user.setId(Integer.parseInt(cursor.getString(0)));
                    user.setDisplayName(cursor.getString(1) + ", " + cursor.getString(2));
                    user.setUniqueId(cursor.getString(3));
                    user.setEmail(cursor.getString(4));

                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return user;
    }

    /**
     * Returns every user whose lowercased barcode equals tagId, or an empty list when none match.
     */
    public Iterable<ClientUser> getUserInfoOnBarCode(String tagId) {
        List<ClientUser> users = new LinkedList<>();
        String query = "select * from users where lower(barcode) = ?";
        Cursor cursor = getReadableDb().rawQuery(query, new String[]{String.valueOf(tagId)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    ClientUser user = new ClientUser();

                    user.setId(Integer.parseInt(cursor.getString(0)));
                    // With "select *", indices follow the users table column order. Index 2 is
                    // used as the last name and index 1 as the first name, matching getUserInfo.
                    user.setDisplayName(cursor.getString(2) + ", " + cursor.getString(1));

                    users.add(user);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return users;
    }

    /**
     * Writes all User fields to the row whose id equals user.getId() and returns the number of
     * rows changed, so 0 means no such user existed.
     */
    public int updateUser(User user) {
        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        values.put(KEY_ID, user.getId());
        values.put(KEY_GLOBALID, user.getGlobalId());
        values.put(KEY_FIRSTNAME, user.getFirstName()); // get fname
        values.put(KEY_LASTNAME, user.getLastName()); // get lname
        values.put(KEY_COMPANYID, user.getCompanyId()); // get cid
        values.put(KEY_LOCATIONID, user.getLocationId()); // get lid
        values.put(KEY_PHONE, user.getPhone()); // get phone
        values.put(KEY_MOBILE, user.getMobile()); // get mobile
        values.put(KEY_EMAILID, user.getEmailId()); // get email
        values.put(KEY_THUMBNAIL, user.getThumbnail()); // get thumbnail
        values.put(KEY_ACTIVE, user.isActive() ? 1 : 0);
        // 3. updating row
        int i = getWritableDb().update(TABLE_USERS, //table
                values, // column/value
                KEY_ID + " = ? ", // selections
                new String[]{String.valueOf(user.getId())}); //selection args

        return i;

    }

    /**
     * count(1) always yields exactly one row, so getInt(0) is the total number of users, which is
     * 0 for an empty table.
     */
    public int getUserCount() {
        String selectQuery = "select count(1) from " + TABLE_USERS;
        Cursor cursor = getReadableDb().rawQuery(selectQuery, null);
        try {
            if (cursor != null)
                cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes each user whose "id" appears in the payload objects, all in one transaction.
     */
    public void deleteUser(JSONArray payload) throws JSONException, IOException {
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        try {
            for (int i = 0; i < payload.length(); i++) {
                JSONObject jobj = payload.getJSONObject(i);
                this.deleteItem(jobj.getLong("id"), db);
            }
            // Reached only if every element has a readable "id". A JSONException from any element
            // skips this line, so endTransaction rolls back every delete made so far.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Takes the database from the caller so that deleteUser's loop runs every delete inside the
     * same transaction.
     */
    public void deleteItem(long userId, SQLiteDatabase db) {
        db.delete(TABLE_USERS, KEY_ID + " = ?", new String[]{String.valueOf(userId)});
        Log.d("deleteUser", String.valueOf(userId));
    }


    /**
     * Returns the thumbnail value for the user id, or an empty string when no row matches or the
     * query raises SQLException. A row whose thumbnail is NULL returns null.
     */
    public String getUserThumbnailUrl(String userId) {
        Cursor cursor = getReadableDb().query(TABLE_USERS,
                new String[]{KEY_THUMBNAIL},
                KEY_ID + "=?",
                new String[]{userId},
                null,
                null,
                null);
        String thumbnailUrl = "";
        try {
            if (cursor != null) {
                if (cursor.moveToFirst())
                    thumbnailUrl = cursor.getString(0);
            }
        } catch (SQLException ex) {
            // The error is only printed, and the method still returns the empty default.
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return thumbnailUrl;
    }

    /**
     * Lists the security groups the user belongs to by joining usergroups to
     * projectdrivesecuritygroups on group id. Returns an empty list when the user has no groups.
     */
    public List<ClientSecurityGroupDetails> getUserSecurityGroups(long userId) {
        String query = String.format("select pdsg.groupid, pdsg.groupuniqueid,  pdsg.groupname from projectdrivesecuritygroups pdsg join usergroups ug on ug.groupid = pdsg.groupid  where ug.userid = %d", userId);
        Cursor cursor = getReadableDb().rawQuery(query, null);
        List<ClientSecurityGroupDetails> groupDetails = new LinkedList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    ClientSecurityGroupDetails item = new ClientSecurityGroupDetails();

                    item.setId(cursor.getLong(0));
                    item.setUniqueId(cursor.getString(1));
                    item.setName(cursor.getString(2));
                    groupDetails.add(item);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return groupDetails;
    }

    /**
     * Matches userId case-insensitively against either uniqueid or globalId, so the same value is
     * bound to both placeholders.
     */
    public User getUserInfo(String userId) {
        String query = String.format("SELECT * FROM %s WHERE lower(uniqueid) = lower(?) OR lower(globalId) = lower(?)", TABLE_USERS);
        Cursor cursor = getReadableDb().rawQuery(query, new String[]{String.valueOf(userId), String.valueOf(userId)});
        // A fresh User is returned even when nothing matches, so callers get an empty object
        // rather than null.
        User user = new User();
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // These indices depend on the users table column order: 0 id, 1 first name, 2
                    // last name, 3 global id, 8 email, 9 thumbnail, 11 unique id, 12 barcode.
                    user.setId(Integer.parseInt(cursor.getString(0)));
                    user.setFirstName(cursor.getString(1));
                    user.setLastName(cursor.getString(2));
                    user.setGlobalId(cursor.getString(3));
                    user.setEmailId(cursor.getString(8));
                    user.setThumbnail(cursor.getString(9));
                    user.setUniqueId(cursor.getString(11));
                    user.setUniqueId(cursor.getString(11));
                    user.setBarcodeId(cursor.getString(12));
                    user.setDisplayName(cursor.getString(2) + ", " + cursor.getString(1));
                }
            }
        } finally {
            cursor.close();
        }
        return user;
    }

    /**
     * Returns a JSON array with one object per user whose lowercased rtlsid appears in the quoted
     * list built by IQUtils.buildString. The keys are userId, uniqueId, name ("first last") and
     * transmitterId.
     */
    public JSONArray getUserInfoForBeaconIds(JSONArray beaconIds) {
        JSONArray userResult = new JSONArray();
        String query = String.format("SELECT id, uniqueid, (firstname || ' ' ||  lastname) as name , rtlsid  FROM %s WHERE lower(rtlsid) in ('%s') ", TABLE_USERS, IQUtils.buildString(beaconIds));
        Cursor cursor = getReadableDb().rawQuery(query, null);


        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        JSONObject user = new JSONObject();
                        user.put("userId", cursor.getLong(0));
                        user.put("uniqueId", cursor.getString(1));
                        user.put("name", cursor.getString(2));
                        user.put("transmitterId", cursor.getString(3));

                        userResult.put(user);
                    } while (cursor.moveToNext());
                }
            }
        } catch (JSONException ex) {
            // A JSON error is logged, and the objects collected before it are still returned.
            Log.d("getUserInfoForBeaconIds", ex.getMessage());
        } finally {
            cursor.close();
        }
        return userResult;
    }


    public List<String> getUserBeaconIds() {
        List<String> list = new ArrayList<>();

        String query = String.format("select rtlsid from %s where rtlsid IS NOT NULL AND rtlsid != ''", TABLE_USERS);
        // With no readable database, an empty list is returned before any query runs.
        if (getReadableDb() == null) return new ArrayList<>();

        Cursor cursor = getReadableDb().rawQuery(query, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Supplies the users table name to the inherited SyncBaseRepo.
     */
    @Override
    public String getTableName() {
        return TABLE_USERS;
    }
}
