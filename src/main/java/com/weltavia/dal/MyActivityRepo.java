/*
 * Stores and reads the user's activity entries in the myactivities table. Writes go through the
 * base class's row queue. Reads join myactivities to smart items, smart apps and folders and
 * return one page of ClientMyActivity objects. getAllMyActivities leaves the page size and a
 * filtered flag in instance fields that getMyActivityCount reads, so counts are only meaningful
 * after the same instance has loaded a page. Activity ids are read and written only when the
 * activityid column exists or the server version is 16.9 or higher.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientMyActivity;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.MyActivity;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyActivityRepo extends SyncBaseRepo {

  //table name
  private static final String TABLE_MYACTIVITIES = "myactivities";
  public static final String MYACTIVITY_BADGE_COUNT = "myActivitiesBadgeCount";

  //table column names
  private static final String KEY_ID = "id";
  private static final String KEY_NAME = "name";
  private static final String KEY_STAGE = "stage";
  private static final String KEY_DESCRIPTION = "description";
  private static final String KEY_DUEDATE = "duedate";
  private static final String KEY_PATH = "path";
  private static final String KEY_ACTIVITY_ID = "activityid";

  private static final String[] COLUMNS = {KEY_ID, KEY_NAME, KEY_DESCRIPTION, KEY_STAGE, KEY_DUEDATE, KEY_PATH,KEY_ACTIVITY_ID};
  private int countValue = 0;
  /**
   * False only after an ungrouped query with no smart app, stage or search filter;
   * getMyActivityCount then counts beyond the page.
   */
  private boolean isFiltered = true;
  /**
   * Read once per instance, so the 16.9 checks below use the version that was current when the
   * repository was built.
   */
  private Double mServerVersion = IQUtils.GetServerVersionAsDouble();



  /**
   * adds my activity entry to the sync queue
   * @param myactivity activity to queue
   */
  public void addMyActivity(MyActivity myactivity) {
    // Without the activityid column and with an older server, only id and due date are queued.
    boolean isActvityIdColumnExists = IQUtils.isFieldExist(getWritableDb(), TABLE_MYACTIVITIES, KEY_ACTIVITY_ID);
    ContentValues values = new ContentValues();
    values.put(KEY_ID, myactivity.getId());
    values.put(KEY_DUEDATE, myactivity.getDueDate());
    if(isActvityIdColumnExists || (mServerVersion >= 16.9f))
      values.put(KEY_ACTIVITY_ID, myactivity.getActivityId());
    super.addRowToQueue(values);
  }


  public Iterable<ClientMyActivity> getAllMyActivities(int skip,int top,String sortBy,String orderBy,String groupBy,String searchWhat,String smartAppId,long projectId,String stage) {
    List<ClientMyActivity> activities = new LinkedList<ClientMyActivity>();
    List<String> args = new LinkedList<String>();
    // Reset on each call so an earlier unfiltered query does not carry into this one's count.
    this.isFiltered = true;

    // Null or empty means no smart app filter; a non-numeric value makes parseDouble throw.
    double dSmartappId = 0;
    if (smartAppId != null && !smartAppId.isEmpty())
      dSmartappId = Double.parseDouble(smartAppId);

    boolean isActvityIdColumnExists = IQUtils.isFieldExist(getWritableDb(),TABLE_MYACTIVITIES,KEY_ACTIVITY_ID);
    String query="";
    // Ungrouped listing. Filters apply in priority order: smart app, then stage, then search text,
    // so a positive smart app id ignores stage. A stage that is null, empty or the text null
    // counts as absent.
    if(groupBy.equalsIgnoreCase("None")|| groupBy.equals("")) {
      if(isActvityIdColumnExists||(mServerVersion >= 16.9f)) {
        query = "select i.id, i.name, i.description, i.stage, a.duedate, i.path, i.smartApp, sa.uniqueid , " +
                " a.name as activityname, a.activityid as activityid from smartitems i " +
                " join myactivities a on a.id = i.objectid " +
                " left join smartapps sa on sa.id = i.smartapp join folders f on f.id = i.parent ";
      }
      else {
        query = "select i.id, i.name, i.description, i.stage, a.duedate, i.path, i.smartApp,  sa.uniqueid ," +
                "a.name as activityname   from smartitems i " +
                " join myactivities a on a.id = i.objectid " +
                " left join smartapps sa on sa.id = i.smartapp  join folders f on f.id = i.parent ";
      }
      if (dSmartappId > 0) {
        if (!searchWhat.isEmpty()) {
          // Search text is wrapped in % for a substring LIKE match and bound once for description
          // and once for name, so searching pump binds %pump% twice.
          query += " where (i.description like ? or  i.name like ?) and i.smartapp =" + smartAppId;
          args.add("%" + searchWhat + "%");
          args.add("%" + searchWhat + "%");
        }
        else
          query += " where i.smartapp=" + smartAppId;
        // A projectId of 0 or 1 means no project filter; above 1 keeps only items whose parent
        // folder is in that project.
        if (projectId > 1)
          query += String.format(" and f.project= %s", projectId);
      } else if (stage != null && !stage.isEmpty() && !stage.equals("null")) {
        query += " where i.stage= ?";
        args.add(stage);
        if (!searchWhat.isEmpty()) {
          query += " and (i.description like ? or  i.name like ?)";
          args.add("%" + searchWhat + "%");
          args.add("%" + searchWhat + "%");
        }
        if (projectId > 1)
          query += String.format(" and f.project= %s", projectId);
      } else if (!searchWhat.isEmpty()) {
        query += " where (i.description like ? or  i.name like ?)";
        args.add("%" + searchWhat + "%");
        args.add("%" + searchWhat + "%");
        if (projectId > 1)
          query += String.format(" and f.project= %s", projectId);
      } else {
        this.isFiltered = false;
        if (projectId > 1)
          query += String.format(" where f.project= %s", projectId);
      }
    }
    else
    {
      // Grouped listing with count(*) as totalCount for each group; grouping by activityName
      // groups by i.stage. Search, stage and smart app arguments are not applied here.
      if(groupBy.equalsIgnoreCase("smartApp") || groupBy.equalsIgnoreCase("activityName")) {
        if(isActvityIdColumnExists||(mServerVersion >= 16.9f)) {
          query = "select i.id, i.name, i.description, i.stage,a.duedate, i.path, i.smartApp, sa.uniqueid , " +
                  "a.name as activityname , sa.name as smartAppName, count(*)  as totalCount " +
                  " ,a.activityid as activityid from smartitems i join myactivities a on a.id = i.objectid  " +
                  "left join smartapps sa on sa.id = i.smartapp " +
                  "join folders f on f.id = i.parent ";
        }
        else {
          query = "select i.id, i.name, i.description, i.stage,a.duedate, i.path, i.smartApp, sa.uniqueid , " +
                  "a.name as activityname , sa.name as smartAppName, count(*)  as totalCount " +
                  " from smartitems i join myactivities a on a.id = i.objectid  " +
                  "left join smartapps sa on sa.id = i.smartapp " +
                  "join folders f on f.id = i.parent ";
        }
        if(projectId > 1)
          query+= String.format(" where f.project= %s", projectId);

        if(groupBy.equalsIgnoreCase("smartApp"))
          query +=  " group by i.smartApp ";
        else if(groupBy.equalsIgnoreCase("activityName"))
          query +=  " group by i.stage ";
      }
    }

    // Only duedate and name sort, matched case-insensitively; other values add no order by. LOWER
    // keeps the name order independent of letter case.
    if(orderBy.equalsIgnoreCase("desc")) {
      switch (sortBy.toLowerCase()) {
        case "duedate":
          query += " order by a.duedate desc ";
          break;
        case "name":
           query += " order by LOWER(i.name) desc ";
          break;
      }
    }

    if(orderBy.equalsIgnoreCase("asc"))
    {
      switch (sortBy.toLowerCase()) {
        case "duedate":
          query += " order by a.duedate asc ";
          break;
        case "name":
          query += " order by LOWER(i.name) asc ";
          break;
      }
    }

    // SQLite reads limit a,b as offset a and count b, so skip 20 and top 10 returns rows 21 to 30.
    query += " limit " + skip + "," + top;

    Cursor cursor = getReadableDb().rawQuery(query, args.toArray(new String[0]));
    Log.i("Number of Records", " :: " + cursor.getCount());
    // This is the size of the page, at most top, not the total number of matches.
    countValue = cursor.getCount();

    try {
      // looping through all rows and adding to list
      if (cursor.moveToFirst()) {
        do {
          ClientMyActivity activity = new ClientMyActivity();
          activity.setId(cursor.getString(0));
          activity.setName(cursor.getString(1));
          activity.setDescription(cursor.getString(2));
          activity.setStage(cursor.getString(3));
          activity.setDuedate(cursor.getLong(4));
          activity.setPath(cursor.getString(5));
          activity.setSmartApp(cursor.getString(6));
          activity.setSmartAppUniqueId(cursor.getString(7));
          activity.setActivityName(cursor.getString(8));
          // Column positions depend on the query shape: grouped rows have smartAppName at 9,
          // totalCount at 10 and activityid at 11, while ungrouped rows have activityid at 9.
          // Without activity id support, or when the value is NULL, the activity id is 0.
          if(!groupBy.equalsIgnoreCase("None") && !groupBy.equals("")) {
            activity.setSmartAppName(cursor.getString(9));
            activity.setItemsCount(cursor.getString(10));
            if((isActvityIdColumnExists||(mServerVersion >= 16.9f)) && !cursor.isNull(11))
              activity.setActivityId(cursor.getLong(11));
            else activity.setActivityId(0);
          }
          else
          {
            if((isActvityIdColumnExists||(mServerVersion >= 16.9f)) && !cursor.isNull(9))
              activity.setActivityId(cursor.getLong(9));
            else activity.setActivityId(0);
          }
          activities.add(activity);
        } while (cursor.moveToNext());
      }

    }
    finally {
      cursor.close();
    }
    return activities;
  }




  /**
   * deletes my activity records based on smartitemid's and activityids's, as passed.
   * @param recentActivitySmartItemsList items to delete
   * @throws JSONException
   * @throws IOException
   */
  public void deleteActivitiesFromSync(JSONArray recentActivitySmartItemsList) throws JSONException, IOException {
    SQLiteDatabase db = this.getWritableDb();
    // One transaction covers all deletes: if getLong throws for a missing key,
    // setTransactionSuccessful is skipped and endTransaction rolls back every delete made so far.
    db.beginTransaction();
    try {
      for (int i = 0; i < recentActivitySmartItemsList.length(); i++) {
        JSONObject temp = recentActivitySmartItemsList.getJSONObject(i);
        Long smartitemId = temp.getLong("smartItemId");
        // From 16.9, only the row matching both smart item and activity id is removed; below it,
        // every row for the smart item is removed.
        if(mServerVersion >= 16.9f)
        {
          Long activityId = temp.getLong("activityId");
          deleteItem(smartitemId, activityId, db);
        }
        else
          db.delete(TABLE_MYACTIVITIES, KEY_ID + " = ?", new String[] { String.valueOf(smartitemId)});
      }
      db.setTransactionSuccessful();
    }
    finally
    {
      db.endTransaction();
    }
  }

  /**
   * Uses the db passed in, so its deletes join the caller's transaction. With activity ids, a
   * smart item holding activities 5 and 6 loses only the row for the given one; otherwise all of
   * its rows go.
   */
  public void deleteItem(long smartItemId,long activityId,SQLiteDatabase db)
  {
    boolean isActvityIdColumnExists = IQUtils.isFieldExist(getWritableDb(), TABLE_MYACTIVITIES, KEY_ACTIVITY_ID);
    if(isActvityIdColumnExists||(mServerVersion >= 16.9f))
      db.delete(TABLE_MYACTIVITIES, KEY_ID + " = ? AND " + KEY_ACTIVITY_ID + "= ?", new String[] { String.valueOf(smartItemId), String.valueOf(activityId)});
    else
     db.delete(TABLE_MYACTIVITIES, KEY_ID + " = ?", new String[] { String.valueOf(smartItemId)});
    Log.d("delete recent", String.format("%s", smartItemId));
  }



  /**
   * Removes every row with this id, whatever its activity id; id must be non-null because it is
   * logged with toString.
   */
  public void deleteMyActivity(String id) {
    // 1. get reference to writable DB
    SQLiteDatabase db = this.getWritableDb();
    // 2. delete
    db.delete(TABLE_MYACTIVITIES, //table name
        KEY_ID + " = ? ", // selections
        new String[]{String.valueOf(id)}); //selections args

    Log.d("deleteMyActivity", id.toString());
  }

   /**
    * Returns the last page size unless that page was unfiltered. In that case, a projectId above 1
    * uses the stored badge counter and otherwise all rows are counted. For example, an unfiltered
    * page of 10 out of 57 rows with projectId 0 gives 57, while a search page gives at most 10.
    */
   public int getMyActivityCount(long projectId)
    {
      int count = countValue;
      if(isFiltered == false)
      {
        if(projectId > 1)
          count = getMyActivitiesBadgeCount(projectId);
        else
        {
          Cursor cursor = getReadableDb().rawQuery("select count(1) from " + TABLE_MYACTIVITIES,null);
          try
          {
            if(cursor != null && cursor.moveToFirst())
            {
              count = cursor.getInt(0);
            }
          }
          finally{
            cursor.close();
          }
        }
      }
      return count;
    }

  /**
   * Read from CounterRepo under MYACTIVITY_BADGE_COUNT for each project, not counted from rows.
   */
  public int getMyActivitiesBadgeCount(long projectId)
  {
    return new CounterRepo().getCounter(MYACTIVITY_BADGE_COUNT,projectId);
  }
  @Override
  public String getTableName() {
    return TABLE_MYACTIVITIES;
  }
}
