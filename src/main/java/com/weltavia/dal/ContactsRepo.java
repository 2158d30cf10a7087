/*
 * Keeps the local contacts table and builds SQL over the contacts, users, company and work-team
 * tables to list, count, look up and barcode-match contacts. getContactsList,
 * getContactInfoForBarCode and getTotalContactsListCount read a JSON filter object. In
 * "projectteam" mode they query the members of a folder's project. Otherwise each enabled allow*
 * flag adds one SELECT, and these are joined with UNION. executeQuery reads the result by column
 * position, so the listing SELECTs keep one shared column order. Text values go into the SQL
 * through escapeSqlText. addContact hands its row to the base class queue, while updateContact and
 * deleteItem write to the writable database directly.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientContactsDetails;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.AppUser;
import com.weltavia.servermodel.Contact;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsRepo extends SyncBaseRepo {

    private static final String TABLE_CONTACTS = "contacts";

    /**
     * Gives the base repository the name of the table this class works on.
     */
    @Override
    public String getTableName() {
        return TABLE_CONTACTS;
    }

    /**
     * Column names of the contacts table; KEY_ID is the key that update and delete match on.
     */
    private static final String KEY_ID = "id";

    private static final String KEY_FIRSTNAME = "firstname";

    private static final String KEY_LASTNAME = "lastname";

    private static final String KEY_MOBILE = "mobile";

    private static final String KEY_PHONE = "phone";

    private static final String KEY_EMAIL = "email";

    private static final String KEY_ADDRESS = "address";

    private static final String KEY_COMPANYID = "companyid";

    private static final String KEY_LOCATIONID = "locationid";

    private static final String KEY_THUMBNAIL = "thumbnail";

    /**
     * Puts every mapped column, the id included, into one row and passes it to addRowToQueue
     * instead of writing it here.
     */
    public void addContact(Contact contact) {

            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_ID,contact.getId());
            contentValues.put(KEY_LOCATIONID,contact.getLocationId());
            contentValues.put(KEY_COMPANYID,contact.getCompanyId());
            contentValues.put(KEY_EMAIL,contact.getEmail());
            contentValues.put(KEY_FIRSTNAME,contact.getFirstName());
            contentValues.put(KEY_LASTNAME,contact.getLastName());
            contentValues.put(KEY_PHONE,contact.getPhone());
            contentValues.put(KEY_MOBILE,contact.getMobile());
            contentValues.put(KEY_THUMBNAIL,contact.getThumbnail());

            super.addRowToQueue(contentValues);

    }

    /**
     * Returns the number of rows changed, 0 when no contact has that id. The id is only used in
     * the where clause, so the key itself never changes.
     */
    public int updateContact(Contact contact){

        SQLiteDatabase db = this.getWritableDb();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_LOCATIONID,contact.getLocationId());
        contentValues.put(KEY_COMPANYID,contact.getCompanyId());
        contentValues.put(KEY_EMAIL,contact.getEmail());
        contentValues.put(KEY_FIRSTNAME,contact.getFirstName());
        contentValues.put(KEY_LASTNAME,contact.getLastName());
        contentValues.put(KEY_PHONE,contact.getPhone());
        contentValues.put(KEY_MOBILE,contact.getMobile());
        contentValues.put(KEY_THUMBNAIL,contact.getThumbnail());

        return db.update(TABLE_CONTACTS,contentValues,KEY_ID + " = ?",
                new String[]{
                        String.valueOf(contact.getId())
                }
        );
    }

    // Doubles single quotes so text can be embedded in a quoted SQL literal
    private static String escapeSqlText(String text) {
        // Null passes through as null, and String.format then writes it into the SQL as the text
        // null.
        return text != null ? text.replace("'", "''") : null;
    }

    /**
     * filterResultsJSON must hold "filterResultsBy". Outside projectteam mode it must also hold
     * the boolean "FilterByCurrentUsrCmp", or a JSONException is thrown. startAt and Count go into
     * SQLite's "limit offset, count" form; for example startAt 20 and Count 10 skip 20 rows and
     * return the next 10.
     */
    public Iterable<ClientContactsDetails> getContactsList(String filterResultsJSON, String contactId, boolean isSubFolder,
                                                           String contactType, String folderUniqueId, boolean isRefresh,
                                                           long companyId, JSONArray userGroupList, String searchText,
                                                           int startAt, int Count) throws JSONException {
        // The loop below reads these five keys in this order, so the UNION branches come out in
        // this order.
        String[] filters = { "allowContact", "allowIQAccount", "allowCompany", "allowCompanyLocation", "allowWorkTeam" };
        StringBuilder queryToExecute = new StringBuilder();
        JSONObject jsonObjFilters = new JSONObject(filterResultsJSON);
        String filterResultsBy = jsonObjFilters.getString("filterResultsBy");
        String sqlQuery = "";
        // In this mode searchText has length() called on it inside filterResultsByProjectTeam, so
        // it must not be null.
        if (filterResultsBy!= null && filterResultsBy.equalsIgnoreCase("projectteam")) {
            sqlQuery = filterResultsByProjectTeam(folderUniqueId, searchText, false);
            sqlQuery = String.format("select * from (%s) order by lower (lastname) "
                    + " limit %d, %d ", sqlQuery, startAt, Count);
        }
        else {
            // Each enabled flag appends its SELECT and a trailing " UNION ". allowCompany and
            // allowCompanyLocation both produce the same company SELECT, and UNION, unlike UNION
            // ALL, removes the duplicate rows.
            for (int i = 0; i < 5; i++) {
                String filterTable = filters[i];
                if (jsonObjFilters.has(filterTable) && jsonObjFilters.getBoolean(filterTable)) {
                    queryToExecute.append(buildContactsQuery(filterTable, companyId, userGroupList, searchText));
                    queryToExecute.append(" UNION ");
                }
            }

            // This cuts off the last " UNION ". At least one flag must be true; with none,
            // lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
            String contactsquery = queryToExecute.substring(0, queryToExecute.lastIndexOf("UNION"));
            // contactId is parsed as a long first, so a non-numeric id throws
            // NumberFormatException before any SQL is built.
            if (contactId != null && Long.parseLong(contactId) > 0)
            {
                sqlQuery = contactsquery.concat(" and contactId = " + contactId);
            }
            else
            {
                sqlQuery = contactsquery;
            }

            sqlQuery = sqlQuery.concat(" order by contactType, contactName");

            // Keeps only rows whose contactCompany contains the current user's company name
            // anywhere in it, then sorts and pages.
            if (jsonObjFilters.getBoolean("FilterByCurrentUsrCmp")) {
                sqlQuery = String.format("select * from (%s) " + " where contactCompany like '%%%s%%' " +
                        "order by lower (lastname) "
                        + " limit %d, %d ", sqlQuery, escapeSqlText(AppUser.getCurrentUser().getCompanyname()), startAt, Count);
            }
            else {
                sqlQuery = String.format("select * from (%s) " + "order by lower (lastname) "
                        + " limit %d, %d ", sqlQuery, startAt, Count);
            }
        }

        return executeQuery(sqlQuery);
    }

    /**
     * Returns one SELECT for the given filter name, or an empty string for a name not handled by
     * the switch.
     */
    private String buildContactsQuery(String filterName, long companyId, JSONArray userGroupList, String searchText ) throws JSONException {
        String sqlQuery = "";
        String contactHavingBarCodeField = "";
        String userHavingBarCodeField = "";
        String escapedSearchText = escapeSqlText(searchText);

        // The barcode column is added to the contact and user SELECTs only when
        // IQUtils.isFieldExist reports it for that table.
        if(IQUtils.isFieldExist(getWritableDb(), TABLE_CONTACTS, "barcode")){
            contactHavingBarCodeField = ", ct.barcode as barcode ";
        }

        if(IQUtils.isFieldExist(getWritableDb(), "users", "barcode")){
            userHavingBarCodeField = ", u.barcode as barcode ";
        }

        switch(filterName) {
            case "allowContact":
                //Get Result for contact
                sqlQuery = "select ct.id as contactId, ct.lastname || \" \"|| ct.firstname as contactName, " +
                        "c.name as contactCompany, ct.email as emailid, ' ' as globalid, ' ' as uniqueid, " +
                        " '1_InQuest.Administration.Contact' as contactType " + contactHavingBarCodeField + ", ct.lastname as lastname, ct.thumbnail as profileImg, ct.phone as phone , ct.mobile as mobile, ' ' as address, '' as organizationid, '' as color, '' as leadId " +
                        " from contacts ct join company c on c.id = ct.companyid ";

                // Matches searchText anywhere inside last name, first name, company name or email.
                if (!IQUtils.empty(searchText)) {
                    sqlQuery = String.format("%s where (ct.lastname like '%%%s%%' OR ct.firstname like '%%%s%%'" +
                            " OR c.name like '%%%s%%' OR ct.email like '%%%s%%')", sqlQuery, escapedSearchText,
                            escapedSearchText, escapedSearchText, escapedSearchText);
                }

                break;

            case "allowIQAccount":

                // Holds the group where clause, and it stays empty when no usable group id is
                // given.
                String temp = "";

                if(userGroupList != null && userGroupList.length() > 0){

                    StringBuilder userGroupIDs = new StringBuilder();

                    for (int i = 0; i < userGroupList.length(); i++) {

                        // Only positive group ids are kept, each written as a quoted string.
                        if(userGroupList.getLong(i) > 0) {
                            userGroupIDs.append(String.format("'%s'",
                                    escapeSqlText(userGroupList.getString(i))));
                            userGroupIDs.append(",");
                        }
                    }

                    // sqlQuery briefly holds the usergroups join, which the next String.format
                    // inserts before the where clause. For groups [3, 0, 7] the result is "join
                    // usergroups ug on ug.userid = u.id where ug.groupid in ('3','7')".
                    if(userGroupIDs.length() > 0) {
                        sqlQuery = String
                                .format("join usergroups ug on ug.userid = u.id");

                        // Drops the comma left after the last id.
                        userGroupIDs = userGroupIDs
                                .deleteCharAt(userGroupIDs.length() - 1);
                        temp = String.format(" where ug.groupid in (%s)", userGroupIDs.toString());
                    }

                }

                //Get Result for iq accounts
                sqlQuery = String.format("select distinct u.id as contactId, u.lastname || \" \" || u.firstname as contactName, " +
                        "c.name as contactCompany, u.emailid as emailid, u.globalid, u.uniqueid as uniqueid," +
                        " '2_InQuest.Security.User' as contactType " + userHavingBarCodeField +
                        ", u.lastname as lastname, u.thumbnail as profileImg, u.phone as phone ," +
                        " u.mobile as mobile, ' ' as address, c.id as organizationid, '' as color, '' as leadId  " +
                        "  from users u join company c on c.id = u.companyid  %s %s", sqlQuery, temp);

                // Lists team members with the team name as contactCompany and the team id as
                // organizationid, in the same columns as the user query.
                String teamsquery = "select u.id as contactId, u.lastname || \" \" || u.firstname as contactName, " +
                        " wpt.name as contactCompany, u.emailid as emailid, u.globalid, u.uniqueid as uniqueid, " +
                        " '2_InQuest.Security.User' as contactType " + userHavingBarCodeField +
                        " ,u.lastname as lastname, u.thumbnail as profileImg, u.phone as phone , " +
                        "  u.mobile as mobile, ' ' as address, wpt.id as organizationid, '' as color, '' as leadId " +
                        "  from workplannerteammembers wptm  join users u on wptm.member = u.id  " +
                        "join workplannerteams wpt on wptm.teamid = wpt.id";

                // With a company id, users and team members are merged with UNION ALL, and
                // organizationid is matched against that id. This matches a user's company id or a
                // team id. Without one, only users are returned, wrapped in "where 1 = 1" so the
                // search clause below can start with "and".
                if(companyId > 0){
                    sqlQuery = String.format("select * from (%s UNION ALL %s) where organizationid = %d" , sqlQuery, teamsquery, companyId);
                } else {
                    sqlQuery = String.format("select * from (%s) where 1 = 1 " , sqlQuery);
                }

                // Filters on the outer aliases contactName, contactCompany and emailid, so it
                // covers rows from both the user and the team query.
                if (!IQUtils.empty(searchText)) {
                    sqlQuery = String.format("%s and (contactName like '%%%s%%' OR contactCompany like '%%%s%%' "
                                        + "OR emailid like '%%%s%%')"
                                       , sqlQuery, escapedSearchText, escapedSearchText, escapedSearchText, escapedSearchText);
                }

                break;
            // Company rows fill the person-only columns with ' ' placeholders to keep the shared
            // column layout.
            case "allowCompany":
            case "allowCompanyLocation":

                //Get Result for company
                sqlQuery = "select c.id as contactId, c.name as contactName, ' ' as contactCompany , " +
                        " ' ' as emailid, ' ' as globalid, ' ' as uniqueid , '3_InQuest.Security.Company' as contactType , " +
                        " ' ' as barcode, c.name as lastname, ' ' as profileImg, ' ' as phone , ' ' as mobile, ' ' as address, '' as organizationid, '' as color, '' as leadId  " +
                        " from company c ";

                if (!IQUtils.empty(searchText)) {
                    sqlQuery = String.format("%s where (c.name like '%%%s%%')",
                            sqlQuery, escapedSearchText);
                }

                break;
            // The left join keeps teams that have no lead; their leadId is NULL. No search filter
            // is applied to work teams.
            case "allowWorkTeam":
                //Get Result for work team
                sqlQuery = "select wpt.id as contactId, wpt.name as contactName, ' ' as contactCompany , " +
                        " ' ' as emailid, ' ' as globalid, wpt.uniqueid as uniqueid, '4_InQuest.Organization.WorkTeam' as contactType , " +
                        " ' ' as barcode, '' as lastname, ' ' as profileImg, ' ' as phone , ' ' as mobile, ' ' as address, '' as organizationid, wpt.color as color, wptm.member as leadId  " +
                        " from workplannerteams wpt left join workplannerteammembers wptm on (wpt.id = wptm.teamid and wptm.isteamlead = 1) ";
                break;
        }

        return sqlQuery;
    }

    /**
     * Maps each row by column position: 0 id, 1 name, 2 company, 3 email, 4 globalid, 5 uniqueid,
     * 6 type, 7 barcode, 9 image, 10 phone, 11 mobile, 12 address, 14 color, 15 lead. A null or
     * empty query returns an empty list without touching the database.
     */
    private List<ClientContactsDetails> executeQuery(String sqlQuery){

        List<ClientContactsDetails> contactsList = new LinkedList<>();

        if (null == sqlQuery || sqlQuery.isEmpty()) {
            return contactsList;
        }

        Cursor cursor = getReadableDb().rawQuery(sqlQuery, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    ClientContactsDetails clientContacts = new ClientContactsDetails();
                    clientContacts.setId(cursor.getString(0));
                    clientContacts.setName(cursor.getString(1));
                    clientContacts.setCompany(cursor.getString(2));
                    clientContacts.setEmail(cursor.getString(3));
                    clientContacts.setGlobalId(cursor.getString(4));

                    // The uniqueid is lowercased. A ' ' placeholder is not NULL, so it stays
                    // non-null here.
                    String contactUniqueId = !cursor.isNull(5) ? cursor.getString(5).toLowerCase() : null;

                    clientContacts.setUniqueId(contactUniqueId);
                    // The type text keeps only what follows the first underscore; for example
                    // "2_InQuest.Security.User" becomes "InQuest.Security.User". The numeric
                    // prefix only serves the "order by contactType" sort.
                    clientContacts.setType(cursor.getString(6).split("_")[1].toString());
                    clientContacts.setBarcode(!cursor.isNull(7) ? cursor.getString(7).toLowerCase() : null);
                    clientContacts.setImgSrc(cursor.getString(9));
                    clientContacts.setPhone(cursor.getString(10));
                    clientContacts.setMobile(cursor.getString(11));
                    clientContacts.setAddress(!cursor.isNull(12) ? cursor.getString(12).toLowerCase() : null);
                    clientContacts.setColor(cursor.getString(14));
                    clientContacts.setTeamLeadId(cursor.getLong(15));

                    // A skills lookup through UserSkillsRepo runs once for each row with a
                    // non-null uniqueid.
                    if(contactUniqueId != null) {
                        clientContacts.setUserSkills(new UserSkillsRepo().getUserSkills(contactUniqueId, null, null, null, 0, 0));
                    }

                    contactsList.add(clientContacts);
                } while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }

        return contactsList;
    }

    /**
     * Deletes every listed id inside one transaction. Each array element must hold a numeric "id".
     * If any step throws, setTransactionSuccessful is never reached, so endTransaction rolls back
     * all deletions.
     */
    public void deleteContact(JSONArray deletedContacts) throws JSONException, IOException {

        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        try {
            int j = 0;
            while(j < deletedContacts.length()) {
                deleteItem(deletedContacts.getJSONObject(j).getLong("id"),db);
                j++;
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Work teams are not in this filter list, so they never match a barcode.
     */
    public List<ClientContactsDetails> getContactInfoForBarCode(String filterResultsJSON, String barCode, String folderUniqueId) throws JSONException {
        String[] filters = {"allowContact", "allowIQAccount", "allowCompany", "allowCompanyLocation"};
        StringBuilder queryToExecute = new StringBuilder();
        JSONObject jsonObjFilters = new JSONObject(filterResultsJSON);
        String filterResultsBy = jsonObjFilters.getString("filterResultsBy");
        String sqlQuery = "";

        // Project-team mode matches the barcode with lower() on both sides, so case does not
        // matter there.
        if (filterResultsBy.equalsIgnoreCase("projectteam")) {
            sqlQuery = filterResultsByProjectTeam(folderUniqueId, barCode, true);
        }

        else {

            // Same UNION building as getContactsList, so at least one flag must be true here as
            // well.
            for (int i = 0; i < 4; i++) {
                String filterTable = filters[i];
                if (jsonObjFilters.has(filterTable) && jsonObjFilters.getBoolean(filterTable)) {
                    queryToExecute.append(buildContactsQueryForBarCode(filterTable, barCode));
                    queryToExecute.append(" UNION ");
                }
            }


            String contactsquery = queryToExecute.substring(0, queryToExecute.lastIndexOf("UNION"));
            // Other modes keep only rows whose barcode column equals the escaped barcode exactly.
            sqlQuery = String.format("select * from (%s) where (barcode = '%s')", contactsquery.concat(" order by contactType, contactName"), escapeSqlText(barCode));
        }

        return executeQuery(sqlQuery);
    }

    /**
     * Builds one SELECT of the users who are team members of the project that the given folder
     * belongs to. The barcode flag chooses an exact, case-insensitive barcode match on searchText
     * instead of the LIKE search.
     */
    private String filterResultsByProjectTeam(String folderId, String searchText, boolean doesBarcodeSearch) {
        boolean isContactHavingBarCodeField = IQUtils.isFieldExist(getWritableDb(), TABLE_CONTACTS, "barcode");

        IQUtils.isFieldExist(getWritableDb(), "users", "barcode");
        String userHavingBarCodeField = "";

        // Whether u.barcode is projected here depends on the check against the contacts table.
        if (isContactHavingBarCodeField) {
            userHavingBarCodeField = ", u.barcode as barcode ";
        }

        String escapedSearchText = escapeSqlText(searchText);

        String searchTextFilter = "";
        // An empty searchText adds no filter, so every member of the folder's project is returned.
        if(searchText.length() > 0){
            searchTextFilter = searchText.length() > 0 ? String.format(" and (u.lastname like '%%%s%%' OR u.firstname like '%%%s%%' "+
                            "OR c.name like '%%%s%%' OR u.emailid like '%%%s%%' ) ", escapedSearchText, escapedSearchText, escapedSearchText, escapedSearchText)
                                : searchTextFilter;
        }

        // The first format argument "' '" builds lastname || ' ' || firstname, and the second sets
        // the contact type to the Administration.User kind for every row.
        String sqlQuery = doesBarcodeSearch ? String.format("select u.id as contactId, u.lastname || %s || u.firstname as contactName,"
                + " c.name as contactCompany, u.emailid as emailid, ' ' as globalid, ' ' as uniqueid,  %s  as contactType %s , "
                + " u.lastname as lastname, u.thumbnail as profileImg, u.phone as phone , u.mobile as mobile,"
                + " ' ' as address, '' as organizationid, '' as color, '' as leadId  from users u join company c on c.id = u.companyid "
                + "JOIN projectteammembers pm on pm.contactid = u.id JOIN folders f on f.project = pm.projectid "
                + "where f.id = '%s' and lower(barcode) = lower('%s')  ", "' '",
                "'1_InQuest.Administration.User'", userHavingBarCodeField, escapeSqlText(folderId), escapedSearchText)
                : String.format("select u.id as contactId, u.lastname || %s || u.firstname as contactName, c.name as contactCompany,"
                        + " u.emailid as emailid, ' ' as globalid, ' ' as uniqueid,  %s  as contactType %s , "
                        + " u.lastname as lastname, u.thumbnail as profileImg, u.phone as phone, "
                        + "u.mobile as mobile, ' ' as address, '' as organizationid, '' as color, '' as leadId  "
                        + "from users u join company c on c.id = u.companyid JOIN projectteammembers pm on pm.contactid = u.id"
                        + " JOIN folders f on f.project = pm.projectid where f.id = '%s' %s  ", "' '",
                        "'1_InQuest.Administration.User'", userHavingBarCodeField, escapeSqlText(folderId), searchTextFilter);

        return sqlQuery;
    }

    /**
     * Returns an unfiltered SELECT for one filter name, or an empty string for a name not handled
     * by the switch. Here the barcode column is always projected; the caller adds the barcode
     * condition.
     */
    private String buildContactsQueryForBarCode(String filterName, String barCode) {
        String sqlQuery = "";

        switch(filterName) {
            case "allowContact":
                //Get Result for contact
                sqlQuery = "select ct.id as contactId, ct.lastname || \" \"|| ct.firstname as contactName, "
                        + "c.name as contactCompany, ct.email as emailid, ' ' as globalid, ' ' as uniqueid, "
                        + " '1_InQuest.Administration.Contact' as contactType , ct.barcode as barcode, ' ' as lastname,"
                        + " ct.thumbnail as profileImg, ct.phone as phone , ct.mobile as mobile, ' ' as address , '' as organizationid, '' as color, '' as leadId from contacts ct"
                        + " join company c on c.id = ct.companyid ";


                break;
            case "allowIQAccount":
                //Get Result for iq accounts
                sqlQuery = "select u.id as contactId, u.lastname || \" \" || u.firstname as contactName, "
                        + "c.name as contactCompany, u.emailid, u.globalid, u.uniqueid as uniqueid, "
                        + "'2_InQuest.Security.User' as contactType, u.barcode as barcode, ' ' as lastname, "
                        + "u.thumbnail as profileImg, u.phone as phone , u.mobile as mobile, ' ' as address, '' as organizationid, '' as color, '' as leadId from users u join company c on c.id = u.companyid ";

                break;
            case "allowCompany":
            case "allowCompanyLocation":
                //Get Result for company
                sqlQuery = "select c.id as contactId, c.name as contactName, ' ' as contactCompany , "
                        + " ' ' as emailid, ' ' as globalid, ' ' as uniqueid , "
                        + "'3_InQuest.Security.Company' as contactType, ' ' as barcode, ' ' as lastname, "
                        + "' ' as profileImg, ' ' as phone , ' ' as mobile, ' ' as address, '' as organizationid, '' as color, '' as leadId  from company c ";

                break;
        }

        return sqlQuery;
    }

    /**
     * Uses the database passed in, so inside deleteContact each delete belongs to that one
     * transaction. Deleting an id that does not exist changes nothing.
     */
    public void deleteItem(long lid, SQLiteDatabase db) {
        db.delete(TABLE_CONTACTS, KEY_ID + " = ?", new String[] { String.valueOf(lid)});
        Log.d("deleteContact", String.valueOf(lid));
    }

    /**
     * Returns a count(*) query for one filter name, or an empty string for a name not handled by
     * the switch.
     */
    private String buildContactsQueryForCount(String filterName) {
        String sqlQuery = "";

        switch(filterName) {
            case "allowContact":
                //Get Result for contact
                sqlQuery = "select count(*) as count  from contacts ct join company c on c.id = ct.companyid ";
                break;
            case "allowIQAccount":
                //Get Result for iq accounts
                sqlQuery = "select count(*) as count from users u join company c on c.id = u.companyid ";
                break;
            case "allowCompany":
            case "allowCompanyLocation":
                //Get Result for company
                sqlQuery = "select count(*) as count from company c ";
                break;
        }

        return sqlQuery;
    }

    /**
     * Counts the rows the listing would produce for the same flags, but with no search text, no
     * group filter and company id 0. Because the count runs over the UNION, duplicate company rows
     * are counted once.
     */
    public int getTotalContactsListCount(String filterResultsJSON , String folderUniqueId) throws JSONException {
        int rowCount = 0;
        String[] filters = { "allowContact", "allowIQAccount", "allowCompany", "allowCompanyLocation", "allowWorkTeam" };
        StringBuilder queryToExecute = new StringBuilder();
        JSONObject jsonObjFilters = new JSONObject(filterResultsJSON);
        String filterResultsBy = jsonObjFilters.getString("filterResultsBy");
        String sqlQuery = "";

        if (filterResultsBy!= null && filterResultsBy.equalsIgnoreCase("projectteam")) {
            // Project-team mode counts distinct users in the folder's project, without any search
            // filter.
            sqlQuery = String.format("select distinct u.id as contactId, u.lastname || ' ' || u.firstname as contactName, "
                    + "c.name as contactCompany,  '1_InQuest.Administration.User'  as contactType ,' ' as useruniqueid, "
                    + "u.lastname as lastname, u.thumbnail as profileImg from users u join company c on c.id = u.companyid "
                    + "JOIN projectteammembers pm on pm.contactid = u.id JOIN folders f on f.project = pm.projectid "
                    + "where f.id = '%s'  ", escapeSqlText(folderUniqueId));
            sqlQuery = String.format("select count(*) as count from (%s)", sqlQuery);
        }
        else {
            // At least one flag must be true, for the same substring reason as in getContactsList.
            for (int i = 0; i < 5; i++) {
                String filterTable = filters[i];
                if (jsonObjFilters.has(filterTable) && jsonObjFilters.getBoolean(filterTable)) {
                    queryToExecute.append(buildContactsQuery(filterTable, 0, null, ""));
                    queryToExecute.append(" UNION ");
                }
            }

            String contactsquery = queryToExecute.substring(0, queryToExecute.lastIndexOf("UNION"));

            if(jsonObjFilters.getBoolean("FilterByCurrentUsrCmp")) {
                sqlQuery = String.format("select count(*) as count from (%s) "
                        + " where contactCompany like '%%%s%%' ", contactsquery, escapeSqlText(AppUser.getCurrentUser().getCompanyname()));
            } else {
                sqlQuery = String.format("select count(*) as count from (%s) ", contactsquery);
            }
        }

        Cursor cursor = this.getReadableDb().rawQuery(sqlQuery, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    // Adds up the count column of every row returned; a count(*) query gives a
                    // single row.
                    rowCount += cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }

        return rowCount;
    }

    /**
     * Looks in the contacts table first and falls back to the users table. It never returns null:
     * with no match it returns an empty ClientContactsDetails, otherwise the first matching row.
     */
    public ClientContactsDetails getContactDetails(String contactId, String contactEmail) {
        List<ClientContactsDetails> contactsList;
        ClientContactsDetails clientContactDetails = null;
        String additionalFilters = "";

        clientContactDetails = new ClientContactsDetails();

        // A non-empty id takes precedence over the email; the email is used only when the id is
        // empty.
        if (!IQUtils.empty(contactId)) {
            additionalFilters = String.format(" ct.id = '%s' ", escapeSqlText(contactId));
        }
        else if (!IQUtils.empty(contactEmail)) {
            additionalFilters = String.format(" ct.email = '%s' ", escapeSqlText(contactEmail));
        }

        String temp = String.format("select ct.id as contactId, ct.lastname || %s || ct.firstname as contactName, "
                + " c.name as contactCompany, ct.email as emailid, ' ' as globalid, ' ' as uniqueid, "
                + " '1_InQuest.Administration.Contact' as contactType, ct.barcode as barcode, ' ' as lastname, "
                + "ct.thumbnail as profileImg, ct.phone as phone , ct.mobile as mobile, '' as address, '' as organizationid, '' as color, '' as leadId  from contacts ct join company c"
                + " on c.id = ct.companyid where %s ", "' '", additionalFilters);

        contactsList = executeQuery(temp);

        // The users query runs only when the contacts table gave no row, using the same
        // id-or-email choice.
        if (contactsList.size() <= 0) {

            if (!IQUtils.empty(contactId)) {
                additionalFilters = String.format(" u.id = '%s' ", escapeSqlText(contactId));
            }

            else if (!IQUtils.empty(contactEmail)) {
                additionalFilters = String.format(" u.emailid = '%s' ", escapeSqlText(contactEmail));
            }

            temp = String.format("select u.id as contactId, u.lastname || %s || u.firstname as contactName, "
                    + " c.name as contactCompany, u.emailid, u.globalid, u.uniqueid as uniqueid, "
                    + " '2_InQuest.Security.User' as contactType, u.barcode as barcode, ' ' as lastname, "
                    + "u.thumbnail as profileImg, u.phone as phone , u.mobile as mobile, '' as address, '' as organizationid, '' as color, '' as leadId "
                    + "  from users u join company c on c.id = u.companyid where %s ", "' '", additionalFilters);
            

            contactsList = executeQuery(temp);
        }

        if (contactsList.size() > 0) {
                clientContactDetails = contactsList.get(0);
         }

        return clientContactDetails;
    }
}
