/*
 * Turns a JSON query description into SQLite select statements and returns the matching rows as
 * JSON objects. The table comes from "$from", or bbitems when that is absent. executeQuery runs
 * either each sub-query under "$concat" or the query itself. For each one, executeQueryImpl builds
 * column, where, order-by and join fragments, lets BBSetsRepo.injectQuery add to them, and then
 * executeReaderImpl assembles and runs the SQL. Row ids gathered on the way drive de-duplication,
 * the per-sub-query sets and the optional last-accessed update. addJoin edits the stored query
 * object in place, so it must run before executeQuery for its joins to take effect.
 */
package com.weltavia.dal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.service.JsonHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBQuery extends BaseRepo {
    public static final String TAG = "BBQuery";
    /**
     * Column names used by getItemsImpl, and by getSelectedColumns when it has to add the id
     * column itself.
     */
    private static final String ID_PROP="id", DATA_PROP="data";
    /**
     * The JSON query. It is null for instances built by the private constructor, and addJoin adds
     * to it in place.
     */
    private JSONObject _qc;
    /**
     * When true, executeQuery passes every non-empty row id it saw to BBItemsRepo.setLastAccessed.
     */
    private boolean _updateLastAccessed;

    public BBTableInfo getTableInfo() {
        return tableInfo;
    }

    private BBTableInfo tableInfo;

    /**
     * Used only by the static getItems helpers, which need the default table name but no query, so
     * hasQuery reports false here.
     */
    private BBQuery() {
        tableInfo = new BBTableInfo();
        tableInfo.setName("bbitems");

        _updateLastAccessed = false;
    }

    /**
     * The query is kept by reference, so joins added later through addJoin also show up in the
     * caller's object.
     */
    public BBQuery(JSONObject query, boolean updateLastAccessed) {
        _qc = query;
        tableInfo = parseQc(query);
        _updateLastAccessed = updateLastAccessed;
    }

    public boolean hasQuery() { return _qc != null; }

    /**
     * optString yields an empty string for a missing key, so {"$from":"bbsets"} gives bbsets,
     * while a missing, empty or null query gives bbitems.
     */
    private BBTableInfo parseQc(final JSONObject query) {
        BBTableInfo result = new BBTableInfo();
        String from = query != null ? query.optString("$from") : null;
        if (!TextUtils.isEmpty(from)) {
            result.setName(from);
        } else {
            result.setName("bbitems");
        }

        return result;
    }

    /**
     * With "$concat", the same join object is appended to every sub-query's "$joins", because each
     * sub-query reads only its own joins. Otherwise it goes on the top-level "$joins". In both
     * cases the array is created when absent.
     */
    public void addJoin(JSONObject join) {
        if (_qc == null)
            return;

        try {
            JSONArray concat = _qc.optJSONArray("$concat");
            if (concat != null) {
                int len = concat.length();
                for (int i = 0; i < len; i++) {
                    JSONObject q = concat.optJSONObject(i);
                    if (q == null || q == JSONObject.NULL)
                        continue;

                    JSONArray joins = q.optJSONArray("$joins");
                    if (joins == null) {
                        joins = new JSONArray();
                        q.put("$joins", joins);
                    }

                    joins.put(join);
                }
            } else {
                JSONArray joins = _qc.optJSONArray("$joins");
                if (joins == null) {
                    joins = new JSONArray();
                    _qc.put("$joins", joins);
                }

                joins.put(join);
            }
        } catch (JSONException je) {
            Log.e(TAG, "JSONException", je);
        }
    }

    /**
     * Pairs a row's JSON with its "id" column value, which stays null when the selection had no
     * column named exactly "id".
     */
    private class QItem {
        private QItem(String id, JSONObject item) {
            this.id = id;
            this.item = item;
        }

        private String id;
        private JSONObject item;

        public String getId() { return id; }
        public JSONObject getItem() { return item; }
    }

    /**
     * The items list is attached to the result before it is filled, so the result sees every row
     * added below. A null query raises IllegalArgumentException rather than returning an empty
     * result.
     */
    public BBQueryResult executeQuery() throws UnsupportedOperationException {
        BBQueryResult result = new BBQueryResult();

        List<JSONObject> items = new ArrayList<>();
        result.setItems(items);

        if (_qc == null || _qc == JSONObject.NULL)
            throw new IllegalArgumentException("Invalid/empty query.");

        // Used as a set of ids already seen; only key presence matters. Its keys are also the ids
        // sent to the last-accessed update.
        Map<String, Integer> uniqueIds = new HashMap<>();
        SQLiteDatabase db = this.getReadableDb();

        JSONArray concat = _qc.optJSONArray("$concat");
        // For each sub-query, sets maps its "$cmdid" to an object whose keys are that sub-query's
        // row ids. If sub-queries "a" and "b" both return id "x", sets becomes
        // {"a":{"x":true},"b":{"x":true}}, and items holds the row once, as first returned. A
        // repeated or missing "$cmdid" (missing gives the key "") makes the later set replace the
        // earlier one.
        if (concat != null) {
            JSONObject sets = new JSONObject();
            result.setSets(sets);

            int len = concat.length();
            for (int i = 0; i < len; i++) {
                JSONObject q = concat.optJSONObject(i);
                if (q == null || q == JSONObject.NULL)
                    continue;

                JSONObject setIds = new JSONObject();
                String cmdId = q.optString("$cmdid");
                try {
                    sets.put(cmdId, setIds);
                } catch (JSONException je) {
                    Log.e(TAG, "JSONException", je);
                }

                // Every sub-query runs against the table named by the top-level "$from", not one
                // of its own.
                Collection<QItem> qItems = executeQueryImpl(db, q, tableInfo.getName());
                for (QItem qItem : qItems) {
                    if (!TextUtils.isEmpty(qItem.getId())) {
                        try {
                            setIds.put(qItem.getId(), true);
                        } catch (JSONException je) {
                            Log.e(TAG, "JSONException", je);
                        }
                        if (!uniqueIds.containsKey(qItem.getId())) {
                            items.add(qItem.getItem());
                            uniqueIds.put(qItem.getId(), 1);
                        }
                    } else {
                        // Rows without an id cannot be de-duplicated, so each one is appended.
                        items.add(qItem.getItem());
                    }
                }
            }
        } else {
            // A single query keeps every row, including repeated ids. Ids are still collected so
            // the last-accessed update can use them.
            Collection<QItem> qItems = executeQueryImpl(db, _qc, tableInfo.getName());
            for (QItem qItem : qItems) {
                if (!TextUtils.isEmpty(qItem.getId()) && !uniqueIds.containsKey(qItem.getId())) {
                    uniqueIds.put(qItem.getId(), 1);
                }
                items.add(qItem.getItem());
            }
        }

        List<String> ids = new ArrayList<>(uniqueIds.keySet());
        if (_updateLastAccessed && ids.size() > 0) {
            updateLastAccess(db, ids);
        }

        // The count is always built from the top-level query, even when rows came from "$concat"
        // sub-queries.
        if (_qc.optBoolean("totalcount")) {
            result.setTotalCount(executeTotalCountQuery(db, _qc, tableInfo.getName()));
        }

        return result;
    }

    public static Collection<BBItemData> getItems(Collection<String> ids) {
        BBQuery q = new BBQuery();
        return q.getItemsImpl(ids, q.tableInfo.getName());
    }

    public static Collection<BBItemData> getItems(Collection<String> ids, String tableName) {
        BBQuery q = new BBQuery();
        return q.getItemsImpl(ids, tableName);
    }

    /**
     * Ids are embedded as a quoted SQL list with single quotes doubled. For example, ["a","b'c"]
     * gives in ('a','b''c'). Rows whose data column is empty are skipped, so the result can be
     * shorter than the id list.
     */
    private Collection<BBItemData> getItemsImpl(Collection<String> ids, String tableName) {
        List<BBItemData> items = new ArrayList<>();
        // quote-escape the ids so they can be embedded in the SQL literal list
        List<String> escapedIds = new ArrayList<>();
        for (String id : ids) {
            // String.valueOf turns a null id into the text "null" instead of throwing.
            escapedIds.add(String.valueOf(id).replace("'", "''"));
        }
        String command = String.format("select [%1$s], [%2$s] from %3$s where [%1$s] in ('%4$s')",
                ID_PROP, DATA_PROP, tableName, TextUtils.join("','", escapedIds));

        SQLiteDatabase db = this.getReadableDb();
        Cursor cursor = db.rawQuery(command, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    String jsonStr = cursor.getString(1);

                    if (TextUtils.isEmpty(jsonStr))
                        continue;

                    BBItemData item = new BBItemData(id, jsonStr);
                    items.add(item);
                }
            } finally {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Returns true when any "$query" (under each "$concat" entry, or top-level otherwise) has a
     * non-null "id" key.
     */
    public boolean isIdQuery() {
        JSONArray concat = _qc.optJSONArray("$concat");
        if (concat != null) {
            int len = concat.length();
            for (int i = 0; i < len; i++) {
                JSONObject q = concat.optJSONObject(i).optJSONObject("$query");
                if (q == null)
                    continue;

                Object idObj = q.opt("id");
                if (idObj != null && idObj != JSONObject.NULL) {
                    return true;
                }
            }

            return false;
        }

        JSONObject q = _qc.optJSONObject("$query");
        if (q == null)
            return false;

        Object idObj = q.opt("id");
        if (idObj != null && idObj != JSONObject.NULL) {
            return true;
        }

        return false;
    }

    /**
     * injectQuery receives the fragment lists after they are built and may add to them, so the
     * search clauses, limit and offset are read afterwards. An absent "$limit" or "$offset"
     * becomes -1, which means no limit or offset.
     */
    private List<QItem> executeQueryImpl(SQLiteDatabase db, JSONObject qc, String tableName) throws UnsupportedOperationException {
        if (qc == null || qc == JSONObject.NULL)
            throw new IllegalArgumentException("Invalid/empty query.");

        JSONObject select = qc.optJSONObject("$select");
        List<String> selectedColumns = getSelectedColumns(select, tableName);
        List<String> where = getWhere(qc, tableName);
        List<String> orderBy = getOrderByCols(qc.optJSONObject("$orderby"));
        List<String> joins = getJoinStmt(qc.optJSONArray("$joins"), tableName);
        BBSetsRepo.injectQuery(qc, orderBy.size(), tableName, selectedColumns, joins, where, orderBy);

        List<String> searchWhere = getSearchWhere(qc, tableName);
        int limit = qc.optInt("$limit", -1);
        int offset = qc.optInt("$offset", -1);

        return executeReaderImpl(db, tableName, selectedColumns, where, searchWhere, joins, orderBy, limit, offset);
    }

    /**
     * Builds the same where, search and join fragments as executeQueryImpl, but selects only
     * count(*). Order-by columns are computed only so that injectQuery sees the same inputs; the
     * count SQL never uses them.
     */
    private int executeTotalCountQuery(SQLiteDatabase db, JSONObject qc, String tableName) throws UnsupportedOperationException {

        if (qc == null || qc == JSONObject.NULL)
            throw new IllegalArgumentException("Invalid/empty query.");

        // select becomes just count(*)
        List<String> selectedColumns = new ArrayList<>();
        selectedColumns.add(" count(*) as countItems ");

        List<String> where = getWhere(qc, tableName);
        List<String> orderBy = getOrderByCols(qc.optJSONObject("$orderby"));
        List<String> joins = getJoinStmt(qc.optJSONArray("$joins"), tableName);
        BBSetsRepo.injectQuery(qc, orderBy.size(), tableName, selectedColumns, joins, where, orderBy);

        List<String> searchWhere = getSearchWhere(qc, tableName);

        return executeTotalCountReaderImpl(db, tableName, selectedColumns, where, searchWhere, joins);

    }

    /**
     * Builds select expressions from "$select", where each key is a column and a non-empty string
     * value is its alias. For example, {"title":"t"} on bbitems gives "bbitems.[title] [t]" plus
     * "bbitems.[id] [id]". "{$from}" in a key becomes the table name, and a dotted key names
     * another table. "*" on bbitems expands to BBItemsRepo's columns, while other tables get
     * "table.*". A "case" key with an object value produces CASE expressions. With no "$select",
     * every column is selected.
     */
    private List<String> getSelectedColumns(JSONObject parms, String tableName) {
        List<String> selectedColumns = new ArrayList<>();

        Iterator<String> iterator = null;
        if (parms != null && parms != JSONObject.NULL) {
            iterator = parms.keys();
        }
        if (iterator != null && iterator.hasNext()) {
            boolean ensureId = true;
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object obj = parms.opt(key);
                String alias;
                // The empty branch is intended: the condition itself assigns alias when the value
                // is a non-empty string, and otherwise the key is used.
                if (obj instanceof String && !TextUtils.isEmpty(alias = (String)obj)) {
                } else {
                    alias = key;
                }
                key = key.replace("{$from}", tableName);
                boolean useTableName = key.indexOf('.') < 0;
                String[] parts = null;
                String from = tableName;
                String field = key;
                if (!useTableName) {
                    // Only the first two dot-separated parts are used, so "a.b.c" reads as table
                    // a, field b.
                    parts = key.split("\\.");
                    from = parts[0];
                    field = parts[1];
                }

                // the id column is already part of the selection for the main table
                if ((field.equalsIgnoreCase("*") || field.equalsIgnoreCase("id")) && from.equalsIgnoreCase(tableName)) {
                    ensureId = false;
                }

                if (field.equals("*")) {
                    if (from.equalsIgnoreCase("bbitems")) {
                        BBTableInfo sourceTD = new BBItemsRepo().getTD();
                        for (BBColumnInfo col : sourceTD.getColumns()) {
                            selectedColumns.add(String.format("%1$s.[%2$s] [%2$s]", from, col.getName()));
                        }
                    } else {
                        selectedColumns.add(String.format("%1$s.%2$s", from, field));
                    }
                } else if (field.equals("case")) {
                    if (obj instanceof JSONObject) {
                        Iterator<String> itor = ((JSONObject)obj).keys();
                        while (itor.hasNext()) {
                            try {
                                String name = itor.next();
                                // Each named entry needs when, then, else and as. An entry that
                                // lacks any of them throws JSONException and is silently dropped.
                                JSONObject caseParms = ((JSONObject)obj).getJSONObject(name);
                                String when = caseParms.getString("when");
                                String then = caseParms.getString("then");
                                String else_ = caseParms.getString("else");
                                String as = caseParms.getString("as");

                                selectedColumns.add(String.format("case %1$s.%2$s when %3$s then %4$s else %5$s end as %6$s ", from, name, when, then, else_, as));
                            } catch (JSONException e) { }
                        }
                    }
                } else {
                    selectedColumns.add(String.format("%1$s.[%2$s] [%3$s]", from, field, alias));
                }
            }

            if (ensureId) {
                selectedColumns.add(String.format("%1$s.[%2$s] [%2$s]", tableName, ID_PROP));
            }
        } else {
            if (tableName.equalsIgnoreCase("bbitems")) {
                BBTableInfo sourceTD = new BBItemsRepo().getTD();
                for (BBColumnInfo col : sourceTD.getColumns()) {
                    selectedColumns.add(String.format("%1$s.[%2$s] [%2$s]", tableName, col.getName()));
                }
            } else {
                selectedColumns.add(String.format("%1$s.*", tableName));
            }
        }

        return selectedColumns;
    }

    /**
     * Builds one join clause per entry that has an "on" array. For example,
     * {"type":"left","table":"bbsets","alias":"s","on":[{"jcol":"itemid","cond":"=","lcol":"{$from}.id"}]}
     * on bbitems gives "left join bbsets s on s.itemid = bbitems.id ". Conditions are joined with
     * "and". An "or" array becomes one parenthesised group joined with "or". Conditions with
     * neither jcol nor or are skipped.
     */
    public static List<String> getJoinStmt(JSONArray joins, String tableName) {
        List<String> joinStmt = new ArrayList<>();
        if (joins != null) {
            int length = joins.length();
            for (int i = 0; i < length; i++) {
                JSONObject join = joins.optJSONObject(i);
                if (join != null) {
                    String jtable = join.optString("table");

                    String alias = join.optString("alias");
                    String type = join.optString("type");


                    if (TextUtils.isEmpty(alias)) {
                        alias = "";
                    }
                    JSONArray onAry = join.optJSONArray("on");
                    if (onAry != null) {
                        List<String> cond = new ArrayList<>();
                        int condLength = onAry.length();
                        for (int c = 0; c < condLength; c++) {
                            JSONObject condObj = onAry.optJSONObject(c);
                            if (condObj!=null) {
                                String jcol = condObj.optString("jcol");
                                JSONArray orArray = condObj.optJSONArray("or");
                                if (!TextUtils.isEmpty(jcol)) {
                                    cond.add(getJoinCond(condObj, alias, tableName));
                                } else if (orArray != null) {
                                    List<String> orConds = new ArrayList<>();
                                    int orLength = orArray.length();
                                    for (int oa=0; oa < orLength; oa++) {
                                        JSONObject orObj = orArray.optJSONObject(oa);
                                        if (orObj != null) {
                                            orConds.add(getJoinCond(orObj, alias, tableName));
                                        }
                                    }
                                    cond.add(String.format("( %s )", TextUtils.join(" or ", orConds)));
                                }
                            }
                        }
                        joinStmt.add(String.format("%s join %s %s on %s ", type, jtable, alias, TextUtils.join(" and ", cond)));
                    }
                }
            }

        }
        return joinStmt;
    }

    /**
     * Each key's integer sets the direction: a positive value gives ascending "[key]", and zero or
     * a negative value gives "[key] DESC". A non-integer value is logged and skipped.
     */
    private List<String> getOrderByCols(JSONObject orderbyObj) {
        List<String> orderBy = new ArrayList<>();
        if (orderbyObj != null) {
            Iterator<String> itor = orderbyObj.keys();
            while (itor.hasNext()) {
                String key = itor.next();
                try {
                    Integer sortDirection = orderbyObj.getInt(key);
                    if (sortDirection > 0)
                        orderBy.add(String.format("[%s]", key));
                    else
                        orderBy.add(String.format("[%s] DESC", key));
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException", e);
                }
            }
        }

        return orderBy;
    }

    /**
     * Turns each "$query" key into one condition, all later joined with "and". For example,
     * {"type":"note","tags":{"$like":"a%"}} gives "bbitems.[type]='note'" and "bbitems.[tags] like
     * 'a%'".
     */
    public static List<String> getWhere(JSONObject qc, String from) {
        List<String> where = new ArrayList<>();
        JSONObject whereParms = qc.optJSONObject("$query");

        if (whereParms != null) {
            Iterator<String> itor = whereParms.keys();
            while (itor.hasNext()) {
                String key = itor.next();
                Object obj = whereParms.opt(key);

                key = key.replace("{$from}", from);

                // A "$cond" key gets a blank column, so getWhereCondition inserts its string value
                // as a raw SQL condition.
                if (key.contains("$cond")) {
                    key = "";
                }
                else if (key.indexOf('.') < 0) {
                    key =  String.format("%1$s.[%2$s]", from, key);
                }

                // JSONObject.NULL.equals(null) is true, so keys whose value is JSON null add no
                // condition.
                if (!obj.equals(null))
                    where.add(getWhereCondition(obj, key, false));
            }
        }

        return where;
    }

    /* Build a where clause. $search is really an array of query objects to OR but we should also support
        a JSONObject instead of JSONArray (i.e., a single query object). */
    public static List<String> getSearchWhere(JSONObject qc, String from) {
        // Every key of every search object adds one term to the same list, and executeReaderImpl
        // ORs them all. Array entries that are not objects become null through optJSONObject and
        // add nothing.
        List<String> where = new ArrayList<>();

        Object search = qc.opt("$search");
        if (search instanceof JSONObject) {
            where = buildSearchWhere((JSONObject)search, from, where);
        } else if (search instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray)search).length(); i++) {
                where = buildSearchWhere(((JSONArray)search).optJSONObject(i), from, where);
            }
        }

        return where;
    }

    /**
     * Appends to and returns the list it is given. Unlike getWhere, it has no "$cond" handling and
     * does not skip JSON null values.
     */
    public static List<String> buildSearchWhere(JSONObject searchParms, String from, List<String> where) {
        if (searchParms != null) {
            Iterator<String> itor = searchParms.keys();
            while (itor.hasNext()) {
                String key = itor.next();
                Object obj = searchParms.opt(key);

                key = key.replace("{$from}", from);
                if (key.indexOf('.') < 0) {
                    key =  String.format("%1$s.[%2$s]", from, key);
                }

                where.add(getWhereCondition(obj, key, false));
            }
        }

        return where;
    }

    /**
     * Produces "select distinct cols from table joins where w1 and w2 and (s1 or s2) order by c
     * limit n offset m". If there are where fragments but no search fragments, the parenthesised
     * group is left out. If there is only a search group, it opens the where clause. An offset
     * without a limit emits "limit -1", because SQLite accepts OFFSET only after LIMIT. For
     * example, limit 10 with offset 20 gives " limit 10 offset 20".
     */
    private List<QItem> executeReaderImpl(SQLiteDatabase db
            , String tableName
            , Collection<String> selectedColumns
            , Collection<String> where
            , Collection<String> searchWhere
            , Collection<String> joins
            , Collection<String> orderBy
            , int limit, int offset) {
        List<QItem> qItems = new ArrayList<>();

        // The check runs after injectQuery, so columns it added count toward the single allowed
        // order-by column.
        if (orderBy.size() > 1) {
            throw new IllegalArgumentException("Too many order by columns (only 1 supported).");
        }

        String sql = String.format("select distinct %1$s from %2$s %3$s %4$s%5$s%6$s%7$s%8$s",
                TextUtils.join(",", selectedColumns),
                tableName,
                TextUtils.join(" ", joins),
                !where.isEmpty() ? String.format(" where %1$s", TextUtils.join(" and ", where)) : "",
                !searchWhere.isEmpty() ? String.format(where.isEmpty() ? " where (%1$s)" : " and (%1$s)", TextUtils.join(" or ", searchWhere)) : "",
                !orderBy.isEmpty() ? String.format(" order by %1$s", TextUtils.join(",", orderBy)) : "",
                limit > 0 ? String.format(" limit %1$d", limit) : (offset > 0 ? " limit -1" : ""),
                offset > 0 ? String.format(" offset %1$d", offset) : "");

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            String[] colNames = cursor.getColumnNames();

            while (cursor.moveToNext()) {
                try {
                    String valId = null;
                    JSONObject json = new JSONObject();
                    int colId = 0;
                    for (String name : colNames) {
                        // Every column is read as a string, so numeric values come back as text in
                        // the JSON.
                        String val = cursor.getString(colId++);
                        // The match is case-sensitive: only a column aliased exactly "id" sets the
                        // row id.
                        if (name.equals("id")) {
                            valId = val;
                        }

                        json.put(name, val);
                    }

                    QItem qItem = new QItem(valId, json);
                    qItems.add(qItem);
                } catch (JSONException je) {
                    Log.e(TAG, je.getMessage());
                }
            }

            cursor.close();
        }

        return qItems;
    }

    /**
     * Builds one SQL condition, choosing the form by the value's type. For arrays, the first
     * element's type decides: strings give a quoted, escaped in-list; Integer or Long gives an
     * unquoted list that drops entries not readable as long; anything else throws
     * UnsupportedOperationException. An empty array yields null. Objects use $like, $not (switches
     * to negated forms), $in (recurses) and $isnull. Strings give quoted equality. Other values
     * give unquoted equality, such as col=5 or col=true.
     */
    private static String getWhereCondition(Object obj, String column, boolean isNegationContext) {
        String whereCondition = null;
        if (obj instanceof JSONArray) {
            final JSONArray ary = ((JSONArray)obj);
            int len = ary.length();
            if (len > 0) {
                Object aryItem = ary.opt(0);
                if (aryItem instanceof String) {
                    List<String> items = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        String itemVal = ary.optString(i);
                        if (itemVal != null)
                            items.add(itemVal.replace("'", "''"));
                    }

                    String inVals = TextUtils.join("','", items);
                    if (isNegationContext) {
                        whereCondition = String.format("%s not in ('%s')", column, inVals);
                    } else {
                        whereCondition = String.format("%s in ('%s')", column, inVals);
                    }
                } else if ((aryItem instanceof Long) || (aryItem instanceof Integer)) {
                    List<Long> items = new ArrayList<>();
                    long l;
                    for (int i = 0; i < len; i++) {
                        l = ary.optLong(i, Long.MIN_VALUE);
                        if (l != Long.MIN_VALUE) {
                            items.add(l);
                        }
                    }

                    String inVals = TextUtils.join(",", items);
                    if (isNegationContext) {
                        whereCondition = String.format("%s not in (%s)", column, inVals);
                    } else {
                        whereCondition = String.format("%s in (%s)", column, inVals);
                    }
                } else {
                    throw new UnsupportedOperationException("BBQuery array item type not supported!");
                }
            }
        } else if (obj instanceof JSONObject) {
            JSONObject jobj = ((JSONObject)obj);
            Iterator<String> itor1 =  jobj.keys();
            // Each recognised operator overwrites whereCondition, so an object with several of
            // them keeps only the one iterated last. Unrecognised keys leave it unchanged.
            while (itor1.hasNext()) {
                String key1 = itor1.next();
                try {
                    if (key1.equals("$like")) {
                        String temp = (jobj.getString(key1)).replace("'", "''");
                        if (isNegationContext) {
                            whereCondition = String.format("%s not like '%s'", column, temp);
                        } else {
                            whereCondition = String.format("%s like '%s'", column, temp);
                        }
                    } else if (key1.equals("$not")) {
                        whereCondition = getWhereCondition(jobj.get(key1), column, true);
                    } else if (key1.equals("$in")) {
                        whereCondition = getWhereCondition(jobj.get(key1), column, isNegationContext);
                    } else if (key1.equals("$isnull")) {
                        boolean equalNull = jobj.getBoolean(key1);
                        if (equalNull) {
                            whereCondition = String.format("%s is null", column);
                        } else {
                            whereCondition = String.format("%s is not null", column);
                        }
                    }
                } catch (JSONException je) {
                    Log.e(TAG, "JSONException", je);
                }
            }
        } else if (obj instanceof String) {
            String temp = ((String)obj).replace("'","''");
            // A blank column comes from a "$cond" key, so the escaped string itself becomes the
            // whole condition.
            if (column.trim().length() != 0) {
                if (isNegationContext) {
                    whereCondition = String.format("%s<>'%s'", column, temp);
                } else {
                    whereCondition = String.format("%s='%s'", column, temp);
                }
            } else {
                whereCondition = temp;
            }
        } else {
            String temp = obj.toString();
            if (isNegationContext) {
                whereCondition = String.format("%s<>%s", column, temp);
            } else {
                whereCondition = String.format("%s=%s", column, temp);
            }
        }

        return whereCondition;
    }

    /**
     * Delegates to BBItemsRepo.setLastAccessed with the collected ids; the given database is not
     * passed on.
     */
    private void updateLastAccess(SQLiteDatabase db, Collection<String> ids) {
        BBItemsRepo itemsRepo = new BBItemsRepo();
        itemsRepo.setLastAccessed(ids);
    }

    /**
     * Builds "jcol cond value". A jcol without a dot is prefixed with the join alias. lcol is a
     * column reference, so it stays unquoted after "{$from}" is replaced. A string lval is quoted.
     * With LIKE, the string is wrapped in % and each * becomes %, so
     * {"jcol":"name","cond":"like","lval":"ab*c"} with alias s gives "s.name like '%ab%c%'". Other
     * lval types go through JsonHelper.asString.
     */
    public static String getJoinCond(JSONObject jsonObject, String alias, String from) {
        String jcol = jsonObject.optString("jcol");
        String cond = jsonObject.optString("cond");
        String lcol = jsonObject.optString("lcol");

        if (!TextUtils.isEmpty(jcol) && jcol.indexOf(".") < 0) {
            jcol = String.format("%1$s.%2$s", alias, jcol);
        }

        String lval;
        if (!TextUtils.isEmpty(lcol)) {
            lval = lcol.replace("{$from}", from);
        } else {
            Object lvalObj = jsonObject.opt("lval");
            if (lvalObj instanceof String) {
                String escapedVal = ((String)lvalObj).replace("'", "''");
                if (cond.equalsIgnoreCase("LIKE")) {
                    lval = String.format("'%%%1$s%%'", escapedVal.replace("*","%"));
                } else {
                    lval = String.format("'%1$s'", escapedVal);
                }
            } else {
                lval = JsonHelper.asString(lvalObj);
            }
        }
        return String.format("%1$s %2$s %3$s", jcol, cond, lval);
    }

    /**
     * Uses the same select, join, where and search shape as executeReaderImpl, without order,
     * limit or offset. It returns countItems from the last row read, or 0 when the cursor is null
     * or empty.
     */
    private int executeTotalCountReaderImpl(SQLiteDatabase db, String tableName, Collection<String> selectedColumns, Collection<String> where, Collection<String> searchWhere, Collection<String> joins) {
        int countItems =0;
        String sql = String.format("select distinct %1$s from %2$s %3$s %4$s%5$s",
                TextUtils.join(",", selectedColumns),
                tableName,
                TextUtils.join(" ", joins),
                !where.isEmpty() ? String.format(" where %1$s", TextUtils.join(" and ", where)) : "",
                !searchWhere.isEmpty() ? String.format(where.isEmpty() ? " where (%1$s)" : " and (%1$s)", TextUtils.join(" or ", searchWhere)) : "");

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            cursor.getColumnNames();

            while (cursor.moveToNext()) {
                countItems = cursor.getInt(cursor.getColumnIndex("countItems"));
            }
            cursor.close();
        }
        return countItems;
    }
}
