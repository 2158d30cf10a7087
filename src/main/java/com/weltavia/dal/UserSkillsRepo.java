/*
 * Reads skill id, unique id and name from projectskills, either for all skills or only for one
 * user through the projectskillusermapping table. Optional name filtering, ordering and paging are
 * appended to the SQL string in that order, so each clause lands in a valid position. Skills are
 * returned in a list, and the list is empty when no row matches.
 */
package com.weltavia.dal;

import android.database.Cursor;

import com.weltavia.clientmodel.ClientSkillDetails;

import java.util.LinkedList;
import java.util.List;

public class UserSkillsRepo extends SyncBaseRepo {
    private static final String TABLE_PROJECT_SKILLS = "projectskills";
    // project skill table columns names
    private static final String KEY_ID = "id";
    private static final String KEY_UNIQUEID = "uniqueid";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_TRADE_ID = "tradeid";

    private static final String KEY_CREATED_BY = "createdby";
    private static final String KEY_CREATED_ON = "createdon";
    private static final String KEY_MODIFIED_BY = "modifiedby";
    private static final String KEY_MODIFIED_ON = "modifiedon";

    /**
     * A null userUniqueId lists all skills. An empty action or limit 0 adds no filter or paging,
     * which is how UserRepo asks for all of a user's skills.
     */
    public List<ClientSkillDetails> getUserSkills(String userUniqueId, String action, String order, String direction, int limit, int offset) {
        String query = userUniqueId == null ? getUserSkillsQuery() : getUserSkillsForUser(userUniqueId);

        // quotes are doubled so the name filter stays inside its SQL literal
        if (action != null && action.length() > 0)
            query = query.concat(String.format("%s name like '%s' ", userUniqueId == null ? "where" : " and", action.replace("'", "''")));

        // Ordering is added only when both the column and the direction are non-empty, for example
        // "order by name asc ".
        if (order != null
                && order.length() > 0
                && direction != null
                && direction.length() > 0) {
            query = query.concat(String.format("order by %s %s ", order, direction));
        }

        if (limit > 0)
            query = query.concat(String.format("LIMIT %d OFFSET %d ", limit, offset));


        Cursor cursor = getReadableDb().rawQuery(query, null);
        List<ClientSkillDetails> skillDetails = new LinkedList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    ClientSkillDetails item = new ClientSkillDetails();

                    item.setId(cursor.getLong(0));
                    item.setUniqueId(cursor.getString(1));
                    item.setName(cursor.getString(2));
                    skillDetails.add(item);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return skillDetails;
    }

    /**
     * Mapping rows store the skill's unique id in skillid. Because like is used without wildcards,
     * the user id must equal psm.userid as a whole.
     */
    private String getUserSkillsForUser(String userUniqueId) {
        return String.format("select ps.id, ps.uniqueid, ps.name from projectskillusermapping psm join projectskills ps on psm.skillid = ps.uniqueid where psm.userid like '%s'", userUniqueId.replace("'", "''"));
    }

    private String getUserSkillsQuery() {
        // The trailing space keeps appended clauses apart from the table name.
        return "select id, uniqueid, name from projectskills ";
    }

    @Override
    public String getTableName() {
        return TABLE_PROJECT_SKILLS;
    }
}
