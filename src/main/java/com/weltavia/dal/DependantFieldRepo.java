/*
 * Stores per-app dependency details (hash, columns, fields) in a details table, builds and fills
 * per-app field tables whose names start with FLD, and answers JSON search queries against those
 * tables. executeQuery turns a query's $select, $query and $orderby into a column list, a
 * parameterized WHERE clause and an ORDER BY, then returns the matching rows as a JSONArray of
 * string-valued objects. The three processWhere overloads recurse over JSON objects, arrays and
 * scalar values. Each returns a WhereCond holding a clause fragment with ? placeholders and its
 * bind values in the same order. A field table is created by createTable before rows are inserted,
 * and cleanupTables drops every FLD table.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.DependantAppDetails;
import com.weltavia.servermodel.TableInfo;
import com.weltavia.service.Configuration;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses two pairs of database accessors from SyncBaseRepo: getWritableDb/getReadableDb for the
 * details and FLD table writes, and the DependentFld pair for table lookup and querying in
 * executeQuery.
 */
public class DependantFieldRepo extends SyncBaseRepo {
    /**
     * Column names of the details table; each row holds one app's id, hash, column list and field
     * list as reported by DependantAppDetails.
     */
    private static final String DETAILS_TABLE = "dependantappdetails";
    private static final String DETAILS_KEY_ID = "smartappid";
    private static final String DETAILS_KEY_HASH = "hash";
    private static final String DETAILS_KEY_FORAPP = "forappid";
    private static final String DETAILS_KEY_COLUMNS = "columns";
    private static final String DETAILS_KEY_FIELDS = "fields";

    public static final String TAG = "DependantFieldRepo";

    /**
     * Names the details table for the base class; the private getTableName(JSONObject) overload
     * below resolves FLD table names for queries instead.
     */
    @Override
    public String getTableName() {
        return DETAILS_TABLE;
    }
    /**
     * Replaces the whole details table with the given list: an empty list leaves the table empty,
     * and a null list throws after the delete has already run.
     */
    public void updateDependantDetails(List<DependantAppDetails> toitemList) {
        SQLiteDatabase database = getWritableDb();
        // The condition 0=0 matches every row, so no details from an earlier call survive.
        database.execSQL(" delete from  "+DETAILS_TABLE+" where 0=0");
        for (DependantAppDetails item : toitemList) {
            ContentValues updatevalues = new ContentValues();
            // Both forappid and smartappid are filled from getSmartAppId, so the two columns hold
            // the same value in every row written here.
            updatevalues.put(DETAILS_KEY_FORAPP, item.getSmartAppId());
            updatevalues.put(DETAILS_KEY_ID, item.getSmartAppId());
            updatevalues.put(DETAILS_KEY_HASH, item.getHash());
            Log.d("updateDep ++ ",String.format("App %s hash  %s",item.getSmartAppId(),item.getHash()));
            updatevalues.put(DETAILS_KEY_COLUMNS, item.getColumns());
            updatevalues.put(DETAILS_KEY_FIELDS, item.getFieldsArray());
            // With CONFLICT_REPLACE, a row that breaks a unique constraint declared on the table
            // replaces the existing row instead of failing, so a duplicate id later in the list
            // wins.
            database.insertWithOnConflict(DETAILS_TABLE, null, updatevalues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Returns the hash of the first row whose smartappid matches, or null when no row matches.
     */
    public String getHashForSmartApp(String smartappid) {
        Log.d("getHashForSmartApp",smartappid);
        SQLiteDatabase database = getReadableDb();
        // String.valueOf on a null id yields the text "null", so a null argument looks up that
        // literal id rather than failing.
        Cursor cursor = database.query(DETAILS_TABLE, new String[]{DETAILS_KEY_HASH}, DETAILS_KEY_ID + "=?",
                new String[]{String.valueOf(smartappid)}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst())
            return cursor.getString(0);
        return null;
    }

    /**
     * Returns the hash of whichever row the unordered query yields first, or null when the table
     * is empty; no app id is involved.
     */
    public String getHashForAllSmartApp() {
        SQLiteDatabase database = getReadableDb();
        Cursor cursor = database.query(DETAILS_TABLE, new String[]{DETAILS_KEY_HASH}, null,
                null, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(0);
        } finally {
            // The cursor is closed on both the found and the empty path.
            cursor.close();
        }
        return null;
    }

    /**
     * Builds an app id to hash map from the details table, e.g. rows (h1, A) and (h2, B) give
     * {A=h1, B=h2}; if an id repeats, the later row overwrites the earlier one.
     */
    public Hashtable<String, String> getHashForAllSmartApps() {
        Hashtable<String, String> tableHash = new Hashtable<>();
        Log.d("getHashForAllSmartApps","");
        SQLiteDatabase database = getReadableDb();
        // The first argument true makes the query DISTINCT, so identical (hash, id) pairs are read
        // once.
        Cursor cursor = database.query(true, DETAILS_TABLE, new String[]{DETAILS_KEY_HASH, DETAILS_KEY_ID}, null,
                null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String hash = cursor.getString(0);
                // Rows with a null hash are skipped; a Hashtable also rejects null keys, so a row
                // with a non-null hash and a null id would make put throw.
                if (hash != null)
                    tableHash.put(cursor.getString(1), cursor.getString(0));
            }
        }
        return tableHash;
    }

    /**
     * Returns a new, empty list; the argument is not read.
     */
    public List<String> getFieldsForAppIdAndField(String smartappid) {
        List<String> fields = new ArrayList<>();
        return fields;
    }
    /**
     * Recreates a field table: for name FLDabc with columns [Name, Qty] the SQL is CREATE TABLE IF
     * NOT EXISTS "FLDabc" ( objectid varchar(36) NOT NULL COLLATE NOCASE ,"name" text ,"qty" text
     * ). With no columns, only objectid is created.
     */
    public void createTable(TableInfo tableInfo) {

        String columnStr = "";
        for ( String fieldname: tableInfo.getColumns())
            columnStr += String.format(",%s text ",quoteIdentifier(fieldname.toLowerCase()));
        // Dropping first discards any existing rows and schema, so IF NOT EXISTS in the create
        // always finds the name free and the table matches the new column list.
        String dropTable = String.format("DROP TABLE IF EXISTS %s ",quoteIdentifier(tableInfo.getName()));
        getWritableDb().execSQL(dropTable);
        String createTable = String.format("CREATE TABLE IF NOT EXISTS %s ( objectid " +
                        "varchar(36) NOT NULL COLLATE NOCASE %s )",
                quoteIdentifier(tableInfo.getName()),columnStr);
        getWritableDb().execSQL(createTable);
    }

    /**
     * Inserts all entries of data with one multi-row INSERT. For fields [a, b] and two entries the
     * SQL is INSERT INTO "t" ( objectid ,"a","b") VALUES ( ?,?,?), ( ?,?,?), with six
     * placeholders. The total is (fields + 1) times the row count and must stay within SQLite's
     * bound-parameter limit, or compiling fails and is only logged.
     */
    public void insertIntoFieldTableInOneStatement(String tablename, List<String> fields,
                                      Dictionary<String, Dictionary<String, String>> data)
            throws JSONException {
        try {
            StringBuilder sql = new StringBuilder(String.format("INSERT INTO %s ( objectid ",quoteIdentifier(tablename)));
            StringBuilder values = new StringBuilder(" ( ?" );
            for (String field : fields) {
                sql.append(String.format(",%s",quoteIdentifier(field)));
                values.append(String.format(",?"));
            }
            sql.append(") VALUES ");
            values.append(")");
            sql.append(values.toString());
            // The first VALUES group is already appended, so the loop starts at 1 and adds
            // data.size() - 1 more groups, one per entry.
            for (int i = 1; i < data.size(); i++) {
                sql.append(",");
                sql.append(values.toString());
            }
            Enumeration<Dictionary<String, String>> dictionaryList = data.elements();
            SQLiteStatement stmt = getWritableDb().compileStatement(sql.toString());
            // The placeholder index keeps counting across rows: in the example, the first entry
            // binds 1 to 3 and the second binds 4 to 6, in the order the Hashtable enumeration
            // yields entries.
            int count = 1;
            while (dictionaryList.hasMoreElements()) {
                Dictionary<String, String> dataDict = dictionaryList.nextElement();
                // Android's bindString throws on a null value, so an entry without "objectid"
                // aborts the whole insert before anything is written.
                stmt.bindString(count++, dataDict.get("objectid"));
                for (String field : fields) {
                    String value = dataDict.get(field);
                    if (value == null)
                        stmt.bindNull(count++);
                    else
                        stmt.bindString(count++, value);
                }
            }
            // A single execution writes every row at once, so any failure leaves the table without
            // any of these rows; exceptions are caught and logged, not passed to the caller.
            stmt.executeInsert();
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }


    }
    /**
     * Inserts entries one at a time through a single-row statement, e.g. fields [a, b] give INSERT
     * INTO "t" ( objectid ,"a","b") VALUES ( ?,?,?).
     */
    public void insertIntoFieldTable(String tablename, List<String> fields,
                                     Dictionary<String, Dictionary<String, String>> data)
            throws JSONException {
        try {
            StringBuilder sql = new StringBuilder(String.format("INSERT INTO %s ( objectid ",quoteIdentifier(tablename)));
            StringBuilder values = new StringBuilder(" ( ?" );
            for (String field : fields) {
                sql.append(String.format(",%s",quoteIdentifier(field)));
                values.append(String.format(",?"));
            }
            sql.append(") VALUES ").append(values.append(")").toString());
            Enumeration<Dictionary<String, String>> dictionaryList = data.elements();
            // The statement is compiled once and rebound for every entry; each bind overwrites the
            // previous entry's value at the same index.
            SQLiteStatement stmt = getWritableDb().compileStatement(sql.toString());

            while (dictionaryList.hasMoreElements()) {
                // Index 1 is always objectid, so field bindings restart at 2 for each entry.
                int count = 2;
                Dictionary<String, String> dataDict = dictionaryList.nextElement();
                stmt.bindString(1, dataDict.get("objectid"));
                for (String field : fields) {
                    String value = dataDict.get(field);
                    if (value == null)
                        stmt.bindNull(count++);
                    else
                        stmt.bindString(count++, value);
                }
                // Each entry is written on its own, so if an entry throws (for example a missing
                // objectid), entries already inserted stay and the remaining ones are skipped.
                stmt.executeInsert();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

    /**
     * Drops every table listed in sqlite_master whose name begins with FLD, the prefix that
     * getTableName(JSONObject) gives to field tables.
     */
    public void cleanupTables() {
        SQLiteDatabase database = getReadableDb();
        Cursor c = database.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' and name like 'FLD%' ", null);
        if (c != null) {
            while (c.moveToNext()) {
                String name = c.getString(0);
                database = getWritableDb();
                database.execSQL(String.format("DROP TABLE %s", quoteIdentifier(name)));
            }
        }
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside it, so any string becomes a
     * single SQL identifier, e.g. a"b becomes "a""b"; a null name throws.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Resolves the query's table: $from "AB-12" gives FLDab12. If sqlite_master has no such table
     * and $app is present, the same transformation of $app is used instead; otherwise the $from
     * name is returned, whether or not that table exists.
     */
    private String getTableName(JSONObject searchquery) throws JSONException {
        boolean usePrimaryTable = true;
        String primaryTableName = String.format("FLD%s", searchquery.getString("$from").replace("-", "").toLowerCase());
        String query = "select 1 from sqlite_master where tbl_name=?";
        Cursor cursor = getReadableDependentFldDb().rawQuery(query, new String[]{primaryTableName});
        // A null cursor leaves usePrimaryTable true, so the $from name is used.
        if (cursor != null) {
            // the $from table is used when sqlite_master lists it
            usePrimaryTable = cursor.moveToFirst();
            cursor.close();
        }
        // The fallback name is not checked for existence.
        if (!usePrimaryTable && searchquery.has("$app"))
            return String.format("FLD%s", searchquery.getString("$app").replace("-", "").toLowerCase());
        return primaryTableName;
    }

    /**
     * Runs a JSON search against a field table and returns one JSONObject per row, keyed by column
     * name. Any exception is logged and the rows collected so far are returned, so an error gives
     * an empty or partial array rather than a throw.
     */
    public JSONArray executeQuery(JSONObject searchquery) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        try {
            List<String> columns = new ArrayList<String>();
            // objectid is always selected first and needs no quoting; every $select key follows
            // it.
            columns.add("objectid");

            JSONObject sel = searchquery.getJSONObject("$select");
            Iterator<String> iterator = sel.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // A suffix after @ is dropped, e.g. "Status@val" selects "status". A key starting
                // with @ has index 0 and is kept whole.
                int lindex = key.indexOf("@");
                if (lindex > 0)
                    key = key.substring(0, lindex);
                columns.add(quoteIdentifier(key.toLowerCase()));
            }
            String tablename = getTableName(searchquery);
            SQLiteDatabase innerDB = getWritableDependentFldDb();
            // The isdeleted filter is only added when the table has that column and the query has
            // a non-null $query; without $query, no soft-delete filter is applied.
            boolean fieldExist = IQUtils.isFieldExist(innerDB, tablename, "isdeleted");
            StringBuilder whereCondition = new StringBuilder("");
            List<String> contitionValues = new ArrayList<>();

            List<String> filtercolumns = new ArrayList<>();
            if (searchquery.has("$query") && !searchquery.isNull("$query")) {
                JSONObject query = searchquery.getJSONObject("$query");
                WhereCond whereCond = processWhere(query, false);
                // A null WhereCond means $query produced no condition, leaving only the optional
                // isdeleted test. Otherwise the " and isdeleted = 0" suffix follows the generated
                // clause; array clauses are wrapped in parentheses, so an or inside them cannot
                // absorb it.
                if (whereCond != null) {
                    whereCondition.append(whereCond.getQuery());
                    if (fieldExist)
                        whereCondition.append(" and isdeleted = 0");
                    List<String> lst = whereCond.getValues();
                    for(int pos =0;pos < lst.size(); pos++ )
                      contitionValues.add(lst.get(pos));
                } else if (fieldExist)
                   whereCondition.append(" isdeleted = 0");
            }
            // Builds ORDER BY from the $orderby keys only; their values are ignored, so every
            // column sorts in SQLite's default ascending order.
            StringBuilder orderby = new StringBuilder("");
            if (searchquery.has("$orderby") && !searchquery.isNull("$orderby")) {
                sel = searchquery.getJSONObject("$orderby");
                iterator = sel.keys();
                boolean first = true;
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Each key loses a @Val, @id or @key suffix (case-sensitive), is lowercased
                    // and quoted, and every key after the first gets a comma. For example,
                    // {"Name@Val":1,"Age":1} orders by "name" and then "age".
                    orderby.append(String.format(" %s %s ", (first == true) ? " " : " , ",
                            quoteIdentifier(key.replace("@Val", "").replace("@id", "").replace("@key", "").toLowerCase())));
                    first = false;
                }
            }
            String[] strArray = new String[columns.size()];
            strArray = columns.toArray(strArray);
            String[] conditionalArray = null;
            // The bind array stays null when the clause has no placeholders, which is how query
            // expects no arguments.
            if (contitionValues.size() > 0) {
                conditionalArray = new String[contitionValues.size()];
                conditionalArray = contitionValues.toArray(conditionalArray);
            }
            // An empty string here leaves the statement without a WHERE clause, so every row is
            // read.
            String sql = whereCondition.toString();
            // The distinct query drops duplicate rows; a dependentRowLimit of 0 means no LIMIT,
            // and any other value caps the row count.
            Cursor cursor = getReadableDependentFldDb().query(true, quoteIdentifier(tablename),
                    strArray, sql, conditionalArray, null,
                    null, orderby.toString(),
                    (Configuration.dependentRowLimit != 0 ? Integer.toString(Configuration.dependentRowLimit) : null));
            String[] colNames = cursor.getColumnNames();

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            JSONObject jsonObject = new JSONObject();
                            int i = 0;
                            // Every column is read as a string, so numbers come back as text, and
                            // SQL NULL becomes JSONObject.NULL, so each key is present in every
                            // row object.
                            for (String name : colNames) {
                                if (cursor.isNull(i))
                                    jsonObject.put(name, JSONObject.NULL);
                                else
                                    jsonObject.put(name, cursor.getString(i));
                                i++;
                            }
                            jsonArray.put(jsonObject);
                        } while (cursor.moveToNext());
                    }
                }finally {
                    cursor.close();
                }
            }

        } catch (Exception ex) {
            // Any exception ends up here, for example one thrown while building the clause,
            // querying or reading rows.
            Log.e(TAG, "Exception", ex);
        }
        return jsonArray;
    }

    private WhereCond processWhere(JSONObject searchJson, String key, String whereCondition,
                                   boolean notQuery) {
        WhereCond whereCond =null;
        // keeps the modifier suffix, which the nested $ne and array conditions use
        String fullCondition = whereCondition;
        // Equality is the default; with notQuery every comparison becomes not like, and for a null
        // value the test becomes is not null.
        String condition = (notQuery == true) ? " not like " : "=";
        try {
            Object item = searchJson.get(key);
            boolean keyValue = false;
            String modifier = null;
            String leftWildCard = "";
            String rightwildCard = "";
            String conditionalClause;
            // "status@val" splits into column status and modifier val. Any non-empty modifier
            // turns = into like, unless notQuery already set not like, and wraps the value in %
            // wildcards.
            int lindex = whereCondition.indexOf("@");
            if (lindex > 0) {
                String[] inputArray = whereCondition.split("@");
                whereCondition = inputArray[0];
                if (inputArray.length > 1) {
                    if (!TextUtils.isEmpty(inputArray[1])) {
                        modifier = inputArray[1];
                        if (!notQuery)
                            condition = "like";
                        leftWildCard = "%";
                        rightwildCard = "%";
                        // The modifier picks the text expected before the value inside the stored
                        // JSON: val gives %value": ... %, key gives %key": ... %, id gives %id":
                        // ... %. Any other modifier gives plain %...%. Only val and key set
                        // keyValue, which escapes quotes in the value.
                        switch (modifier) {
                            case "val":
                                keyValue = true;
                                leftWildCard = "%value\":";
                                break;
                            case "key":
                                keyValue = true;
                                leftWildCard = "%key\":";
                                break;
                            case "id":
                                leftWildCard = "%id\":";
                                break;
                        }
                    }
                }

            }
            // In an operator map, each inner key adds one condition, and all of them are joined
            // with and.
            if (item instanceof JSONObject) {
                JSONObject innerObject = (JSONObject)item;
                Iterator<String> iterator = innerObject.keys();
                List<String> conditions = new ArrayList<>();
                whereCond = new WhereCond();
                while (iterator.hasNext()) {
                    String innerKey = iterator.next();
                    String k = innerKey.toLowerCase();
                    WhereCond childCond;
                    List<String> whereArray;
                    switch (k) {
                        // Slashes in a $like value become % wildcards, e.g.
                        // {"name":{"$like":"/ab/"}} gives "name" like ? with value %ab%.
                        case "$like":
                            String val = innerObject.getString(innerKey);
                            val = val.replace("/", "%");
                            if (keyValue)
                                val = val.replace("\"","\\\"");
                            // With the val modifier, the value is matched both bare and in quotes,
                            // e.g. Open gives %value":Open% and %value":"Open"%. Normally either
                            // form may match; with notQuery, neither form may match.
                            if (modifier != null && modifier.equals("val")) {
                                if (notQuery) {
                                    conditionalClause = String.format("(%s like ? and %s like ?)", quoteIdentifier(whereCondition), quoteIdentifier(whereCondition));
                                    childCond = new WhereCond(conditionalClause);
                                } else {
                                    conditionalClause = String.format("(%s like ? or %s like ?)", quoteIdentifier(whereCondition), quoteIdentifier(whereCondition));
                                    childCond = new WhereCond(conditionalClause);
                                }
                                childCond.addValue(leftWildCard + val + rightwildCard);
                                childCond.addValue(leftWildCard + "\"" + val + "\"" + rightwildCard);
                            } else {
                                conditionalClause = String.format("%s like ?", quoteIdentifier(whereCondition));
                                childCond = new WhereCond(conditionalClause, leftWildCard + val + rightwildCard);
                            }
                            conditions.add(childCond.getQuery());
                            whereArray = childCond.getValues();
                            for (int pos = 0; pos < whereArray.size(); pos++)
                                whereCond.addValue(whereArray.get(pos));
                            break;
                        // $isnullconst ignores its value and only tests the column for null, or
                        // for not null under notQuery.
                        case "$isnullconst":
                            conditions.add(String.format((notQuery == true) ? "%s is not null" : "%s is null", quoteIdentifier(whereCondition)));
                            break;
                        // $ne recurses on the same column, modifier included (fullCondition), with
                        // notQuery true, so {"status":{"$ne":"x"}} gives "status" not like ? with
                        // value x.
                        case "$ne":
                            childCond = processWhere(innerObject, innerKey, fullCondition, true);
                            if (childCond != null) {
                                conditions.add(childCond.getQuery());
                                whereArray = childCond.getValues();
                                for (int pos = 0; pos < whereArray.size(); pos++)
                                    whereCond.addValue(whereArray.get(pos));
                            }
                            break;
                        // Any other inner key is used as the column itself, lowercased, e.g.
                        // {"a":{"b":1}} tests column b. An inner $or key reaches the array branch
                        // and is joined with or.
                        default:
                            childCond = processWhere(innerObject, innerKey, k, false);
                            if (childCond != null) {
                                conditions.add(childCond.getQuery());
                                whereArray = childCond.getValues();
                                for (int pos = 0; pos < whereArray.size(); pos++)
                                    whereCond.addValue(whereArray.get(pos));
                            }
                            break;
                    }
                }
                // If no inner key produced a condition, the returned WhereCond keeps a null query.
                if (!conditions.isEmpty()) {
                    conditionalClause = TextUtils.join(" and ", conditions);
                    whereCond.setQuery(conditionalClause);
                }
                return whereCond;
            } else if (item instanceof JSONArray) {
                // Each array element is turned into a condition on the same column, with its
                // modifier; elements that are nested arrays, or that fail, produce nothing.
                JSONArray innerarray = (JSONArray)item;
                List<String> conditions = new ArrayList<>();
                whereCond = new WhereCond();
                for (int i = 0 ; i < innerarray.length() ; i++) {
                    WhereCond childCond = processWhere(innerarray, i, fullCondition, notQuery);
                    if (childCond != null) {
                        conditions.add(childCond.getQuery());
                        List<String> valueArray = childCond.getValues();
                        for (int pos = 0; pos < valueArray.size(); pos++)
                            whereCond.addValue(valueArray.get(pos));
                    }
                }
                if (!conditions.isEmpty()) {
                    // The conditions are joined with or only when the key is $or, e.g.
                    // {"$or":[{"a":1},{"b":2}]} gives ( a=? or b=? ). Any other key joins them
                    // with and: {"s":["x","y"]} gives ( "s"=? and "s"=? ).
                    String clause = fullCondition.equals("$or") == true ?
                            TextUtils.join(" or ", conditions) : TextUtils.join(" and ", conditions);
                    whereCond.setQuery(String.format("( %s )",clause));
                }
                return whereCond;


            } else {
                        // A JSON null value becomes an is null test, or is not null under
                        // notQuery, with no bind value.
                        if (searchJson.isNull(key)) {
                            conditionalClause = (notQuery == true) ?
                                    String.format("%s is not null", quoteIdentifier(whereCondition))
                                    : String.format("%s is null", quoteIdentifier(whereCondition));
                            whereCond = new WhereCond(conditionalClause);
                        } else if (whereCondition.equalsIgnoreCase("1")) {
                            // A key of 1 compares the string constant '1' with the value instead
                            // of a column, so the clause is either true or false for every row.
                            String value = leftWildCard + searchJson.getString(key) + rightwildCard;
                            conditionalClause = String.format("'%s' %s ?", whereCondition, condition);
                            whereCond = new WhereCond(conditionalClause, value);
                        } else {
                            String key1 = searchJson.getString(key);
                            // A projectbase value that is empty or "0" is matched as global. The
                            // test uses the raw key, so projectbase with a modifier is not
                            // remapped.
                            if (key.equalsIgnoreCase("projectbase")) {
                                if (TextUtils.isEmpty(key1) || key1.equals("0"))
                                    key1 = "global";
                            }
                            // Escaping quotes as \" lets val and key values match how quotes
                            // appear inside the stored JSON text.
                            if (keyValue && !TextUtils.isEmpty(key1))
                                key1 = key1.replace("\"","\\\"");
                            // With the val modifier, the value is again matched both bare and
                            // quoted, e.g. "status@val":"Open" gives ("status" like ? or "status"
                            // like ?) with %value":Open% and %value":"Open"%.
                            if (modifier != null && modifier.equals("val")) {
                                if (notQuery) {
                                    conditionalClause = String.format("(%s %s ? and %s %s ?)",
                                            quoteIdentifier(whereCondition), condition, quoteIdentifier(whereCondition), condition);
                                    whereCond = new WhereCond(conditionalClause);
                                } else {
                                    conditionalClause = String.format("(%s %s ? or %s %s ?)",
                                            quoteIdentifier(whereCondition), condition, quoteIdentifier(whereCondition), condition);
                                    whereCond = new WhereCond(conditionalClause);
                                }
                                whereCond.addValue(leftWildCard + key1 + rightwildCard);
                                whereCond.addValue(leftWildCard + "\"" + key1 + "\"" + rightwildCard);

                            } else {
                                // Without val, one placeholder is bound: the plain value for =, or
                                // the value wrapped in the modifier's wildcards for like.
                                String value = leftWildCard + key1 + rightwildCard;
                                conditionalClause = String.format("%s %s ?", quoteIdentifier(whereCondition), condition);
                                whereCond = new WhereCond(conditionalClause, value);
                            }
                        }
                return whereCond;
            }
        } catch (Exception ex) {
            // On failure, whatever was built so far is returned; this is null if the error came
            // before any WhereCond was created.
            Log.e(TAG, "Exception", ex);
            return whereCond;
        }
    }

    /**
     * Handles a whole query object: every top-level key becomes one condition on its lowercased
     * name, and the conditions are joined with and. Returns null when no key produced a condition.
     * Clause parts and bind values are appended in the same iteration, so placeholder order always
     * matches value order.
     */
    private WhereCond processWhere(JSONObject searchJson, boolean notQuery) {
        List<String> conditions = new ArrayList<>();
        Iterator<String> iterator = searchJson.keys();
        WhereCond whereCond = null;
        while (iterator.hasNext()) {
            String key = iterator.next();
            WhereCond childCond = processWhere(searchJson, key, key.toLowerCase(), notQuery);
            if (childCond != null) {
                if (whereCond == null)
                    whereCond = new WhereCond();
                conditions.add(childCond.getQuery());
                List<String> valueArray = childCond.getValues();
                for (int pos = 0; pos < valueArray.size(); pos++)
                    whereCond.addValue(valueArray.get(pos));
            }
        }
        if (!conditions.isEmpty()) {
            if (whereCond == null)
                whereCond = new WhereCond();
            whereCond.setQuery(TextUtils.join(" and ", conditions));
        }
        return whereCond;
    }

    /**
     * Builds the condition for one array element of column whereCondition. It follows the same
     * rules as the key-based overload, but with no projectbase remapping and a null result on any
     * exception.
     */
    private WhereCond processWhere(JSONArray array, int position, String whereCondition,
                                   boolean notQuery) {
        WhereCond whereCond = null;
        String condition = (notQuery == true) ? " not like " : "=";
        String modifier = null;
        String leftWildCard = "";
        String rightwildCard = "";
        String conditionalClause;

        boolean keyValue = false;
        try {
            Object item = array.get(position);
            // An object element is a full sub-query whose keys are joined with and. A nested array
            // element yields null and is skipped by the caller.
            if (item instanceof JSONObject)
                return processWhere((JSONObject) item, notQuery);
            else if (item instanceof JSONArray)
                return null;
            else {
                int lindex = whereCondition.indexOf("@");
                if (lindex > 0) {
                    String[] inputArray = whereCondition.split("@");
                    whereCondition = inputArray[0];
                    if (inputArray.length > 1) {
                        if (!TextUtils.isEmpty(inputArray[1])) {
                            modifier = inputArray[1];
                            if (!notQuery)
                                condition = "like";
                            leftWildCard = "%";
                            rightwildCard = "%";
                            switch (modifier) {
                                case "val":
                                    keyValue = true;
                                    leftWildCard = "%value\":";
                                    break;
                                case "key":
                                    keyValue = true;
                                    leftWildCard = "%key\":";
                                    break;
                                case "id":
                                    leftWildCard = "%id\":";
                                    break;
                            }
                        }
                    }

                }
                // The @modifier parsed above gives the same wildcards and like comparison as in
                // the key-based overload.
                if (array.isNull(position)) {
                    conditionalClause = (notQuery == true) ?
                            String.format("%s is not null", quoteIdentifier(whereCondition))
                            : String.format("%s is null", quoteIdentifier(whereCondition));
                    whereCond = new WhereCond(conditionalClause);
                } else if (whereCondition.equalsIgnoreCase("1")) {
                    String value = leftWildCard + array.getString(position) + rightwildCard;
                    conditionalClause = String.format("'%s' %s ?", whereCondition, condition);
                    whereCond = new WhereCond(conditionalClause, value);
                } else {
                    String key1 = array.getString(position);
                    if (keyValue && !TextUtils.isEmpty(key1))
                        key1 = key1.replace("\"","\\\"");
                    if (modifier != null && modifier.equals("val")) {
                        if (notQuery) {
                            conditionalClause = String.format("(%s %s ? and %s %s ?)",
                                    quoteIdentifier(whereCondition), condition, quoteIdentifier(whereCondition), condition);
                            whereCond = new WhereCond(conditionalClause);
                        } else {
                            conditionalClause = String.format("(%s %s ? or %s %s ?)",
                                    quoteIdentifier(whereCondition), condition, quoteIdentifier(whereCondition), condition);
                            whereCond = new WhereCond(conditionalClause);
                        }
                        whereCond.addValue(leftWildCard + key1 + rightwildCard);
                        whereCond.addValue(leftWildCard + "\"" + key1 + "\"" + rightwildCard);

                    } else {
                        String value = leftWildCard + key1 + rightwildCard;
                        conditionalClause = String.format("%s %s ?", quoteIdentifier(whereCondition), condition);
                        whereCond = new WhereCond(conditionalClause, value);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
            return null;
        }
        return whereCond;
    }

    /**
     * Holds one clause fragment with ? placeholders and the values to bind to them, in placeholder
     * order; callers merge child fragments by joining their queries and appending their values.
     */
    private class WhereCond {
        private String _query;
        private List<String> _values;

        /**
         * Leaves the query null until setQuery is called, which happens only when at least one
         * child condition was produced.
         */
        private WhereCond() {
            _values = new ArrayList<>();
        }

        private WhereCond(String condition) {
            _query = condition;
            _values = new ArrayList<>();
        }
        private WhereCond(String condition,String value) {
            _query = condition;
            _values = new ArrayList<>();
            _values.add(value);
        }

        private void setQuery(String condition) {
            _query = condition;
        }

        private void addValue(String value) {
            _values.add(value);
        }

        private String getQuery() {
            return _query;
        }
        private List<String> getValues() {
            return _values;
        }
    }

}
