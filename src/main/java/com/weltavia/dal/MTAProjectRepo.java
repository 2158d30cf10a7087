/*
 * Caches a project's details, received as server JSON, in the projectdetails table and reads them
 * back as a ClientMTAProjectDetails. addDetails flattens nested JSON objects into columns,
 * converting dates to longs, the status to an ordinal and the creator thumbnail URL to its last
 * path segment. getDetails reverses this: it rebuilds the nested objects, prefixes stored image
 * ids with the current zone URL and fetches the creator's e-mail through UserRepo. Both methods
 * check whether the optional isowner column exists and write or read it only when it does, so they
 * work with tables created with or without that column.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.clientmodel.ClientMTAProjectDetails;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.User;
import com.weltavia.service.Configuration;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class MTAProjectRepo extends SyncBaseRepo {

	private static final String TABLE_NAME = "projectdetails";
	private static final String KEY_ID  = "projectid";
	private static final String KEY_UNIQUE_ID = "uniqueid";
	private static final String KEY_NAME = "name";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_STATUS = "status";
	private static final String KEY_IMAGE_ID = "imageId";
	private static final String KEY_CREATED_ON = "createdon";
	private static final String KEY_CREATOR_ID = "creatorid";
	private static final String KEY_CREATOR_FIRST_NAME = "creatorfirstName";
	private static final String KEY_CREATOR_LAST_NAME = "creatorlastname";
	private static final String KEY_CREATOR_THUMBNAIL_ID = "creatorthumbnailid";
	private static final String KET_MODIFIED_BY_ID = "modifiedbyid";
	private static final String KEY_MODIFIED_ON = "modifiedon";
	private static final String KEY_START_DATE = "startdate";
	private static final String KEY_END_DATE = "enddate";
	private static final String KEY_IS_SAMPLE = "issample";
	private static final String KEY_MAX_BUDGET = "maxbudget";
	private static final String KEY_CONTRACT_TYPE = "contracttype";
	private static final String KEY_PAYMENT_TYPE = "paymenttype";
	private static final String KEY_TIME_ZONE = "timezone";
	private static final String KEY_CURRENCY = "currency";
	private static final String KEY_PROJECT_TYPE = "projecttype";
	private static final String KEY_INDUSTRY_ID = "industryid";
	private static final String KEY_INDUSTRY = "industry";
	private static final String KEY_ROLE_ID = "roleid";
	private static final String KEY_ROLE = "role";
	private static final String KEY_TYPE_ID = "typeid";
	private static final String KEY_TYPE = "type";
	private static final String KEY_CATEGORY_ID = "categoryid";
	private static final String KEY_CATEGORY = "category";
	private static final String KEY_MAX_AREA = "maxarea";
	private static final String KEY_AREA_UNIT = "areaunit";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_LOCATION = "location";
	private static final String KEY_IS_OWNER = "isowner";


	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Returns false when insertWithOnConflict reports -1 or 0, and an existing conflicting row is
	 * replaced. Each getJSONObject or getString call throws JSONException when its key is missing,
	 * so thumbnail, createdBy, duration, location, area, industry, role, type, category,
	 * projectId, id, name, status, startDate, endDate and address are all required. Fields read
	 * with opt getters fall back to defaults instead.
	 */
	public boolean addDetails(JSONObject data) throws JSONException {

		ContentValues cV = new ContentValues();
		cV.put(KEY_ID	, data.getLong("projectId"));
		cV.put(KEY_UNIQUE_ID , data.getString("id"));
		cV.put(KEY_NAME, data.getString("name"));
		cV.put(KEY_DESCRIPTION, data.optString("description"));
		// Stores the ordinal of the enum value returned by fromString, and getDetails turns it
		// back with fromInt. The stored numbers therefore depend on the enum's declaration order.
		cV.put(KEY_STATUS, Constants.ProjectStatus.fromString(data.getString("status")).ordinal());
		
		cV.put(KEY_IMAGE_ID, data.getJSONObject("thumbnail").optString("id"));		
		cV.put(KEY_CREATED_ON, IQUtils.convertToUTCLong(data.optString("createdOn")));
		cV.put(KEY_CREATOR_ID, data.getJSONObject("createdBy").optString("id"));
		cV.put(KEY_CREATOR_FIRST_NAME, data.getJSONObject("createdBy").optString("firstName"));		
		cV.put(KEY_CREATOR_LAST_NAME, data.getJSONObject("createdBy").optString("lastName"));	
		// Only the last path segment is kept, so a thumbnailUrl of x/y/abc is stored as abc. A
		// value with no slash is kept whole, because lastIndexOf returns -1 and substring then
		// starts at 0.
		if (data.getJSONObject("createdBy").optString("thumbnailUrl") != null) {
			String thumb = data.getJSONObject("createdBy").optString("thumbnailUrl");
			cV.put(KEY_CREATOR_THUMBNAIL_ID, thumb.substring(thumb.lastIndexOf("/") + 1));
		}
		
		cV.put(KEY_MODIFIED_ON, IQUtils.convertToUTCLong(data.optString("modifiedOn")));	
		// Start and end dates are parsed with the MM/dd/yyyy pattern. createdOn and modifiedOn
		// instead go through the convertToUTCLong overload that takes no format.
		cV.put(KEY_START_DATE, IQUtils.convertToUTCLong(data.getJSONObject("duration").getString("startDate"), new SimpleDateFormat("MM/dd/yyyy")));
		cV.put(KEY_END_DATE, IQUtils.convertToUTCLong(data.getJSONObject("duration").getString("endDate"), new SimpleDateFormat("MM/dd/yyyy")));
		cV.put(KEY_LATITUDE, data.getJSONObject("location").optDouble("latitude"));
		cV.put(KEY_LONGITUDE, data.getJSONObject("location").optDouble("longitude"));
		cV.put(KEY_LOCATION, data.getJSONObject("location").getString("address"));
		cV.put(KEY_MAX_BUDGET, data.optLong("budget"));
		cV.put(KEY_MAX_AREA, data.getJSONObject("area").optLong("value"));
		cV.put(KEY_AREA_UNIT, data.getJSONObject("area").optInt("unit"));
		cV.put(KEY_CONTRACT_TYPE, data.optString("contractType"));
		cV.put(KEY_PAYMENT_TYPE, data.optString("paymentType"));
		cV.put(KEY_TIME_ZONE, data.optString("timeZone"));
		cV.put(KEY_CURRENCY, data.optString("currency"));
		cV.put(KEY_PROJECT_TYPE, data.optString("projectType"));
		cV.put(KEY_INDUSTRY_ID, data.getJSONObject("industry").optInt("id"));
		cV.put(KEY_INDUSTRY, data.getJSONObject("industry").optString("value"));
		cV.put(KEY_ROLE_ID, data.getJSONObject("role").optInt("id"));
		cV.put(KEY_ROLE, data.getJSONObject("role").optString("value"));
		cV.put(KEY_TYPE_ID, data.getJSONObject("type").optInt("id"));
		cV.put(KEY_TYPE, data.getJSONObject("type").optString("value"));
		cV.put(KEY_CATEGORY_ID, data.getJSONObject("category").optLong("id"));
		cV.put(KEY_CATEGORY, data.getJSONObject("category").optString("value"));
		// Booleans are stored as 1 or 0, and getDetails maps only 1 back to true.
		cV.put(KEY_IS_SAMPLE, data.optBoolean("isSample")?1:0);

		// Including isowner in the values for a table that lacks the column would make the insert
		// fail, so it is added only when the column is present.
		if(checkIfColumnExists(TABLE_NAME, KEY_IS_OWNER)) {
			cV.put(KEY_IS_OWNER, data.optBoolean("isOwner")?1:0);
		}

		long output = getWritableDb().insertWithOnConflict(TABLE_NAME, null, cV, SQLiteDatabase.CONFLICT_REPLACE);

		if(output <= 0)
			return false;
		return true;
	}

	public ClientMTAProjectDetails getDetails(long id, String uniqueId){

		// The object is created before the query, so when no row matches, the caller gets it back
		// with none of its setters applied.
		ClientMTAProjectDetails output = new ClientMTAProjectDetails();

		boolean isIsOwnerColumnExists = checkIfColumnExists(TABLE_NAME, KEY_IS_OWNER);

		String selectQuery ="";

		// The two queries differ only by pd.isowner at index 34. When that column is present,
		// creatorglobalid moves from index 34 to 35, which is why it is later looked up by name
		// rather than by index.
		if(isIsOwnerColumnExists){
			 selectQuery = 	"select pd.projectid, pd.uniqueid, pd.name, pd.description, pd.status, " +
					 				"pd.createdon, pd.creatorid, pd.creatorfirstname, pd.creatorlastname, pd.creatorthumbnailid," +
					 				"pd.creatorcompanyname, pd.modifiedon, pd.startdate, pd.enddate, pd.issample, pd.maxbudget, " +
					 				"pd.contracttype, pd.paymenttype,  pd.timezone, pd.currency, pd.categoryid, pd.category, " +
					 				"pd.typeid, pd.type, pd.maxarea, pd.areaunit,  pd.latitude, pd.longitude, pd.location, " +
					 				"pd.roleid, pd.role, pd.industryid, pd.industry , pd.imageId, pd.isowner, " +
					 				" pd.creatorglobalid " +
					 				" from projectdetails pd where lower(pd.uniqueid) = ?";
		 }
		else
		{
			selectQuery = 	"select pd.projectid, pd.uniqueid, pd.name, pd.description, pd.status, " +
	 				"pd.createdon, pd.creatorid, pd.creatorfirstname, pd.creatorlastname, pd.creatorthumbnailid," +
	 				"pd.creatorcompanyname, pd.modifiedon, pd.startdate, pd.enddate, pd.issample, pd.maxbudget, " +
	 				"pd.contracttype, pd.paymenttype,  pd.timezone, pd.currency, pd.categoryid, pd.category, " +
	 				"pd.typeid, pd.type, pd.maxarea, pd.areaunit,  pd.latitude, pd.longitude, pd.location, " +
	 				"pd.roleid, pd.role, pd.industryid, pd.industry , pd.imageId, " +
	 				" pd.creatorglobalid " +
	 				" from projectdetails pd where lower(pd.uniqueid) = ?";
		}

		// Matching is by uniqueId, lowercased on both sides, so differences in case do not affect
		// the result.
		Cursor cursor = getReadableDb().rawQuery(selectQuery, new String[]{uniqueId.toLowerCase()});
		try{
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					output.setProjectId(cursor.getLong(0));
					output.setProjectUId(cursor.getString(1));
					output.setName(cursor.getString(2));
					output.setDescription(cursor.getString(3));
					output.setStatus(Constants.ProjectStatus.fromInt(cursor.getInt(4)));
					output.setCreatedOn(cursor.getLong(5));
					
					User createdBy = new User();
					createdBy.setId(cursor.getLong(6));
					createdBy.setFirstName(cursor.getString(7));
					createdBy.setLastName(cursor.getString(8));
					
					// Rebuilds a full thumbnail URL by prefixing the current zone URL to the path
					// segment that addDetails stored.
					String str = String.format("%s%s", Configuration.getCurrentZoneUrl(), cursor.getString(9));
					createdBy.setThumbnail(str);	
					createdBy.setCompanyName(cursor.getString(10));

					// projectdetails holds no e-mail for the creator, so it is taken from the user
					// record found by creatorglobalid.
					UserRepo userRepo = new UserRepo();
					User loggedinUser = userRepo.getUserInfo(cursor.getString(cursor.getColumnIndex("creatorglobalid")));
					createdBy.setEmailId(loggedinUser.getEmailId());
					
					output.setCreatedBy(createdBy);
					
					output.setModifiedOn(cursor.getLong(11));
					
					ClientMTAProjectDetails.Duration duration = new ClientMTAProjectDetails.Duration();
					duration.setStartDate(cursor.getLong(12));
					duration.setEndDate(cursor.getLong(13));
					output.setDuration(duration);
					
					output.setSample(cursor.getInt(14) == 1 ? true : false);
					output.setBudget(cursor.getLong(15));
					output.setContractType(cursor.getString(16));
					output.setPaymentType(cursor.getString(17));
					output.setTimeZone(cursor.getString(18));
					output.setCurrency(cursor.getString(19));
					
					// Data is an inner class, so each instance is created through output and is
					// tied to it.
					ClientMTAProjectDetails.Data category = output.new Data();
					category.setId(cursor.getLong(20));
					category.setValue(cursor.getString(21));
					output.setCategory(category);	

					ClientMTAProjectDetails.Data type = output.new Data();
					type.setId(cursor.getInt(22));
					type.setValue(cursor.getString(23));
					output.setType(type);
					
					ClientMTAProjectDetails.Area area = new ClientMTAProjectDetails.Area();
					area.setValue(cursor.getLong(24));
					area.setUnit(cursor.getInt(25));
					output.setArea(area);					
					
					ClientMTAProjectDetails.Location location = new ClientMTAProjectDetails.Location();
					location.setLatitude(cursor.getDouble(26));
					location.setLongitude(cursor.getDouble(27));
					location.setAddress(cursor.getString(28));		
					output.setLocation(location);	
					
					ClientMTAProjectDetails.Data role = output.new Data();
					role.setId(cursor.getInt(29));
					role.setValue(cursor.getString(30));
					output.setRole(role);

					ClientMTAProjectDetails.Data industry = output.new Data();
					industry.setId(cursor.getInt(31));
					industry.setValue(cursor.getString(32));
					output.setIndustry(industry);
					
					ClientMTAProjectDetails.Data thumb = output.new Data();
					// imageId at index 33 is used twice: unchanged as the id, and with the zone
					// URL prefixed as the value.
					thumb.setId(cursor.getString(33));
					thumb.setValue(String.format("%s%s", Configuration.getCurrentZoneUrl(), cursor.getString(33)));
					output.setThumbnail(thumb);				
					
					// Index 34 holds isowner only in the longer query, while in the shorter one it
					// is creatorglobalid. It is therefore read only when the column exists.
					if(isIsOwnerColumnExists) {
					output.setOwner(cursor.getInt(34) == 1 ? true : false);
					}

				}
			}
		}
		finally{
			cursor.close();
		}
		return output;
	}
}
