/*
 * Reads trades from the projecttrades table and marks, for each trade, whether the given company
 * holds it as primary through projecttradecompanymapping. getCompanyTrades builds the SQL, binds
 * the company id into the join, runs it on the readable database and maps each row into a
 * ClientCompanyTradeDetails.
 */
package com.weltavia.dal;

import android.database.Cursor;

import com.weltavia.clientmodel.ClientCompanyTradeDetails;

import java.util.LinkedList;
import java.util.List;

/**
 * Repository for the projecttrades table; getTableName gives SyncBaseRepo the table name, and the
 * KEY_ constants name the table's columns.
 */
public class CompanyTradesRepo extends SyncBaseRepo {

    // ATTRIBUTE : Table and Field Names
    private static final String TABLE_NAME = "projecttrades";

    private static final String KEY_ID = "id";

    private static final String KEY_NAME = "name";

    private static final String KEY_DESCRIPTION = "description";

    private static final String KEY_COLOR = "color";

    private static final String KEY_UNIQUE_ID = "uniqueid";

    private static final String KEY_CREATED_ON = "createdon";

    private static final String KEY_CREATED_BY = "createby";

    private static final String KEY_MODIFIED_ON = "modifiedon";

    private static final String KEY_MODIFIED_BY = "modifiedby";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Returns trades in cursor order, or an empty list when nothing matches or the cursor is null.
     * With a company id and isDrawingDiscipline false, the where filter on ptc.companyid drops
     * every trade that has no mapping for that company, so only that company's trades come back.
     * With isDrawingDiscipline true, every drawing-discipline trade comes back and the company
     * only decides the primary flag.
     */
    public List<ClientCompanyTradeDetails> getCompanyTrades(String companyId, boolean isDrawingDiscipline)
    {
        // "where 1 = 1" lets each optional filter below start with " and". The left join takes
        // only the given company's mapping, so each trade appears once, and trades without it
        // have isprimary NULL.
        String companyTradeQuery = String.format("SELECT pt.id, pt.name, pt.color, ptc.isprimary FROM projecttrades pt left join projecttradecompanymapping ptc on lower(ptc.tradeid) = lower(pt.uniqueid) and lower(ptc.companyid) = lower(?) where 1 = 1 ");

        if(companyId != null && !isDrawingDiscipline){
            // Single quotes are doubled so the id stays inside the SQL literal
            companyTradeQuery = companyTradeQuery.concat(String.format(" and lower(ptc.companyid) = lower('%s')" , companyId.replace("'", "''")));
        }

        if(isDrawingDiscipline){
            companyTradeQuery = companyTradeQuery.concat(" and pt.isdrawingdiscipline = 1");
        }

        // The one ? placeholder is the one in the join condition. A null company id binds an empty
        // string there, so the join then matches a mapping row only if its companyid is empty.
        Cursor cursor = getReadableDb().rawQuery(companyTradeQuery, new String[]{companyId == null ? "" : companyId});
        List<ClientCompanyTradeDetails> companyTradeList = new LinkedList<>();

        if(cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        ClientCompanyTradeDetails companyTradeDetails = new ClientCompanyTradeDetails();
                        companyTradeDetails.setId(cursor.getLong(0));
                        companyTradeDetails.setName(cursor.getString(1));
                        companyTradeDetails.setColor(cursor.getString(2));
                        // Any isprimary value other than 1 sets primary to false.
                        companyTradeDetails.setPrimary(cursor.getInt(3) == 1);
                        companyTradeList.add(companyTradeDetails);
                    } while (cursor.moveToNext());
                }
            }finally {
                cursor.close();
            }
        }


        return companyTradeList;
    }
}
