/*
 * Reads and writes company rows and builds the SQL that lists organizations. getOrganizationList
 * joins a recursive company query from getQueryForCompanyList with a work-team query from
 * WorkTeamsRepo. It then adds optional ordering and paging and maps each row by column position.
 * getCompanyDetails and getCompanyMembers join company with users and company locations for one
 * user or one company. Writes follow the pattern of the sibling repositories: queued adds, direct
 * updates and transactional batch deletes.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientCompanyDetails;
import com.weltavia.clientmodel.ClientOrganizationDetails;
import com.weltavia.clientmodel.ClientTeamMemberDetails;
import com.weltavia.clientmodel.Constants;
import com.weltavia.servermodel.Company;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyRepo extends SyncBaseRepo {
	
	private static final String TABLE_COMPANY = "company";
	
	//Table columns names
	private static final String KEY_ID = "id";
	private static final String KEY_UNIQUE_ID = "uniqueid";
	private static final String KEY_NAME = "name";
	private static final String KEY_COLOR = "color";

	/**
	 * Function to add the company details to the database
	 * @param company
	 */
	public void addCompany(Company company) 
	{
		// Only id and name are queued; uniqueid and color are not set here.
		ContentValues values = new ContentValues();
		values.put(KEY_ID, company.getId());
		values.put(KEY_NAME, company.getName());
		
		
		
		addRowToQueue(values);
	}
	
	/**
	 * Function to update the company details
	 * @param company
	 * @return number of rows affected
	 */
	public int updateCompany(Company  company)
	{
		SQLiteDatabase db = getWritableDb();
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, company.getName());
		return db.update(TABLE_COMPANY, values, KEY_ID + " = ?", new String[] {String.valueOf(company.getId())});
	}
	
	/**
	 * Returns organizations of the requested types as one list; searchText and filter go to the
	 * company query builder, and userId and searchText to the work-team one.
	 */
	public List<ClientOrganizationDetails> getOrganizationList( 
																long userId, JSONArray organizationTypeList, JSONObject filter, String searchText,
																String sortColumn, String sortOrder, int limit, int offset)  throws JSONException
	{

		String query = "";
		// Type 0 places the company query first, since it begins with a WITH clause, while type 1
		// appends to the query. So both [0,1] and [1,0] yield companies UNION ALL work teams.
		for(int i = 0 ; i < organizationTypeList.length() ; i++)
		{
			int orgType = organizationTypeList.getInt(i);
			// 0: companies, 1: work teams; other types add nothing
			if (orgType == Constants.OrganizationType.COMPANY.ordinal())
			{
				String companyQuery = getQueryForCompanyList(searchText, filter);
				query = companyQuery + (query.length()>0?(String.format(" UNION ALL %s",query)):"");
			}
			else if (orgType == Constants.OrganizationType.WORK_TEAM.ordinal())
			{
				WorkTeamsRepo workTeams = new WorkTeamsRepo();
				String workTeamQuery =  workTeams.getWorkTeamsQuery(userId, searchText) ;
				query += (query.length()>0?(String.format(" UNION ALL %s",workTeamQuery)):workTeamQuery);
			}
			
		}
		// Sort column and direction are pasted into the SQL text, so they are used only when both
		// pass the checks below; otherwise the result has no ORDER BY. When sorting applies, rows
		// are ordered by parentcompanyname and companytype before the chosen column.
		if(sortColumn.length() > 0 && sortOrder.length() > 0
				&& isSortColumnName(sortColumn) && isSortDirection(sortOrder))
		{
			query+= String.format("order by parentcompanyname, companytype, %s %s", sortColumn ,sortOrder);
		}
		// Paging is added only for a positive limit; with limit 0 the offset is ignored and all
		// rows are returned.
		if(limit > 0)
		{
			query += String.format(" LIMIT %d OFFSET %d ", limit, offset);
		}
		Cursor cursor = getReadableDb().rawQuery(query	, null);
		List<ClientOrganizationDetails> list = new LinkedList<ClientOrganizationDetails>();
		try
		{
			if (cursor != null)
			{
				if(cursor.moveToFirst())
				{
					do
					{
						ClientOrganizationDetails model = new ClientOrganizationDetails();
						// Columns are read by position, so both union parts must yield id,
						// uniqueid, name, color, companytype, type and teamleadid in this order.
						model.setId(cursor.getLong(0));
						model.setUniqueId(cursor.getString(1));
						model.setName(cursor.getString(2));
						model.setColor(cursor.getString(3));
						model.setCompanyType(cursor.getInt(4));
						model.setType(cursor.getInt(5));
						model.setTeamLeadId(cursor.getLong(6));
						list.add(model);
					}
					while(cursor.moveToNext());
				}
			}
		}
		finally
		{
			cursor.close();
		}
		return list;
	}
	
	private static boolean isSortColumnName(String column)
	{
		// Accepts a plain identifier or one qualified by a table alias, such as "name" or
		// "cte.name"; spaces, quotes and other characters fail the match.
		return column.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");
	}

	private static boolean isSortDirection(String order)
	{
		// Only asc or desc, in any letter case, counts as a direction.
		return order.equalsIgnoreCase("asc") || order.equalsIgnoreCase("desc");
	}

	public ClientCompanyDetails getCompanyDetails(long userId)
	{
		String query = "";
		// Whether the color column exists decides between the query with color, webpage and
		// thumbnailurl and the shorter one without them.
		boolean hasColumn = checkIfColumnExists(TABLE_COMPANY, KEY_COLOR);
		if(hasColumn)
			query = String.format("select c.id, c.uniqueid, c.name, c.color, c.webpage, cl.phone, c.thumbnailurl " 
			+ "from company c join users u on u.companyid = c.id join companylocations cl on cl.companyid = c.id "  + "where u.id = %d ",   userId);
		else
			query = String.format("select c.id, c.uniqueid, c.name, cl.phone " 
			+ "from company c join users u on u.companyid = c.id join companylocations cl on cl.companyid = c.id "  + "where u.id = %d ",   userId);
		Cursor cursor = getReadableDb().rawQuery(query	, null);
		ClientCompanyDetails model = new ClientCompanyDetails();
		try
		{
			// Only the first row is used, so a company with several locations reports the phone of
			// whichever location row comes first; with no row, the empty model is returned.
			if (cursor != null)
			{
				if(cursor.moveToFirst())
				{
					model.setId(cursor.getLong(0));
					model.setUniqueId(cursor.getString(1));
					model.setName(cursor.getString(2));
					// the phone column sits at index 3 in the query without color columns
					model.setPhone(cursor.getString(hasColumn ? 5 : 3));
				
					if(hasColumn) 
					{
						model.setColor(cursor.getString(3));
						model.setWebsite(cursor.getString(4));
						model.setThumbnailUrl(cursor.getString(6));
					}
				}
			}
		}
		finally
		{
			cursor.close();
		}
		return model;
	}
	
	public List<ClientTeamMemberDetails> getCompanyMembers(long companyId, int limit, int offset)
	{
		String query = String.format("select u.id as userId, u.uniqueid as userUId, u.firstname as userFirstName, " +  
				" u.lastname as userLastName , u.emailid as userEmailId, u.thumbnail as userThumbnail, u.phone as userPhone, " +  
				" u.barcode as userBarcode, u.rtlsid as userRtlsId, c.id as cmpId, c.uniqueid as cmpUId, c.name as cmpName, " +  
				"c.color as cmpColor " + 
				"from users u  join company c on c.id = u.companyid  where c.id = %d " 
				, companyId);
		
		// The base query ends in a space, which lets the LIMIT clause be appended directly.
		if(limit > 0)
		{
			query += String.format("LIMIT %d OFFSET %d ", limit, offset);
		}
		Cursor cursor = getReadableDb().rawQuery(query	, null);
		List<ClientTeamMemberDetails> list  = new LinkedList<ClientTeamMemberDetails>();
		try
		{

			// Indexes 0 to 8 are the user fields and 9 to 12 the company fields, in the order of
			// the select list.
			if(cursor.moveToFirst())
			{
				do 
				{
					ClientTeamMemberDetails model = new ClientTeamMemberDetails();
					model.setId(cursor.getLong(0));
					model.setUniqueId(cursor.getString(1));
					model.setFirstName(cursor.getString(2));
					model.setLastName(cursor.getString(3));
					model.setEmail(cursor.getString(4));
					model.setThumbnailUrl(cursor.getString(5));
					model.setPhone(cursor.getString(6));
					model.setBarCode(cursor.getString(7));
					model.setRtlsId(cursor.getString(8));
					
					ClientCompanyDetails company = new ClientCompanyDetails();
					company.setId(cursor.getLong(9));
					company.setUniqueId(cursor.getString(10));
					company.setName(cursor.getString(11));
					company.setColor(cursor.getString(12));
					model.setCompany(company);
					
					list.add(model);
				} 
				while (cursor.moveToNext());
				
			}	
		}
		finally
		{
			cursor.close();
		}
		return list;
	}
	
	public String getQueryForCompanyList (String searchText , JSONObject filter)
	{
		// The anchor rows are companies of type 1 or null that have at least one user, and each is
		// its own comParent. Each recursive step adds companies whose primecontractor is a row
		// already found, carrying comParent down and taking that row's name as parentname. For
		// top-level A with subcontractor B, and B with subcontractor C, both B and C get A's id as
		// comParent, while their parent names are A and B.
		String query = "";
		
		// recursive query: top-level companies with users, then their subcontractors
		String companyLevelQuery = String.format("WITH comCTE (id, uniqueid, name, color,companytype, " + 
				" comParent, parentname ) AS " + 
				"(SELECT c1.id, c1.uniqueid, c1.name, c1.color, c1.companytype, " + 
				"c1.id, c1.name FROM  company c1 " + 
				" WHERE (c1.companytype = 1" + 
				" or c1.companytype is  NULL ) AND EXISTS (SELECT 1 FROM users u WHERE u.companyid=c1.id)" + 
				" UNION ALL" + 
				" SELECT c2.id, c2.uniqueid,  c2.name,  c2.color, c2.companytype," + 
				" cte.comParent, cte.name" + 
				" FROM comCTE  cte, company c2 WHERE c2.primecontractor = cte.id)" + 
				" SELECT cte.id, cte.uniqueid, cte.name, cte.color, cte.companytype, %d as type, 0 as teamleadid,  cte.parentname as parentcompanyname" + 
				" FROM comCTE cte ", Constants.OrganizationType.COMPANY.ordinal());

		// Without a filter, every company in the tree is listed. With one, optLong and optInt
		// default to 0 for absent keys, and only rows whose top-level id equals "id" and whose
		// companytype equals "type" are kept.
		if(filter == null )
		{
			query = companyLevelQuery;
		}
		else
		{
			long id = filter.optLong("id");
			int companyType = filter.optInt("type");
			query = companyLevelQuery + String.format("where cte.comParent = %d  and cte.companytype = %d ",id, companyType);
		}
		
		// The keyword depends on whether the filter already added a WHERE. Single quotes are
		// doubled, so a'b becomes 'a''b'. No wildcards are added, so callers must include %
		// themselves for partial matches.
		if(searchText.length() > 0)
		{
			query +=  String.format((filter == null ? "where" : "and") + " name like '%s' ",searchText.replace("'", "''"));
		}
		return query;
	}

	public void deleteCompany(JSONArray deletedComLocations)
			throws JSONException, IOException {
		// Each element's numeric "id" selects a company row to delete; a missing id throws and
		// rolls back the whole batch.
		SQLiteDatabase db = getWritableDb();
		db.beginTransaction();
		try {
			for (int i = 0; i < deletedComLocations.length(); i++) {
				JSONObject userJSON = deletedComLocations.getJSONObject(i);
				long id = userJSON.getLong("id");
				
				this.deleteItem(id, db);
			}
			db.setTransactionSuccessful();
		} 
		finally 
		{
			db.endTransaction();
		}
		
	}
	
	/**
	 * delete the company from android db
	 * @param id
	 */
	public void deleteItem(long id, SQLiteDatabase db) 
	{
		// Uses the caller's handle so the delete joins deleteCompany's transaction.
		db.delete(TABLE_COMPANY, KEY_ID + " = ?", new String[] { String.valueOf(id) });
		Log.d("deleteCompany", String.valueOf(id));
	}

	
	
	@Override
	public String getTableName() {
		return TABLE_COMPANY;
	}	
	
	
	

}
