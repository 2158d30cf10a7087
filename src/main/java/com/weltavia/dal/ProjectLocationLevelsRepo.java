/*
 * Reads project location levels from the local SQLite database into ClientProjectTagLevel objects.
 * getProjectLocationLevels chooses between two queries. Without a content id, a plain query
 * returns all levels of the project. With a non-blank content id, a recursive CTE starts from the
 * levels that the content's items use and walks down to their child levels. Both queries return
 * the same five columns in the same order, so one cursor mapping serves both.
 */
package com.weltavia.dal;

import android.database.Cursor;

import com.weltavia.clientmodel.ClientProjectTagLevel;

import java.util.LinkedList;
import java.util.List;

public class ProjectLocationLevelsRepo extends SyncBaseRepo
{

    public static final String TAG = ProjectLocationItemTagRepo.class.getSimpleName();
    private static final String TABLE_NAME               = "projectlocationlevels";
    private static final String KEY_LEVEL_ID             = "levelid";
    private static final String KEY_NAME                 = "name";
    private static final String KEY_LEVEL_TYPE           = "leveltype";
    private static final String KEY_STATUS               = "status";
    private static final String KEY_PROJECTID            = "projectid";
    private static final String KEY_CREATED_ON           = "createdon";
    private static final String KEY_MODIFIED_ON          = "modifiedon";
    private static final String KEY_PARENTID             = "parentid";


    /**
     * The leveltype argument narrows only the content query; without a content id, every level of
     * the project is returned.
     */
    public List<ClientProjectTagLevel> getProjectLocationLevels(long projectid, String contentId, int leveltype) {
        List<ClientProjectTagLevel> locationLevels = new LinkedList<>();

        String query;
        String[] queryArgs = null;
        if(contentId != null && contentId.trim().length() > 0) {
            query = buildProjectLevelsForContentQuery(projectid, contentId, leveltype);
            // The content query has a single ? placeholder, in the CTE seed.
            queryArgs = new String[] { contentId };
        }
        else {
            query = buildProjectLevelsQuery(projectid);
        }


        Cursor cursor = getReadableDb().rawQuery(query, queryArgs);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        ClientProjectTagLevel level = new ClientProjectTagLevel();
                        // Columns are read by position: projectid, name, parentid, leveltype,
                        // levelid.
                        level.setProjectId(cursor.getLong(0));
                        level.setName(cursor.getString(1));
                        level.setParentId(cursor.getLong(2));
                        level.setLevelType(cursor.getInt(3));
                        level.setLevelId(cursor.getLong(4));

                        locationLevels.add(level);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return locationLevels;
    }

    private String buildProjectLevelsQuery(long projectId) {
        String selectQuery = "select pll.projectid, pll.name, pll.parentid, pll.leveltype, pll.levelid from projectlocationlevels pll ";

        String whereClause = String.format("where pll.projectid = %d ", projectId);
        selectQuery += whereClause;

        return selectQuery;
    }

    private String buildProjectLevelsForContentQuery(long projectId, String contentId, int leveltype) {
        // levels used by the content's items plus all their child levels
        String selectQueryCTE = "with levels as (" +
                "SELECT distinct pll.levelid, pll.parentid FROM projectlocationitems pli " +
                "JOIN projectlocationlevels pll on pli.levelid = pll.levelid " +
                "WHERE pli.contentguid = ? " +
                "UNION ALL " +
                "SELECT distinct pll.levelid, pll.parentid FROM levels l " +
                "JOIN projectlocationlevels pll on l.levelid = pll.parentid )";


        // DISTINCT collapses a level that is reached more than once through UNION ALL, such as a
        // child of two seed levels.
        String selectQuery = "SELECT distinct pll.projectid, pll.name, pll.parentid, pll.leveltype, pll.levelid FROM levels l " +
                "JOIN projectlocationlevels pll on l.levelid = pll.levelid ";

        // The project and level type filters apply only to the final select, not inside the recursion.
        String whereClause = String.format("WHERE pll.projectid = %d ", projectId);
        // A leveltype of -1 or less means all level types.
        if (leveltype > -1) {
            // Example: a leveltype of 2 appends AND pll.leveltype = 2.
            whereClause += String.format("AND pll.leveltype = %d ", leveltype);
        }
        selectQuery += whereClause;

        // The CTE text must come before the select that reads from it.
        return selectQueryCTE + selectQuery;
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }
}
