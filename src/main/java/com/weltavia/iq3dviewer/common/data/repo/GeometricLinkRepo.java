/*
 * Stores markup links in the geometriclinks table, one row per markup id with a link id, a link
 * type and a status written as 1. Rows come from a model or a JSON object and are written with
 * insert-or-replace; deletes match upper-cased markup ids.
 */
package com.weltavia.iq3dviewer.common.data.repo;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.SyncBaseRepo;
import com.weltavia.iq3dviewer.common.data.model.GeometricLink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeometricLinkRepo extends SyncBaseRepo {

    private static final String TABLE_GEOMETRIC_LINKS = "geometriclinks";

    // Table column names
    private static final String KEY_UNIQUE_ID = "markupid";
    private static final String KEY_LINK_ID = "linkid";
    private static final String KEY_LINK_TYPE = "linktype";
    private static final String KEY_STATUS = "status";

    // tag for logs
    private final static String TAG = GeometricLinkRepo.class.getSimpleName();

    @Override
    public String getTableName()
    {
        return TABLE_GEOMETRIC_LINKS;
    }

    public void addOrUpdateGeometricLink(GeometricLink geometricLink)
    {
         ContentValues values = new ContentValues();
        // Column 1 is MarkupId
        values.put(KEY_UNIQUE_ID, geometricLink.getUniqueId());
        // Column 2 is LinkId
        values.put(KEY_LINK_ID, geometricLink.getLinkId());
        // Column 3 is LinkType of linked item
        values.put(KEY_LINK_TYPE, geometricLink.getLinkType());
        // Column 4 is status : default status : 1
        values.put(KEY_STATUS, 1);
        // When the table's unique constraint is hit, the old row is replaced instead of the insert
        // failing.
        getWritableDb().insertWithOnConflict(getTableName(), null , values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addOrUpdateGeometricLink(JSONObject object)
    {
        try {
            GeometricLink geometricLink = new GeometricLink();
            // The JSON "id" becomes the markup id. A missing id, linkId or linkType throws
            // JSONException, which is logged, and nothing is stored.
            geometricLink.setUniqueId(object.getString("id"));
            geometricLink.setLinkId(object.getString("linkId"));
            // The int is narrowed to short, so values outside the short range wrap around.
            geometricLink.setLinkType((short) object.getInt("linkType"));
            addOrUpdateGeometricLink(geometricLink);
        }
        catch(JSONException e)
        {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Despite the parameter names, each entry is matched against the markupid column after being
     * upper-cased.
     */
    public void deleteGeometricLinks(JSONArray geometricLinksArray) throws JSONException
    {
        for(int index = 0; index < geometricLinksArray.length(); index++) {
            String linkId = geometricLinksArray.getString(index);
            deleteGeometricLink(linkId.toUpperCase());
        }
    }

    public void deleteGeometricLink(String linkId)
    {
        Log.d(TAG, "deleteGeometricLink for id : " + linkId.toUpperCase());
        // Removes every link row of the given markup id.
        getWritableDb().delete(getTableName(), "markupid = ? ", new String[]{linkId.toUpperCase()});
    }
}
