/*
 * Keeps viewer markups in geometricmarkups and reads them back joined with geometriclinks. Writes,
 * from a model or JSON, use insert-or-replace. getGeometricMarkups returns every markup as a
 * GeometricLink whose link fields come from a left join, filtered by parent id and by optional
 * version, type and viewer type. get3DMarkups follows status-1 links to smart items and smart apps
 * and collects the rows through ClientMarkUpDetails.
 */
package com.weltavia.iq3dviewer.common.data.repo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientGeometricMarkup;
import com.weltavia.clientmodel.ClientMarkUpDetails;
import com.weltavia.dal.SyncBaseRepo;
import com.weltavia.iq3dviewer.common.data.model.GeometricLink;
import com.weltavia.iq3dviewer.common.data.model.GeometricMarkup;
import com.weltavia.servermodel.SmartApp;
import com.weltavia.servermodel.SmartItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeometricMarkupRepo extends SyncBaseRepo {

    // Table names
    private static final String TABLE_GEOMETRIC_MARKUPS = "geometricmarkups";
    private static final String TABLE_GEOMETRIC_LINKS = "geometriclinks";
    // Markups Table Columns names
    private static final String KEY_UNIQUE_ID = "id";
    private static final String KEY_PARENT_ID = "parentid";
    private static final String KEY_MARKUP_JSON = "markupjson";
    private static final String KEY_VERSION = "version";
    private static final String KEY_TYPE = "type";
    private static final String KEY_VIEWERTYPE = "viewerType";
    // tag for logs
    private final static String TAG = GeometricMarkupRepo.class.getSimpleName();

    @Override
    public String getTableName() {
        return TABLE_GEOMETRIC_MARKUPS;
    }

    public void addOrUpdateGeometricMarkup(GeometricMarkup geometricMarkup) {
        ContentValues values = new ContentValues();
        // Unique Id
        values.put(KEY_UNIQUE_ID, geometricMarkup.getUniqueId());
        // Parent Id : smart item or data set
        values.put(KEY_PARENT_ID, geometricMarkup.getParentId());
        // Markup Json String
        values.put(KEY_MARKUP_JSON, geometricMarkup.getMarkupJson());
        //version
        values.put(KEY_VERSION,geometricMarkup.getVersion());
        // markup type ( geometry)
        values.put(KEY_TYPE,geometricMarkup.getType());
        //viewer type ( 3d or others)
        values.put(KEY_VIEWERTYPE,geometricMarkup.getViewerType());
        // When the table's unique constraint is hit, the old row is replaced rather than the
        // insert failing.
        getWritableDb().insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addOrUpdateGeometricMarkup(JSONObject object) {
        try {
            GeometricMarkup geometricMarkup = new GeometricMarkup();
            geometricMarkup.setUniqueId(object.getString("id"));
            geometricMarkup.setParentId(object.getString("parentId"));
            geometricMarkup.setMarkupJson(object.getString("markupJson"));
            // version, type and viewerType default to 0 when missing, while id, parentId and
            // markupJson are required; if any of those is missing the error is logged and nothing
            // is stored.
            geometricMarkup.setVersion((short)object.optInt("version"));
            geometricMarkup.setType((short)object.optInt("type"));
            geometricMarkup.setViewerType((short)object.optInt("viewerType"));
            addOrUpdateGeometricMarkup(geometricMarkup);
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    // Retrieve geometricmarkups list
    public List<ClientGeometricMarkup> getGeometricMarkups(String parentId, short version, short viewType, short measureType) {
        Log.d(TAG, "getGeometricMarkups for id : " + parentId);
        // Don't add reference to table name for 'on'
        String fixQuery = "select gm.id, gm.markupjson, gm.version, gm.type, gm.viewertype, gm.parentid, gl.linkid, gl.linktype from geometricmarkups gm left join geometriclinks gl on gl.markupid = gm.id";
        // COLLATE NOCASE makes the parent id comparison case-insensitive.
        String selectQuery = fixQuery + " where gm.parentid = ? COLLATE NOCASE";
        if (version > 0) {
            // The numbers come from short values, so only digits and a sign are put into the SQL
            // text.
            String versionQuery = String.format(" and gm.version = '%d' ", version);
            selectQuery += versionQuery;
        }
        if ((measureType >= 0)) {
            String measureTypeQuery = String.format(" and gm.type = '%d' ", measureType);
            selectQuery += measureTypeQuery;
        }
        if ((viewType >= 0)) {
            String viewTypeQuery = String.format(" and gm.viewerType = '%d' ", viewType);
            selectQuery += viewTypeQuery;
        }
        // parentId is bound as a parameter; String.valueOf turns a null parentId into the text
        // "null".
        Cursor cursor = getReadableDb().rawQuery(selectQuery, new String[]{String.valueOf(parentId)});
        List<ClientGeometricMarkup> geometricMarkupList = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Every row becomes a GeometricLink so the link columns can be carried; the
                    // column indices follow the order of the select list.
                    GeometricLink geometricLink = new GeometricLink();
                    geometricLink.setUniqueId(cursor.getString(0));
                    geometricLink.setMarkupJson(cursor.getString(1));
                    geometricLink.setVersion((short) cursor.getInt(2));
                    geometricLink.setType((short) cursor.getInt(3));
                    geometricLink.setViewerType((short) cursor.getInt(4));
                    geometricLink.setParentId(cursor.getString(5));
                    geometricLink.setLinkId(cursor.getString(6));
                    geometricLink.setLinkType((short) cursor.getInt(7));
                    geometricMarkupList.add(geometricLink);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return geometricMarkupList;
    }

    public void deleteGeometricMarkups(JSONArray geometricMarkupArray) throws JSONException {
        for (int index = 0; index < geometricMarkupArray.length(); index++) {
            // Ids are upper-cased before deleting.
            String unique_id = geometricMarkupArray.getString(index);
            deleteGeometricMarkup(unique_id.toUpperCase());
        }
    }

    public void deleteGeometricMarkup(String unique_id) {
        Log.d(TAG, "deleteGeometricMarkup for id : " + unique_id.toUpperCase());
        // Removes only the markup row; link rows in geometriclinks are left to GeometricLinkRepo.
        getWritableDb().delete(getTableName(), "id = ? ", new String[]{unique_id.toUpperCase()});
    }

    /**
     * A positive type filters on the gm.version column. Inner joins keep only markups that have a
     * status-1 link to an existing smart item whose smart app exists.
     */
    public JSONArray get3DMarkups(String dataSetId, int type) throws JSONException {
        String selectQuery = "select sa.uniqueid as smartappuniqueid, sa.name as smartappname, s.id as smartItemId," +
                " s.name as smartItemName, gm.id as markupId, gm.markupjson from geometricmarkups gm join " +
                "geometriclinks gl on gl.markupid = gm.id and gl.status = 1 join smartitems s " +
                "on s.id = gl.linkid join smartapps sa on sa.id = s.smartapp where lower(gm.parentid) = lower(?)";
        if (type > 0) {
            String typeQuery = String.format(" and gm.version = '%d' ", type);
            selectQuery += typeQuery;
        }
        Cursor cursor = getReadableDb().rawQuery(selectQuery, new String[]{String.valueOf(dataSetId)});
        ClientMarkUpDetails clientMarkUpDetails = new ClientMarkUpDetails();
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        SmartApp smartApp = new SmartApp();
                        smartApp.setUniqueId(cursor.getString(0));
                        smartApp.setName(cursor.getString(1));
                        SmartItem smartItem = new SmartItem();
                        smartItem.setId(cursor.getString(2));
                        smartItem.setName(cursor.getString(3));
                        GeometricMarkup geometricMarkup = new GeometricMarkup();
                        geometricMarkup.setUniqueId(cursor.getString(4));
                        geometricMarkup.setMarkupJson(cursor.getString(5));
                        // Each row is passed on in turn, and the collected list comes from
                        // getMarkupDetailsList.
                        clientMarkUpDetails.setMarkupDetails(smartApp,smartItem,geometricMarkup);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            cursor.close();
        }
        return clientMarkUpDetails.getMarkupDetailsList();
    }

}
