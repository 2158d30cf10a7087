/*
 * Maintains project team membership rows and reads them back joined with users and company to
 * build ClientTeamMemberDetails. Inserts go through the inherited row queue, while updates and
 * deletes hit the writable database directly. Bulk deletes share one transaction by passing the
 * same database handle to each single delete. The member query probes the users table for optional
 * columns and puts null placeholders in their place, so cursor positions stay fixed whatever the
 * schema holds. When IQUtils.is20AndAboveZone is true, each member is filled in from several other
 * repositories, with one set of lookups per row.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientTeamMemberDetails;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.ProjectTeamMember;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectTeamMembersRepo extends SyncBaseRepo {

    // ProjectTeamMembers table name
    private static final String TABLE_PROJECT_TEAM_MEMBERS = "projectteammembers";

    // ProjectTeamMembers Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_PROJECTID = "projectid";
    private static final String KEY_CONTACTID = "contactid";
    private static final String KEY_PROJECT_GROUPS = "projectgroups";
    private static final String KEY_TYPE = "type";

    /**
     * Queues a new membership row, including its id, through the inherited addRowToQueue rather
     * than inserting it here.
     */
    public void addProjectTeamMember(ProjectTeamMember projectTeamMember){

        ContentValues values = new ContentValues();
        values.put(KEY_ID, projectTeamMember.getId());

        values.put(KEY_PROJECTID, projectTeamMember.getProjectId());
        values.put(KEY_CONTACTID, projectTeamMember.getContactId());
        values.put(KEY_TYPE, projectTeamMember.getType());
        values.put(KEY_PROJECT_GROUPS, projectTeamMember.getProjectGroups());

        super.addRowToQueue(values);
    }

    /**
     * Overwrites the project, contact, type and groups of the row with this id, leaving the id
     * itself alone. Returns the number of rows changed, which is 0 when the id is unknown.
     */
    public int updateProjectTeamMember(ProjectTeamMember projectTeamMember){

        SQLiteDatabase db = this.getWritableDb();
        ContentValues values = new ContentValues();
        values.put(KEY_PROJECTID, projectTeamMember.getProjectId());
        values.put(KEY_CONTACTID, projectTeamMember.getContactId());
        values.put(KEY_TYPE, projectTeamMember.getType());
        values.put(KEY_PROJECT_GROUPS, projectTeamMember.getProjectGroups());

        int i = db.update(TABLE_PROJECT_TEAM_MEMBERS, //table
                values,                               // column/value
                KEY_ID+" = ?",                  // where
                new String[] { String.valueOf(projectTeamMember.getId()) }); //selection args

        return i;
    }

    /**
     * page is used directly as a row offset, so page 20 with pagesize 10 returns rows 21 to 30,
     * and a pagesize of 0 or less drops the limit entirely. Members without a matching user or
     * company row are excluded by the inner joins.
     */
    public List<ClientTeamMemberDetails> getProjectTeamMembers(long projectid, String searchText, int page, int pagesize){
            List<ClientTeamMemberDetails> teamMemberDetailsList = new LinkedList<ClientTeamMemberDetails>();


            boolean hasRtlsId = checkIfColumnExists("users", "rtlsid");
            boolean hasWorkPlannerCategory = checkIfColumnExists("users", "workplannercategory");

            // When users has no rtlsid column, the select still yields a null at position 5, so
            // every later index stays the same.
            String rtlsid = hasRtlsId ? " u.rtlsid " : " null as rtlsid ";
            String rtlsMemberFields = "";
            String rtlsCondition = "";

            // The category columns always occupy positions 13 and 14; without workplannercategory
            // they are null literals and no join to workplannercategories is added.
            if(hasWorkPlannerCategory) {
                rtlsMemberFields = ", u.workplannercategory as wpcategoryid, wpc.name as wpcategoryname";
                rtlsCondition = "left join workplannercategories wpc on wpc.id = u.workplannercategory ";
            }else{
                rtlsMemberFields = ",null as wpcategoryid, null as wpcategoryname";
            }


            String queryForTeamMembers = "select u.id, u.uniqueid, u.firstname, u.lastname, u.emailid, " + rtlsid +", u.thumbnail, u.phone, u.barcode, u.active, u.iscontact, u.userpermissiontype, c.uniqueid " + rtlsMemberFields + " from projectteammembers pt "
                    + "join users u on u.id= pt.contactid  join company c on c.id = u.companyid " + rtlsCondition;
            queryForTeamMembers += String.format("where pt.projectid = %d" , projectid);
            String[] args = null;
            // The parentheses keep the OR inside the project condition, so a name match from
            // another project cannot get in; the same text is bound twice, once per name column.
            if (!searchText.isEmpty()) {
                queryForTeamMembers+= " and " + "( u.firstname like ? or  u.lastname  like ? ) ";
                args = new String[] { "%" + searchText + "%", "%" + searchText + "%" };
            }

            queryForTeamMembers += (pagesize > 0 ? " limit " + page + "," + pagesize : "");
            SQLiteDatabase db = this.getReadableDb();

            Cursor cursor = db.rawQuery(queryForTeamMembers, args);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        //SOme columns are not avbale in old versions (users table has rtlsid)
                        ClientTeamMemberDetails teamMember = new ClientTeamMemberDetails();

                        long userid = cursor.getLong(0);
                        teamMember.setId(userid);
                        teamMember.setUniqueId(cursor.getString(1));
                        teamMember.setFirstName(cursor.getString(2));
                        teamMember.setLastName(cursor.getString(3));
                        teamMember.setEmail(cursor.getString(4));
                        teamMember.setRtlsId(cursor.getString(5));
                        teamMember.setThumbnailUrl(cursor.getString(6));
                        teamMember.setPhone(cursor.getString(7));
                        teamMember.setBarCode(cursor.getString(8));
                        teamMember.setStatus(cursor.getInt(9));
                        teamMember.setContact(cursor.getInt(10) == 1);
                        teamMember.setUserPermissionType(cursor.getInt(11));

                        // Each lookup below runs its own query per member, so a page of n members
                        // issues about 5n extra queries. The user id from column 0 keys company,
                        // teams and security groups, the user uniqueid from column 1 keys skills,
                        // and the company uniqueid from column 12 keys trades.
                        if(IQUtils.is20AndAboveZone()) {
                            CompanyRepo cr = new CompanyRepo();
                            teamMember.setCompany(cr.getCompanyDetails(cursor.getLong(0)));

                            WorkTeamsRepo wt = new WorkTeamsRepo();
                            teamMember.setTeams(wt.getWorkTeams(cursor.getLong(0)));

                            UserRepo ur = new UserRepo();
                            teamMember.setSecurityGroups(ur.getUserSecurityGroups(cursor.getLong(0)));

                            UserSkillsRepo usr = new UserSkillsRepo();
                            teamMember.setSkills(usr.getUserSkills(cursor.getString(1), null, null, null, 0, 0));

                            CompanyTradesRepo ctr = new CompanyTradesRepo();
                            teamMember.setTrades(ctr.getCompanyTrades(cursor.getString(12), false));

                            teamMember.setCategoryId(cursor.getLong(13));
                            teamMember.setCategoryName(cursor.getString(14));
                        }

                        teamMemberDetailsList.add(teamMember);
                    } while (cursor.moveToNext());
                }
            }finally{
                cursor.close();
            }
            return teamMemberDetailsList;
        }

    /**
     * Deletes every member whose id is listed, all inside one transaction on the same handle. If
     * any element has no id, JSONException is thrown and none of the deletes are kept.
     */
    public void deleteProjectTeamMember(JSONArray jsonArray) throws JSONException, IOException {
        SQLiteDatabase db = this.getWritableDb();
        db.beginTransaction();
        try {
            for(int i =0; i< jsonArray.length(); i++){
                JSONObject obj = jsonArray.getJSONObject(i);
                deleteItem(obj.getLong("id"), db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes on the caller's database handle, so the work joins whatever transaction the caller
     * has open; finding no matching row is not an error.
     */
    public void deleteItem(long id,  SQLiteDatabase db) {
        db.delete(TABLE_PROJECT_TEAM_MEMBERS, //table name
                KEY_ID + " = ?",  // selections
                new String[] { String.valueOf(id) }); //selections args

        Log.d("deleteProjectTeamMember", String.valueOf(id));

    }

        /**
         * Supplies this repository's table name to SyncBaseRepo.
         */
        @Override
        public String getTableName() {
            return TABLE_PROJECT_TEAM_MEMBERS;
        }

}
