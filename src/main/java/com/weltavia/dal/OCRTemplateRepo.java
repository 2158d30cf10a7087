/*
 * Reads OCR templates from the ocrtemplates table. One method maps a single row to an OCRTemplate
 * and the other collects the image ids that all templates reference. Both run raw queries and
 * close the cursor in finally.
 */
package com.weltavia.dal;

import android.database.Cursor;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.OCRTemplate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OCRTemplateRepo extends SyncBaseRepo {
    //table Name
    private static final String TABLE_NAME = "ocrtemplates";

    //table column names
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CREATEDBY = "createdby";
    private static final String KEY_MODIFIEDBY = "modifiedby";
    private static final String KEY_CREATEDON = "createdon";
    private static final String KEY_MODEIFIEDON = "modifiedon";
    private static final String KEY_DIMENTIONS = "dimension";
    private static final String KEY_IMAGE_ID = "imageid";
    private static final String KEY_UNIQUEID = "uniqueid";
    private static final String KEY_FILENAME = "filename";

    /**
     * Matches a row whose id equals the numeric id or whose name equals the uuid argument, and
     * maps only the first row found. With no match it returns a blank OCRTemplate rather than
     * null. The %11$d specifier writes the id straight into the SQL, while the string is bound to
     * the placeholder.
     */
    public OCRTemplate getOCRTemplateDetails (long id, String uuid) throws JSONException {

        Log.d("","");
        String query = String.format("select %1$s, %2$s, %3$s, %4$s, %5$s, %6$s, %7$s, %8$s " +
                        " from %9$s where %10$s = %11$d OR %12$s = ?",KEY_ID,KEY_NAME,KEY_DESCRIPTION,KEY_TYPE,
                KEY_CREATEDBY,KEY_CREATEDON,KEY_DIMENTIONS,KEY_IMAGE_ID,TABLE_NAME,KEY_ID,id,KEY_NAME);
        OCRTemplate template = new OCRTemplate();
        Cursor cursor = getReadableDb().rawQuery(query,new String[]{String.valueOf(uuid)});
        try {
            if (cursor != null && cursor.moveToFirst()) {
                template.setId(cursor.getLong(0));
                template.setName(cursor.getString(1));
                template.setDiscription(cursor.getString(2));
                template.setType(Constants.OCRTemplateType.forInt(cursor.getInt(3)));
                template.setCreateBy(cursor.getString(4));
                // createdon holds a long that IQUtils.convertToDateString turns into the date text
                // set on the template.
                template.setCreatedDate(IQUtils.convertToDateString(cursor.getLong(5)));
                // The dimension text becomes a JSONObject only when it is non-null and
                // IQUtils.isJSONString accepts it; otherwise the dimensions stay unset instead of
                // failing the parse.
                if(cursor.getString(6) != null && IQUtils.isJSONString(cursor.getString(6)) )
                    template.setDimensions(new JSONObject(cursor.getString(6)));
                template.setImageId(cursor.getLong(7));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return template;
    }

    public List<Long> getTemplageImageIds ()
    {
        List<Long> images = new ArrayList<>();
        String query = String.format("select "+KEY_IMAGE_ID+" from "+TABLE_NAME);
        Cursor cursor = getReadableDb().rawQuery(query,null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Only positive image ids are kept, so a template with image id 0 is skipped.
                    // An id shared by two templates appears twice.
                    if(cursor.getLong(0) > 0)
                    images.add(cursor.getLong(0));
                }while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return images;
    }
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
