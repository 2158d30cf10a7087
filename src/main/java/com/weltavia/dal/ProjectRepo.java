/*
 * Reads and writes the local projects table and joins it with folders, smartapps, smartitems and
 * optionally users to build ClientProject and ProjectFiles objects for display. New projects are
 * not inserted here; addProject hands them to the inherited addRowToQueue, while deletes run
 * straight against the writable database. The project queries probe for optional columns before
 * building their SQL: createdby in both, and pmouid and lastaccesseddate in the list query. They
 * then read cursor columns by position, so the select list order and the reading order must stay
 * in step. Settings are kept per project as JSON text and parsed on read.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientProject;
import com.weltavia.clientmodel.ProjectFiles;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.Project;
import com.weltavia.service.Configuration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectRepo extends SyncBaseRepo {

    // Projects table name
    private static final String TABLE_PROJECTS = "projects";


    // Projects Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_PATH = "path";
    private static final String KEY_SMARTAPP = "smartapp";
    private static final String KEY_UNIQUEID = "uniqueid";
    private static final String KEY_CREATEDON = "createdon";
    private static final String KEY_LAST_ACCESSED_DATE = "lastaccesseddate";
    private static final String KEY_PMOID = "pmoid";
    private static final String KEY_PMOUID = "pmouid";
    private static final String KEY_SETTINGS = "settings";

    private static final String[] COLUMNS = { KEY_ID, KEY_SMARTAPP, KEY_NAME, KEY_DESCRIPTION, KEY_PATH, KEY_UNIQUEID, KEY_CREATEDON, KEY_PMOID };


    /**
     * Copies the server Project fields into column values and passes them to the inherited queue
     * instead of inserting; the settings, pmouid and lastaccesseddate columns are not filled here.
     */
    public void addProject(Project project){

        Log.d("Project", project.toString());
        ContentValues values = new ContentValues();
        values.put(KEY_ID, project.getId());
        values.put(KEY_SMARTAPP, project.getSmartapp());
        values.put(KEY_NAME, project.getName());
        values.put(KEY_DESCRIPTION, project.getDescription());
        values.put(KEY_PATH, project.getPath());
        values.put(KEY_UNIQUEID, project.getUniqueid());
        values.put(KEY_CREATEDON, project.getCreatedOn());
        values.put(KEY_PMOID, project.getPmoid());

        super.addRowToQueue(values);
    }


    /**
     * Returns one page of projects whose smartapp type is 'project', optionally narrowed by a name
     * substring. offSet is a row offset, not a page number: offSet 20 with rowCount 10 yields
     * result rows 21 to 30. Only projects with a matching folder and smartapp row appear because
     * those are inner joins; smartitems and users are left joins, so their columns may be null.
     */
    public Iterable<ClientProject>  getProjectList(int offSet, int rowCount, String filter ) {


        List<ClientProject> projectList = new LinkedList<ClientProject>();
        // When the createdby check succeeds, the users join adds firstname and lastname as columns
        // 10 and 11, which the reading loop picks up only under the same flag.
        boolean userFilter = IQUtils.isFieldExist(this.getWritableDb(),"projects","createdby");
        boolean smartItemUniqueIdFilter = checkIfColumnExists("projects", "pmouid");
        // Column 8 comes from projects.pmouid when that column exists, otherwise from the id of
        // the smartitem whose objectid equals the project's pmoid.
        String uniqueIdFilter = String.format(" %s", smartItemUniqueIdFilter ? "p.pmouid" : "s.id");

        String queryForProjects = userFilter ? " select p.id, p.pmoid, f.smartapp, p.name, p.description, p.path, sa.uniqueid, p.createdon, "
                + uniqueIdFilter +", s.stage, u.firstname, u.lastname  from projects p  join folders f on f.id=p.id "
                + "left join users u on u.id = p.createdby  left join smartitems s on s.objectid = p.pmoid join smartapps sa on sa.id=f.smartapp"
                + " where sa.type = 'project'"
                : " select p.id, p.pmoid, f.smartapp, p.name, p.description, p.path, sa.uniqueid, p.createdon, "
                + uniqueIdFilter +", s.stage  from projects p  join folders f on f.id=p.id "
                + "left join smartitems s on s.objectid = p.pmoid join smartapps sa on sa.id=f.smartapp"
                + " where sa.type = 'project'";

        String[] args = null;
        // A blank or all-space filter adds no condition; otherwise the text is bound as a
        // parameter wrapped in %, so "tow" matches "Water Tower".
        if(!filter.trim().isEmpty()){
            queryForProjects +=  " and p.name like ?";
            args = new String[] { "%" + filter + "%" };
        }

        // The most recently accessed projects come first when the lastaccesseddate column exists;
        // otherwise names sort alphabetically, ignoring case.
        queryForProjects += checkIfColumnExists("projects", "lastaccesseddate") ? " order by p.lastaccesseddate desc"
                : " order by lower(p.name) asc" ;
        // SQLite reads "LIMIT a,b" as skip a rows, then return at most b.
        queryForProjects += " LIMIT " + offSet  + "," + rowCount ;

        SQLiteDatabase db = this.getReadableDb();

        Cursor cursor = db.rawQuery(queryForProjects, args);

        // The pattern is applied to createdon taken as epoch milliseconds, in the device's default
        // time zone.
        DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        try {
            if (cursor.moveToFirst()) {
                do {
                    ClientProject project = new ClientProject();
                    // i walks the select list in order: 0 id, 1 pmoid, 2 smartapp, 3 name, 4
                    // description, 5 path, 6 uniqueid, 7 createdon, 8 pmouid, 9 stage. Adding or
                    // reordering a selected column means changing this sequence too.
                    int i =0;
                    int temp = cursor.getInt(i);
                    project.setId(temp);
                    i++;
                    project.setPmoid(cursor.getString(i));
                    i++;
                    temp =  cursor.getInt(i);
                    project.setSmartapp(temp);
                    i++;
                    String stemp = cursor.getString(i);
                    project.setName(stemp);
                    i++;
                    project.setDescription(cursor.getString(i));
                    i++;
                    project.setPath(cursor.getString(i));
                    i++;
                    project.setUniqueid(cursor.getString(i));
                    i++;
                    long ltemp = cursor.getLong(i);
                    project.setCreatedOn(ltemp);
                    i++;
                    project.setPmoUniqueId(cursor.getString(i));
                    i++;
                    // Column 7 is createdon again, read here by fixed index because i has already
                    // moved on to 9.
                    project.setCreatedOnString(formatter.format(cursor.getLong(7)));
                    // The group key is the upper-cased first letter of the name, so "alpha" gives
                    // "A"; an empty name gives null.
                    project.setGroupString(stemp.length()>0? stemp.substring(0, 1).toUpperCase(): null);

                    // The thumbnail path is built from the project id under the current zone's
                    // smartapp image folder, and the same path serves as both the project image
                    // and the icon.
                    String img = String.format("%s%s", Configuration.getCurrentZoneSmartAppImagesFolder(), "/thumbnail/" + String.valueOf(project.getId()) + "/icon.png");
                    project.setProjectImgSrc(img);
                    project.setIconImgSrc(img);
                    project.setStage(cursor.getString(i));
                    i++;

                    // i is 10 at this point, so i+1 reads lastname and i reads firstname, matching
                    // this query's select order firstname, lastname.
                    if (userFilter){
                        // "lastname, firstname"
                        project.setCreatedBy(String.format("%s, %s", cursor.getString(i+1), cursor.getString(i)));
                    }

                    projectList.add(project);
                } while (cursor.moveToNext());
            }
        }finally{
            cursor.close();
        }
        return projectList;

    }



    /**
     * Lists the project's smartitems with its pmoid, those whose name holds the search text when
     * one is given. The inner join on mdhashes drops items that have no hash row.
     */
    public List<ProjectFiles> getProjectFiles(String projectid, String whereClause) {
        // Each smartitem is tied to a project through its parent folder's project column; the
        // where on p.id also drops rows for which the left joins to folders or projects found
        // nothing.
        String queryForFiles = "select s.id,s.objectid, s.createddate, s.modifieddate, s.name, s.description, s.modifiedby, s.createdby, s.stage, " +
                "s.path, s.smartapp ,sa.uniqueid,s.itemtype, s.filetype , p.pmoid , m.downloadedmd5hash from smartitems s left join smartapps sa on " +
                "sa.id = s.smartapp join mdhashes m on s.objectid = m.streamid left join folders f on f.id = s.parent left join projects p on " +
                "p.id = f.project where p.id = ?";
        String[] queryArgs = new String[]{projectid};
        // Null, empty or blank search text keeps the single project id argument; otherwise a
        // second argument is bound for the name match.
        if (whereClause != null && whereClause.trim().length() > 0) {
            queryForFiles += " and s.name like ?";
            queryArgs = new String[]{projectid, "%" + whereClause + "%"};
        }

        SQLiteDatabase db = this.getReadableDb();

        Cursor cursor = db.rawQuery(queryForFiles, queryArgs);
        List<ProjectFiles> filesList = new LinkedList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    ProjectFiles project = new ProjectFiles();
                    int i = 0;
                    project.setId(cursor.getString(i));
                    i++;
                    project.setObjectId(cursor.getString(i));
                    i++;
                    project.setCreatedDate(IQUtils.convertToDate(cursor.getLong(i)));
                    i++;
                    project.setModifiedDate(IQUtils.convertToDate(cursor.getLong(i)));
                    i++;
                    project.setName(cursor.getString(i));
                    i++;
                    project.setDescription(cursor.getString(i));
                    i++;
                    project.setModifiedBy(cursor.getString(i));
                    i++;
                    project.setCreatedBy(cursor.getString(i));
                    i++;
                    project.setStage(cursor.getString(i));
                    i++;
                    project.setPath(cursor.getString(i));
                    i++;
                    project.setSmartApp(cursor.getString(i));
                    i++;
                    project.setSmartAppUniqueId(cursor.getString(i));
                    i++;
                    // itemtype 2 is the only value mapped to an object type; anything else leaves
                    // it null.
                    project.setObjectType(cursor.getInt(i) == 2 ? "FileAttachment" : null);
                    i++;
                    project.setFileExtension(cursor.getString(i));
                    i++;
                    // Column 14 is the owning project's pmoid read as a long, so every file in the
                    // result carries the same value.
                    project.setPmoId(cursor.getLong(i));
                    i++;
                    project.setMdHash(cursor.getString(i));

                    // The image path uses the project id passed in, so every file shares the
                    // project's thumbnail rather than having one of its own.
                    String img = String.format("%s%s", Configuration.getCurrentZoneSmartAppImagesFolder(), "/thumbnail/" + projectid + "/icon.png");
                    project.setImgSrc(img);


                    filesList.add(project);
                } while (cursor.moveToNext());
            }
        }finally{
            cursor.close();
        }
        return filesList;

    }


    /**
     * Deletes each project whose id appears in the array's objects, inside one transaction. A
     * missing or non-integer id throws JSONException before setTransactionSuccessful, so
     * endTransaction closes the transaction unmarked and the deletes are rolled back.
     */
    public void deleteProjectData(JSONArray jsonArray) throws JSONException {

        SQLiteDatabase db = this.getWritableDb();

        db.beginTransaction();
        try {
            for(int i =0 ; i< jsonArray.length(); i++){
                JSONObject obj = jsonArray.getJSONObject(i);
                deleteProject(obj.getInt("id"));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the row with this id, and finding no matching row is not an error. Only the projects
     * table is touched, not folders or smartitems.
     */
    public void deleteProject(int id) {

        SQLiteDatabase db = this.getWritableDb();

        db.delete(TABLE_PROJECTS, //table name
                KEY_ID + " = ?",  // selections
                new String[] { Integer.toString(id) }); //selections args
    }

    /**
     * Counts every row in projects with no filter; the result stays 0 when no row comes back.
     */
    public int getProjectsCount(){

        String countQuery = "select count(1) from " + TABLE_PROJECTS;
        SQLiteDatabase db = this.getReadableDb();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = 0;
        if (cursor != null)
        try {
            if(cursor.moveToFirst()){
                count = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }

        cursor.close();
        return count;
    }

    /**
     * Returns the project's name, or an empty string when no row has that id or the stored name is
     * null.
     */
    public String getProjectName(long projectId){

        String selectQuery = "select " + KEY_NAME + " from " + TABLE_PROJECTS + " where " + KEY_ID + " = '" + projectId + "'";
        SQLiteDatabase db = this.getReadableDb();
        Cursor cursor = db.rawQuery(selectQuery, null);
        String projectName = "";
        if (cursor != null)
        try {
            if(cursor.moveToFirst()){
                if (cursor.getString(0) != null)
                    projectName = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }

        cursor.close();
        return projectName;
    }


    /**
     * Builds the same ClientProject shape as getProjectList for a single id, without paging,
     * ordering or the smartapp type filter. The list is empty when no row survives the inner joins
     * to folders and smartapps.
     */
    public Iterable<ClientProject>  getProjectDetails(long projectId) {

        boolean userFilter = IQUtils.isFieldExist(this.getReadableDb(),"projects","createdby");

        List<ClientProject> projectDetailsList = new LinkedList<ClientProject>();

        // Unlike the list query, column 8 here is always the matching smartitem's id, never
        // projects.pmouid, and the user columns come in the order lastname, firstname.
        String queryForProjectDetails = userFilter ? String.format("select p.id, p.pmoid, f.smartapp, p.name, p.description, p.path," +
                " sa.uniqueid, p.createdon, s.id as pmouid, s.stage, u.lastname, u.firstname  from projects p " +
                "join folders f on f.id=p.id left join users u on u.id = p.createdby left join smartitems s on s.objectid = p.pmoid " +
                "join smartapps sa on sa.id=f.smartapp where p.id = %d ", projectId)
                : String.format("select p.id, p.pmoid, f.smartapp, p.name, p.description, p.path," +
                " sa.uniqueid, p.createdon, s.id as pmouid, s.stage from projects p " +
                "join folders f on f.id=p.id left join smartitems s on s.objectid = p.pmoid " +
                "join smartapps sa on sa.id=f.smartapp where p.id = %d ", projectId);



        SQLiteDatabase db = this.getReadableDb();

        Cursor cursor = db.rawQuery(queryForProjectDetails, null);

        DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        try {
            if (cursor.moveToFirst()) {
                do {
                    ClientProject project = new ClientProject();
                    int i =0;
                    int temp = cursor.getInt(i);
                    project.setId(temp);
                    i++;
                    project.setPmoid(cursor.getString(i));
                    i++;
                    temp =  cursor.getInt(i);
                    project.setSmartapp(temp);
                    i++;
                    String stemp = cursor.getString(i);
                    project.setName(stemp);
                    i++;
                    project.setDescription(cursor.getString(i));
                    i++;
                    project.setPath(cursor.getString(i));
                    i++;
                    project.setUniqueid(cursor.getString(i));
                    i++;
                    long ltemp = cursor.getLong(i);
                    project.setCreatedOn(ltemp);
                    i++;
                    project.setPmoUniqueId(cursor.getString(i));
                    i++;
                    project.setCreatedOnString(formatter.format(cursor.getLong(7)));
                    project.setGroupString(stemp.length()>0? stemp.substring(0, 1).toUpperCase(): null);

                    String img = String.format("%s%s", Configuration.getCurrentZoneSmartAppImagesFolder(), "/thumbnail/" + String.valueOf(project.getId()) + "/icon.png");
                    project.setProjectImgSrc(img);
                    project.setIconImgSrc(img);
                    project.setStage(cursor.getString(i));
                    i++;

                    // With lastname at column 10 and firstname at 11, the same i+1, i pattern used
                    // in the list produces the reverse name order.
                    if (userFilter){
                        // "firstname, lastname"
                        project.setCreatedBy(String.format("%s, %s", cursor.getString(i+1), cursor.getString(i)));
                    }

                    projectDetailsList.add(project);
                } while (cursor.moveToNext());
            }
        }finally{
            if (cursor!= null)
                cursor.close();
        }
        return projectDetailsList;
    }


    /**
     * Reads the settings text for one project and parses it as JSON. A missing row, a null value
     * or an exception while reading all yield an empty JSONObject. Text that is not valid JSON
     * makes the constructor throw JSONException to the caller.
     */
    public JSONObject getProjectSettings(long projectId) throws JSONException {

        String queryForSettings =  String.format("select p.settings from projects p where p.id = %d", projectId);

        SQLiteDatabase db = this.getReadableDb();

        Cursor cursor = db.rawQuery(queryForSettings, null);
        String settings = null;
        try{
            if (cursor != null && cursor.moveToFirst()){
                settings =  cursor.getString(0);
            }
        }catch (Exception e){
            Log.d("getProjectSettings", e.getMessage());
        }
        finally{
            cursor.close();
        }

        return settings != null? new JSONObject(settings): new JSONObject();
    }

    /**
     * Returns the "daily" object from the project settings, or null when that key is absent or is
     * not a JSON object.
     */
    public JSONObject getProjectDailySettings(long projectId) throws JSONException {

        return getProjectSettings(projectId).optJSONObject("daily");
    }

    /**
     * Supplies this repository's table name to SyncBaseRepo.
     */
    @Override
    public String getTableName() {
        return TABLE_PROJECTS;
    }
}
