/*
 * Stores manpower entries in the local projectmanpowerdetails table and creates a matching draft
 * smart item. The JSON entry point splits one manpower record into one row per category object
 * under manpowerData. Each row gets the record's shared fields and the user's create and verify
 * rights, and is written through the model-based insert. Those rights combine the caller's flags
 * with role checks, which intersect the roles configured in the project's daily settings with the
 * roles the user holds for the project. addSmartItem separately registers the record as a draft
 * main item under the smart app's instance folder.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.AppUser;
import com.weltavia.servermodel.ProjectManPowerDetail;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectManPowerDetailsRepo extends SyncBaseRepo
{

    public static final String TAG = ProjectLocationItemTagRepo.class.getSimpleName();
    private static final String TABLE_NAME               = "projectmanpowerdetails";
    private static final String KEY_ID                   = "id";
    private static final String KEY_UNIQUEID             = "manpowerid";
    private static final String KEY_TYPE                 = "type";
    private static final String KEY_STATUS               = "status";
    private static final String KEY_AS_ON                = "ason";
    private static final String KEY_COMMENTS             = "comments";
    private static final String KEY_CATEGORY             = "category";
    private static final String KEY_CATEGORY_GUID        = "categoryguid";
    private static final String KEY_RESOURCES            = "resources";
    private static final String KEY_HOURS                = "hours";
    private static final String KEY_CAN_CREATE           = "cancreate";
    private static final String KEY_CAN_VERIFY           = "canverify";
    private static final String KEY_TRADE_NAME           = "tradename";
    private static final String KEY_COMPANY_ID           = "companyid";
    private static final String KEY_TOTAL_HOURS          = "totalhours";
    private static final String KEY_TOTAL_RESOURCES      = "totalresources";


    /**
     * manpowerData must be present, because getJSONObject throws JSONException otherwise. Once a
     * category object is found, uniqueId, type, status, trade and projectId are also required.
     */
    public void addProjectManPowerDetails(JSONObject manPowerDetail, boolean canCreate, boolean canVerify) throws JSONException {
       	ProjectManPowerDetail projectManPowerDetail =  new ProjectManPowerDetail();
        // One model object and one category object are refilled on every pass, before each insert.
        ProjectManPowerDetail.Category  category =  new ProjectManPowerDetail().new Category();
        JSONObject categories = manPowerDetail.getJSONObject("manpowerData");
        // Company is optional: optJSONObject yields null when it is missing, and the company id is
        // then left unset.
        JSONObject company = manPowerDetail.optJSONObject("company");

        Iterator<String> keys = categories.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Entries of manpowerData that are not JSON objects are skipped and produce no row.
            if (categories.get(key) instanceof JSONObject) {
				projectManPowerDetail.setManPowerId(manPowerDetail.getString("uniqueId"));
				projectManPowerDetail.setType(Constants.ManPowerType.fromInt(manPowerDetail.getInt("type")));
                // isNull is true for a missing key as well as for a JSON null, so either case
                // leaves the comment unset.
                if(!manPowerDetail.isNull("comments")){
                    projectManPowerDetail.setComment(manPowerDetail.getString("comments"));
                }

                SimpleDateFormat stampFormatter = new SimpleDateFormat("yyyy-MM-dd");
                projectManPowerDetail.setAsOn(IQUtils.convertToUTCLong(manPowerDetail.optString("receivedDate"), stampFormatter));
				projectManPowerDetail.setStatus(manPowerDetail.getInt("status"));
                // The flag is 1 only when both the role check and the caller's flag hold; for
                // example, canCreate true with no matching role gives 0. The role check runs
                // first, even when the flag is false.
                projectManPowerDetail.setCanCreate(canCreateManpowerBasedOnRole(manPowerDetail.getLong("projectId")) && canCreate ? 1 : 0);
                projectManPowerDetail.setCanVerify(canVerifyManPowerBasedOnRole(manPowerDetail.getLong("projectId")) && canVerify ? 1 : 0);
                projectManPowerDetail.setTradeName(manPowerDetail.getString("trade"));
                if(company != null && !company.isNull("id")){
                    projectManPowerDetail.setCompanyId(company.getLong("id"));
                }
				// optString gives an empty name when text is missing, while resourceCount and
				// hoursCount are required.
				category.setCategoryName(categories.getJSONObject(key).optString("text"));
				category.setResourceNumber(categories.getJSONObject(key).getInt("resourceCount"));
				category.setDuration(categories.getJSONObject(key).getInt("hoursCount"));
                projectManPowerDetail.setCategory(category);
				addProjectManPowerDetails(projectManPowerDetail);
            }
        }
    }

    public void addProjectManPowerDetails(ProjectManPowerDetail manPowerDetail)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_UNIQUEID, manPowerDetail.getManPowerId());
        values.put(KEY_TYPE, manPowerDetail.getType());
        values.put(KEY_COMMENTS, manPowerDetail.getComment());
        values.put(KEY_AS_ON, manPowerDetail.getAsOn());
        values.put(KEY_STATUS, manPowerDetail.getStatus());
        // Only the first category in the model's list is written, together with its resources and
        // hours.
        values.put(KEY_CATEGORY, manPowerDetail.getCategories().get(0).getCategoryName());
        values.put(KEY_RESOURCES, manPowerDetail.getCategories().get(0).getResourceNumber());
        values.put(KEY_HOURS, manPowerDetail.getCategories().get(0).getDuration());
        values.put(KEY_CAN_CREATE, manPowerDetail.getCanCreate());
        values.put(KEY_CAN_VERIFY, manPowerDetail.getCanVerify());
        values.put(KEY_TRADE_NAME, manPowerDetail.getTradeName());
        // The company id is written only when the table has that column.
        if(checkIfColumnExists(TABLE_NAME, KEY_COMPANY_ID))
            values.put(KEY_COMPANY_ID, manPowerDetail.getCompanyId());

        // A row that conflicts with an existing one on a unique or primary key replaces it instead
        // of failing.
        getWritableDb().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }


    public boolean canCreateManpowerBasedOnRole(long projectId) throws JSONException {
        UserSmartappInstanceRolesRepo userSmartappInstanceRolesRepo = new UserSmartappInstanceRolesRepo();
        ProjectRepo projectRepo = new ProjectRepo();
        List<String> supportedRoleIds = IQUtils.getConfiguredRoleIdsToCreate(projectRepo.getProjectDailySettings(projectId));
        List<String> roleIds = userSmartappInstanceRolesRepo.getSupportedRolesForInstance(projectId);

        // retainAll keeps only the configured ids that the user also holds, and it changes the
        // list returned by IQUtils. Example: configured A and B with user roles B and C leaves B,
        // which gives true.
        supportedRoleIds.retainAll(roleIds);
        return supportedRoleIds.size() > 0;
    }

    public boolean canVerifyManPowerBasedOnRole(long projectId) throws JSONException {
        UserSmartappInstanceRolesRepo userSmartappInstanceRolesRepo = new UserSmartappInstanceRolesRepo();
        ProjectRepo projectRepo = new ProjectRepo();
        List<String> supportedRoleIds = IQUtils.getConfiguredRoleIdsToVerify(projectRepo.getProjectDailySettings(projectId));
        List<String> roleIds = userSmartappInstanceRolesRepo.getSupportedRolesForInstance(projectId);
        supportedRoleIds.retainAll(roleIds);
        return supportedRoleIds.size() > 0;
    }

    public void addSmartItem(JSONObject manPowerDetail) throws JSONException {
        ContentValues values = new ContentValues();
        // The smart item id is the manpower record's uniqueId, which links the two.
        values.put("id", manPowerDetail.getString("uniqueId"));
        values.put("createddate", Calendar.getInstance().getTimeInMillis());
        values.put("modifieddate", Calendar.getInstance().getTimeInMillis());
        values.put("name", "");
        // The parent is the smart app instance folder, found from smartAppId and projectId.
        values.put("parent", new FolderRepo().getSmartAppInstanceId(manPowerDetail.getLong("smartAppId"), manPowerDetail.getLong("projectId")));
        values.put("createdby", AppUser.getCurrentUser().getDisplayName());
        values.put("modifiedby", AppUser.getCurrentUser().getDisplayName());
        // The item starts in the Draft stage as a main item, with an empty name and empty JSON
        // data.
        values.put("stage", "Draft");
        values.put("data", new JSONObject().toString());
        values.put("issubitem", 0);
        values.put("itemtype", Constants.ItemType.MAINITEM.ordinal());
        values.put("createdbyid", AppUser.getCurrentUser().getId());
        values.put("modifiedbyid", AppUser.getCurrentUser().getId());
        values.put("smartapp", manPowerDetail.getLong("smartAppId"));

        new SmartItemRepo().insertSmartItem(values);
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }
}
