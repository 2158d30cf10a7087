/*
 * Loads the OCR tokens that belong to one template from the ocrtemplatetokens table and maps each
 * row to an OCRTemplateToken, converting its integer columns to enums.
 */
package com.weltavia.dal;

import android.database.Cursor;

import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.OCRTemplateToken;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class OCRTokenRepo extends SyncBaseRepo{

    //table Name
    private static final String TABLE_NAME = "ocrtemplatetokens";

    //columns
    private static final String KEY_ID = "id";
    private static final String KEY_TEMPLATE_ID = "templateid";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_IMAGE_ID = "imageid";
    private static final String KEY_TYPE = "tokentype";
    private static final String KEY_ZONE_IDENTIFIER = "zoneidentifier";
    private static final String KEY_SEARCH_BY_PATTERN = "searchbypattern";
    private static final String KEY_BEFORE_TEXT = "beforetext";
    private static final String KEY_AFTER_TEXT = "aftertext";
    private static final String KEY_CO_ORDINATES = "coordinates";
    private static final String KEY_FILE_NAME = "filename";

    /**
     * The templateId is written into the SQL as a decimal by String.format. Each matching row
     * becomes one token in cursor order, and no match gives an empty list rather than null.
     */
    public List<OCRTemplateToken> getOCRTemplateTokenDetails (long templateId) throws JSONException {
        List<OCRTemplateToken> ocrTokens = new LinkedList<>();
        String query = String.format("select %1$s, %2$s, %3$s, %4$s, %5$s, %6$s, %7$s, %8$s, %9$s " +
                " from %10$s where %11$s = %12$d",
                KEY_ID, KEY_NAME, KEY_DESCRIPTION, KEY_TYPE, KEY_ZONE_IDENTIFIER, KEY_SEARCH_BY_PATTERN, KEY_BEFORE_TEXT,
                KEY_AFTER_TEXT, KEY_CO_ORDINATES, TABLE_NAME, KEY_TEMPLATE_ID, templateId);

        Cursor cursor = getReadableDb().rawQuery(query, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    OCRTemplateToken token = new OCRTemplateToken();
                    token.setId(cursor.getLong(0));
                    token.setName(cursor.getString(1));
                    token.setDiscription(cursor.getString(2));
                    // Type, zone identifier and search mode are stored as integers and converted
                    // through the forInt lookups in Constants. The select order above must match
                    // column indexes 3 to 5.
                    token.setType(Constants.OCRTemplateTokenType.forInt(cursor.getInt(3)));
                    token.setZoneIdentifier(Constants.OCRTemplateTokenZoneType.forInt(cursor.getInt(4)));
                    token.setSearchType(Constants.OCRTemplateTokenSearchType.forInt(cursor.getInt(5)));
                    token.setBeforeText(cursor.getString(6));
                    token.setAfterText(cursor.getString(7));
                    // Coordinates are parsed as a JSONArray only when the text is non-null and
                    // IQUtils.isJSONString accepts it, so missing coordinates leave the field
                    // unset.
                    if (cursor.getString(8) != null && IQUtils.isJSONString(cursor.getString(8)))
                        token.setCoordinates(new JSONArray(cursor.getString(8)));
                    ocrTokens.add(token);
                }while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even if an enum lookup or parse throws part way through the
            // rows.
            if (cursor != null)
                cursor.close();
        }
        return ocrTokens;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
