/*
 * Reads work-planner teams, each joined with the team members table. One method only builds an SQL
 * string and returns it to the caller rather than running it here. Its columns are id, uniqueId,
 * name, color, companytype, type, teamleadid and parentcompanyname. The other method runs its own
 * query and maps each row to a ClientWorkTeamDetails.
 */
package com.weltavia.dal;

import android.database.Cursor;

import com.weltavia.clientmodel.ClientWorkTeamDetails;
import com.weltavia.clientmodel.Constants;

import java.util.LinkedList;
import java.util.List;

public class WorkTeamsRepo extends SyncBaseRepo
{

	private static final String TABLE_WORK_PLANNER_TEAMS = "workplannerteams";

	private static final String KEY_ID = "id";
	private static final String KEY_UNIQUE_ID = "uniqueId";
	private static final String KEY_ASSOCIATED_USER_GROUP = "associatedusergroup";
	private static final String KEY_COMPANY_ID = "companyid";
	private static final String KEY_PROJECT_ID = "projectid";
	private static final String KEY_NAME = "name";
	private static final String KEY_DESCRIPTION = "Description";
	private static final String KEY_STATUS = "status";
	private static final String KEY_SHIFT_ID = "shiftid";
	private static final String KEY_CATEGORY_ID = "categoryid";
	private static final String KEY_COLOR = "color";
	private static final String KEY_CREATED_BY = "createdby";
	private static final String KEY_TEAM_TYPE = "teamtype";
	private static final String KEY_VISIBILITY_ON_CALENDAR = "visibilityoncalendar";
	private static final String KEY_CREATED_DATE = "createddate";
	private static final String KEY_CUSTOM_ICON_COLOR = "customiconcolor";
	private static final String KEY_CUSTOM_ICON_CHARACTERS = "customiconcharacters";
	private static final String KEY_THUMBNAIL_URL = "thumbnailurl";
	private static final String KEY_MODIFIED_BY = "modifiedby";
	private static final String KEY_MODIFIED_DATE = "modifieddate";
	private static final String KEY_ALLOW_LIVE_SPACE = "allowLivespace";

	public String getWorkTeamsQuery(long projectId, String search)
	{
		// The associated user group is returned under the alias id, and type is the ordinal of
		// WORK_TEAM, so every row carries the same type number. The left join keeps teams with no
		// lead, giving a null teamleadid; a team with two leads yields two rows.
		String query = String.format(

				"select wpt."+KEY_ASSOCIATED_USER_GROUP+" as id, wpt."+KEY_UNIQUE_ID+","
						+ " wpt."+KEY_NAME+", wpt."+KEY_COLOR+",  null as companytype,%d as type, wptm.member as teamleadid, null as parentcompanyname" +
						" from "+TABLE_WORK_PLANNER_TEAMS+" wpt " +
						" left join workplannerteammembers wptm on (wpt."+KEY_ID+" = wptm.teamid and wptm.isteamlead = 1)" +
						" where wpt."+KEY_PROJECT_ID+" = %d ",

				Constants.OrganizationType.WORK_TEAM.ordinal(), projectId);

		// search must not be null; an empty string adds no name filter. The text is used as a LIKE
		// pattern as given, with no wildcards added. So "Crew" only matches names equal to it
		// (LIKE ignores ASCII case) unless the caller supplies % or _.
		if (search.length() > 0)
		{
			// quotes are doubled so the search text stays inside the SQL literal
			query += String.format("and name like '%s' ", search.replace("'", "''"));
		}


		return query;
	}

	public List<ClientWorkTeamDetails> getWorkTeams(long userId)
	{

		// Inner joins keep only teams where the user is listed as a member and also exists in
		// users.
		String query = String.format(

				"select wpt."+KEY_ID+", wpt."+KEY_UNIQUE_ID+", wpt."+KEY_NAME+", wpt."+KEY_COLOR+", wpt."+
						KEY_CUSTOM_ICON_COLOR+", wpt."+KEY_THUMBNAIL_URL+"  from "+TABLE_WORK_PLANNER_TEAMS+" wpt " +
						" join workplannerteammembers wptm ON wptm.teamid = wpt."+KEY_ID+"" +
						" join users u ON u."+KEY_ID+" = wptm.member " +
						" where u."+KEY_ID+" = %d", userId);

		Cursor cursor = getReadableDb().rawQuery(query, null);

		List<ClientWorkTeamDetails> teams = new LinkedList<>();

		try
		{
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					ClientWorkTeamDetails teamDetails = new ClientWorkTeamDetails();

					teamDetails.setId(cursor.getLong(0));
					teamDetails.setUniqueId(cursor.getString(1));
					teamDetails.setName(cursor.getString(2));
					teamDetails.setColor(cursor.getString(3));
					// The custom icon color column fills the custom icon field.
					teamDetails.setCustomIcon(cursor.getString(4));
					teamDetails.setThumbnailUrl(cursor.getString(5));

					teams.add(teamDetails);
				} while (cursor.moveToNext());
			}
		}
		finally
		{
			cursor.close();
		}

		return teams;
	}

	@Override
	public String getTableName()
	{
		return TABLE_WORK_PLANNER_TEAMS;
	}

}
