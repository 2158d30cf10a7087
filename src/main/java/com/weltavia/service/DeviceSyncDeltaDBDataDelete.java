/*
 * Removes from the main SQLite database the rows that a delta sync reports as deleted. Most steps
 * run one DELETE against a main table, matching keys read from a delta table in the schema
 * attached as deltaDb, usually named after the main table plus the suffix "deleted".
 * deleteDataFromMainDB runs the steps in a fixed order on the one connection it is given. Most
 * steps catch and log their own SQLException, so a failure on one table still lets later steps
 * run. Three steps do more than delete rows: favourite apps are cleared with an UPDATE, deleted
 * smart item ids go to BBCacheSync, and data source database files are removed from disk.
 */
package com.weltavia.service;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.BBCacheSync;
import com.weltavia.dal.SyncBaseRepo;
import com.weltavia.iqmobile.IQUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no per-instance state; every method works only on the SQLiteDatabase passed in, which
 * needs the delta database attached as the schema deltaDb for any step to find its delta table.
 */
public class DeviceSyncDeltaDBDataDelete extends SyncBaseRepo {

	/**
	 * Log tag used for every SQLException message written by the steps below.
	 */
	public static final String TAG = "DeviceSyncDeltaDBDataDelete";

	public DeviceSyncDeltaDBDataDelete() {
	}

	/**
	 * Runs every deletion step in the listed order. Each step wraps its statements in try blocks
	 * that log SQLException and move on, so the declared SQLException can only come from work done
	 * outside those blocks, such as the cursor query opened in deleteFromBBCacheSync. An empty
	 * delta table makes its step a no-op. A delta key that is NULL never matches, because IN and
	 * equality against NULL are never true in SQL.
	 */
	public void deleteDataFromMainDB(SQLiteDatabase mainDatabase)
			throws SQLException {
		syncDeletedSmartApps(mainDatabase);
		// First pass over recentitems, always keyed on id; deleteRecentItems makes a second pass
		// near the end of the sequence.
		syncDeletedRecentItems(mainDatabase);
		syncDeletedFollowedItems(mainDatabase);
		// Deletes from two tables in separate try blocks, so a failure on mappedentities still
		// lets the mapcachesmartitems delete run.
		deleteOfflineMappedData(mainDatabase);
		syncDeletedSmartItems(mainDatabase);
		// Reads deltaDb.smartitemsdeleted rather than the main smartitems table, so the ids it
		// collects do not depend on syncDeletedSmartItems having run just before it.
		deleteFromBBCacheSync(mainDatabase);
		syncDeletedSmartAppInstances(mainDatabase);
		syncDeleteCommentThreads(mainDatabase);
		syncDeletedMyActivity(mainDatabase);
		// Runs after syncDeletedSmartApps. It clears the favourite flag on the smartapps rows that
		// remain instead of deleting them.
		syncDeletedFavoriteApps(mainDatabase);
		syncDeletedWaypointSmartItem(mainDatabase);
		syncDeletedWaypointLinker(mainDatabase);
		syncDeletedWaypointMarkup(mainDatabase);
		syncDeletedGeometricMarkups(mainDatabase);
		syncDeletedGeometricLinks(mainDatabase);
		syncDeletedSymbolTokenData(mainDatabase);
		syncDeletedPinnedItems(mainDatabase);
		syncDeleteWaypointDetails(mainDatabase);
		syncDeletedCheckListTemplate(mainDatabase);
		// Deletes groups together with all of their mappings; the next step then removes single
		// group/app pairs that the delta lists.
		syncDeletedAppGroups(mainDatabase);
		syncDeletedAppGroupsApps(mainDatabase);
		syncDeletedProjects(mainDatabase);
		syncDeletedLinks(mainDatabase);
		syncDeletedSketchReferences(mainDatabase);
		syncDeletedContacts(mainDatabase);
		syncDeletedCompanies(mainDatabase);
		syncDeletedCompanyLocations(mainDatabase);
		syncDeletedUsers(mainDatabase);
		gridViewDeletedData(mainDatabase);
		syncDeletedProjectTeamMembers(mainDatabase);
		syncDeletedProjectCalendarEvents(mainDatabase);
		// Besides deleting rows, this step removes each deleted data source's .db file from disk.
		syncDeletedDataSource(mainDatabase);
		syncDeletedSmartItemTimeLogEvents(mainDatabase);
		syncDeletedTimeLogAdHocUsers(mainDatabase);

		synDeletedUserenterpriseTasks(mainDatabase);
		synDeletedworkplannerteammembers(mainDatabase);
		syncDeletedWorkPlannerMultiDayTaskEvents(mainDatabase);
		deleteProjectLocationItems(mainDatabase);
		deleteProjectLocationLevels(mainDatabase);
		deleteProjectManPowerRecords(mainDatabase);
		deletedDailyViewReports(mainDatabase);
		deleteSketchWorkspacesItems(mainDatabase);
		deleteCategoryTradeMapping(mainDatabase);

		deleteProjectTrades(mainDatabase);

		deleteProjectTradeCompanyMapping(mainDatabase);
		deleteFilesmodeFoldersItems(mainDatabase);
		// Second pass over recentitems; it picks uniqueid or id as the key depending on the
		// schema.
		deleteRecentItems(mainDatabase);
		deletedWorkPlannerTeam(mainDatabase);
		deletedProjectskills(mainDatabase);
		deletedFileTemplates(mainDatabase);
		deleteTagDetails(mainDatabase);
		deleteSmartAppConfigDetails(mainDatabase);
		deleteMapCacheManagerData(mainDatabase);
		deleteVPMetaDataSecurityData(mainDatabase);
		deleteProjectScheduleRollUps(mainDatabase);
		deleteStaCategories(mainDatabase);
		deleteStaCategoryInstructions(mainDatabase);
		deleteStaCategoryAttachments(mainDatabase);
		deleteStaCategoryTrades(mainDatabase);
		deleteScheduleMdStaCategories(mainDatabase);
		deleteWorkPlannerCategories(mainDatabase);
		deleteFileRouteRecoreds(mainDatabase);
		deleteContentPages(mainDatabase);
	}

	/**
	 * The single existence check on fileroutepackages gates all three deletes. Once it passes,
	 * each statement has its own try block, so if one of the stamp-setting tables is missing, the
	 * failure is logged and the remaining statements still run.
	 */
	private void deleteFileRouteRecoreds(SQLiteDatabase mainDatabase) {
		if (!checkIfTableExists("fileroutepackages")) return;
		try {
			mainDatabase
					.execSQL("DELETE FROM fileroutepackages WHERE id in (SELECT id FROM deltaDb.fileroutepackagesdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
		try {
			mainDatabase
					.execSQL("DELETE FROM fileroutestampsettingoutcomes WHERE id in (SELECT id FROM deltaDb.fileroutestampsettingoutcomesdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
		try {
			mainDatabase
					.execSQL("DELETE FROM fileroutestampsettings WHERE id in (SELECT id FROM deltaDb.fileroutestampsettingsdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteRTLSUserData(SQLiteDatabase mainDatabase) {
		try {
			mainDatabase
					.execSQL("DELETE FROM rtlsuserdata WHERE userid in (SELECT userid FROM deltaDb.rtlsuserdatadeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteContentPages(SQLiteDatabase mainDatabase) {
		// The guard passes contentpagesdeleted, the delta table's name, where the other guarded
		// steps here pass the main table's name.
		if (!checkIfTableExists("contentpagesdeleted"))
			return;
		try {
			mainDatabase
					.execSQL("DELETE FROM contentpages WHERE uniqueid in (SELECT uniqueid FROM deltaDb.contentpagesdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteWorkPlannerCategories(SQLiteDatabase mainDatabase) {

		// No existence check: if workplannercategories or its delta table is absent, the
		// SQLException is logged and the sequence continues.
		try {
			mainDatabase
					.execSQL("DELETE FROM workplannercategories WHERE id in (SELECT id FROM deltaDb.workplannercategoriesdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteStaCategories(SQLiteDatabase mainDatabase) {

		try {
			mainDatabase
					.execSQL("DELETE FROM stacategories WHERE id in (SELECT id FROM deltaDb.stacategoriesdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteStaCategoryInstructions(SQLiteDatabase mainDatabase) {

		try {
			mainDatabase
					.execSQL("DELETE FROM stacategoryinstructions WHERE id in (SELECT id FROM deltaDb.stacategoryinstructionsdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteStaCategoryAttachments(SQLiteDatabase mainDatabase) {

		try {
			// A row is removed only when a single delta row matches both its STACategoryId and its
			// ContentId. For example, a delta row (category 5, content 9) removes attachment (5,
			// 9) but keeps (5, 8) and (6, 9).
			mainDatabase
					.execSQL("DELETE FROM stacategoryattachments WHERE EXISTS (SELECT STACategoryId, ContentId FROM deltaDb.stacategoryattachmentsdeleted"
							+ " WHERE stacategoryattachments.STACategoryId = deltaDb.stacategoryattachmentsdeleted.STACategoryId"
							+ " AND stacategoryattachments.ContentId = deltaDb.stacategoryattachmentsdeleted.ContentId)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteStaCategoryTrades(SQLiteDatabase mainDatabase) {

		try {
			// Same pair matching as the attachment delete above, here on STACategoryId and
			// TradeId, so a category keeps every trade the delta does not pair with it.
			mainDatabase
					.execSQL("DELETE FROM stacategorytrades WHERE EXISTS (SELECT STACategoryId, TradeId FROM deltaDb.stacategorytradesdeleted"
							+ " WHERE stacategorytrades.STACategoryId = deltaDb.stacategorytradesdeleted.STACategoryId"
							+ " AND stacategorytrades.TradeId = deltaDb.stacategorytradesdeleted.TradeId)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteScheduleMdStaCategories(SQLiteDatabase mainDatabase) {

		try {
			// Keyed on the ItemId and STACategoryId pair; a schedule item loses only the category
			// links named together with it in one delta row.
			mainDatabase
					.execSQL("DELETE FROM schedulemdstacategories WHERE EXISTS (SELECT ItemId, STACategoryId FROM deltaDb.schedulemdstacategoriesdeleted"
							+ " WHERE schedulemdstacategories.ItemId = deltaDb.schedulemdstacategoriesdeleted.ItemId"
							+ " AND schedulemdstacategories.STACategoryId = deltaDb.schedulemdstacategoriesdeleted.STACategoryId)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteProjectScheduleRollUps(SQLiteDatabase mainDatabase) {

		try {
			mainDatabase
					.execSQL("DELETE FROM projectschedulerollup WHERE id in (SELECT id FROM deltaDb.projectschedulerollupdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteVPMetaDataSecurityData(SQLiteDatabase mainDatabase) {

		try {
			mainDatabase
					.execSQL("DELETE FROM vpmetadatasecurity WHERE id in (SELECT id FROM deltaDb.vpmetadatasecuritydeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	/**
	 * Public and not called from deleteDataFromMainDB. It deletes lists by id first, then list
	 * values by their listvalue and keyvalue pair. The two statements are independent: a value row
	 * of a deleted list is removed only if the delta also lists that value pair.
	 */
	public void deleteLisManagerValues(SQLiteDatabase mainDatabase) {
		deleteListManagerList(mainDatabase);
		deleteListMangerListValues(mainDatabase);
	}

	private void deleteListManagerList(SQLiteDatabase mainDatabase) {
		try {
			mainDatabase
					.execSQL("DELETE FROM listmanagerlists WHERE id in (SELECT id FROM deltaDb.listmanagerlistsdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteListMangerListValues(SQLiteDatabase mainDatabase) {
		try {
			// Uses the schema name deltaDB. SQLite matches schema names without regard to case, so
			// this is the same attached database as deltaDb.
			mainDatabase
					.execSQL("DELETE FROM listmanagerlistvalues WHERE EXISTS (SELECT listvalue, keyvalue FROM deltaDB.listmanagerlistvaluesdeleted"
							+ " WHERE listmanagerlistvalues.listvalue = deltaDB.listmanagerlistvaluesdeleted.listvalue"
							+ " AND listmanagerlistvalues.keyvalue = deltaDB.listmanagerlistvaluesdeleted.keyvalue)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteMapCacheManagerData(SQLiteDatabase mainDatabase) {

		try {
			mainDatabase
					.execSQL("DELETE FROM mapcachemanagerdata WHERE id in (SELECT id FROM deltaDb.mapcachemanagerdatadeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteTagDetails(SQLiteDatabase mainDatabase) {
		// Existence is checked on the main table, and rows are matched on uniqueid rather than id.
		if (!checkIfTableExists("tagdetails"))
			return;
		try {
			mainDatabase
					.execSQL("DELETE FROM tagdetails WHERE uniqueid in (SELECT uniqueid FROM deltaDb.tagdetailsdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteSmartAppConfigDetails(SQLiteDatabase mainDatabase) {
		if (!checkIfTableExists("smartappconfigdetails"))
			return;
		try {
			mainDatabase
					.execSQL("DELETE FROM smartappconfigdetails WHERE id in (SELECT id FROM deltaDb.smartappconfigdetailsdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deletedFileTemplates(SQLiteDatabase mainDatabase) {
		if (!checkIfTableExists("filetemplates"))
			return;
		try {
			mainDatabase
					.execSQL("DELETE FROM filetemplates WHERE id in (SELECT id FROM deltaDb.filetemplatesdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deletedWorkPlannerTeam(SQLiteDatabase mainDatabase) {
		// Matches teams on uniqueid. This statement does not touch workplannerteammembers; in this
		// class, member rows go only through synDeletedworkplannerteammembers, which matches
		// (teamid, member) pairs.
		if (!checkIfTableExists("workplannerteams"))
			return;
		try {
			mainDatabase
					.execSQL("DELETE FROM workplannerteams WHERE uniqueid in (SELECT uniqueid FROM deltaDb.workplannerteamsdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deletedProjectskills(SQLiteDatabase mainDatabase) {
		if (!checkIfTableExists("projectskills"))
			return;
		try {
			mainDatabase
					.execSQL("DELETE FROM projectskills WHERE id in (SELECT id FROM deltaDb.projectskillsdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deletedDailyViewReports(SQLiteDatabase mainDatabase) {
		// Daily view reports are keyed on objectid in both tables.
		if (!checkIfTableExists("dailyviewreports"))
			return;
		try {
			mainDatabase
					.execSQL("DELETE FROM dailyviewreports WHERE objectid in (SELECT objectid FROM deltaDb.dailyviewreportsdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteSketchWorkspacesItems(SQLiteDatabase mainDatabase) {
		if (!checkIfTableExists("sketchworkspaces"))
			return;
		try {
			mainDatabase
					.execSQL("DELETE FROM sketchworkspaces WHERE uniqueid in (SELECT uniqueid FROM deltaDb.sketchworkspacesdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteRecentItems(SQLiteDatabase mainDatabase) {
		try {
			// Older schemas key recent items by id instead of uniqueid
			boolean hasUniqueId = IQUtils.isFieldExist(mainDatabase, "recentitems", "uniqueid");
			// Example: when recentitems has a uniqueid column, a delta row with uniqueid X removes
			// the main row whose uniqueid is X, whatever its id; otherwise the id column is
			// matched, as in the first pass.
			String query = hasUniqueId
					? "DELETE FROM recentitems WHERE uniqueid in (SELECT uniqueid FROM deltaDb.recentitemsdeleted)"
					: "DELETE FROM recentitems WHERE id in (SELECT id FROM deltaDb.recentitemsdeleted)";
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {
			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteCategoryTradeMapping(SQLiteDatabase mainDatabase) {
		if (!checkIfTableExists("categorytrademapping"))
			return;
		try {
			// A mapping row goes only when categoryid and tradeid both match the same delta row;
			// other trades of the same category stay.
			mainDatabase
					.execSQL("DELETE FROM categorytrademapping WHERE EXISTS (SELECT categoryid, tradeid FROM deltaDb.categorytrademappingdeleted"
							+ " WHERE categorytrademapping.categoryid = deltaDb.categorytrademappingdeleted.categoryid"
							+ " AND categorytrademapping.tradeid = deltaDb.categorytrademappingdeleted.tradeid)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteProjectTrades(SQLiteDatabase mainDatabase) {
		if (!checkIfTableExists("projecttrades"))
			return;
		try {
			mainDatabase
					.execSQL("DELETE FROM projecttrades WHERE id in (SELECT id FROM deltaDb.projecttradesdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteProjectTradeCompanyMapping(SQLiteDatabase mainDatabase) {
		if (!checkIfTableExists("projecttradecompanymapping"))
			return;
		try {
			// Matched on the companyid and tradeid pair, in the same way as the category mapping
			// above.
			mainDatabase
					.execSQL("DELETE FROM projecttradecompanymapping WHERE EXISTS (SELECT companyid, tradeid FROM deltaDb.projecttradecompanymappingdeleted"
							+ " WHERE projecttradecompanymapping.companyid = deltaDb.projecttradecompanymappingdeleted.companyid"
							+ " AND projecttradecompanymapping.tradeid = deltaDb.projecttradecompanymappingdeleted.tradeid)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedWorkPlannerMultiDayTaskEvents(
			SQLiteDatabase mainDatabase) {
		if (!checkIfTableExists("workplannermultidaytask"))
			return;

		try {
			// The concatenation yields the plain statement DELETE FROM workplannermultidaytask
			// WHERE id in (SELECT id FROM deltaDb.workplannermultidaytaskdeleted).
			mainDatabase
					.execSQL("DELETE FROM "
							+ "workplannermultidaytask" + " WHERE "
							+ "id"
							+ " in (SELECT "
							+ "id"
							+ " FROM "
							+ "deltaDb" + "."
							+ "workplannermultidaytaskdeleted" + ")");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedSmartApps(SQLiteDatabase mainDatabase) {
		// No existence check; this is the first step in the sequence, and its failure is only
		// logged.
		try {
			String query = "DELETE from "
					+ "smartapps"
					+ " WHERE id in (SELECT id from deltaDb."
					+ "smartappsdeleted" + ")";
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedTimeLogAdHocUsers(SQLiteDatabase mainDatabase) {
		if (!checkIfTableExists("timelogadhocusers"))
			return;
		try {
			// Ad hoc time log users are matched on uniqueid.
			String query = "DELETE from timelogadhocusers"
					+ " WHERE uniqueid in (SELECT uniqueid from deltaDb.timelogadhocusersdeleted)";
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void synDeletedUserenterpriseTasks(SQLiteDatabase mainDatabase) {
		if (!checkIfTableExists("userenterprisetasks"))
			return;
		try {
			// Enterprise tasks are matched on taskid, not id.
			String query = "DELETE from userenterprisetasks"
					+ " WHERE taskid in (SELECT taskid from deltaDb.userenterprisetasksdeleted)";
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void synDeletedworkplannerteammembers(SQLiteDatabase mainDatabase) {

		try {
			// Checks existence with IQUtils.isTableExist on the given connection, inside the try,
			// rather than with checkIfTableExists.
			if (IQUtils.isTableExist(mainDatabase,
					"workplannerteammembers")) {
				mainDatabase
						.execSQL("DELETE FROM workplannerteammembers WHERE EXISTS (SELECT teamid, member FROM deltaDb.workplannerteammembersdeleted"
								+ " WHERE workplannerteammembers.teamid = deltaDb.workplannerteammembersdeleted.teamid"
								+ " AND workplannerteammembers.member = deltaDb.workplannerteammembersdeleted.member)");
			}
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedRecentItems(SQLiteDatabase mainDatabase) {
		try {
			// Keys on id whatever the schema looks like; deleteRecentItems later repeats the
			// delete, using uniqueid when that column exists.
			String query = "DELETE from recentitems"
					+ " WHERE id in (SELECT id from deltaDb.recentitemsdeleted)";
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedFollowedItems(SQLiteDatabase mainDatabase) {
		try {
			// Followed items live in the starred table, and their deletions come from
			// starreddeleted.
			String query = "DELETE from starred"
					+ " WHERE id in (SELECT id from deltaDb.starreddeleted)";
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteOfflineMappedData(SQLiteDatabase mainDatabase) {
		try {
			mainDatabase.execSQL("DELETE FROM mappedentities WHERE entityid in (SELECT entityid FROM deltaDb.mappedentitiesdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}

		try {
			// A cache entry is removed only when its cacheid and smartitemid both match one delta
			// row, so the same smart item stays in other caches.
			mainDatabase.execSQL("DELETE FROM mapcachesmartitems WHERE EXISTS (SELECT cacheid, smartitemid FROM deltaDb.mapcachesmartitemsdeleted"
					+ " WHERE mapcachesmartitems.cacheid = deltaDb.mapcachesmartitemsdeleted.cacheid"
					+ " AND mapcachesmartitems.smartitemid = deltaDb.mapcachesmartitemsdeleted.smartitemid)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedSmartItems(SQLiteDatabase mainDatabase) {
		try {
			String query = "DELETE from smartitems"
					+ " WHERE id in (SELECT id from deltaDb.smartitemsdeleted)";
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeleteCommentThreads(SQLiteDatabase mainDatabase) {
		try {
			String query = "DELETE from commentthreads"
					+ " WHERE id in (SELECT id from deltaDb.commentthreadsdeleted)";
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	/**
	 * The threshold SERVER_VERSION_169 (16.9f) widens to 16.899999618530273 as a double. A server
	 * version parsed as the double 16.9 is slightly larger than that, so it passes.
	 */
	private void syncDeletedMyActivity(SQLiteDatabase mainDatabase) {
		// Activities are matched by id and activityid when the column exists or the server is new enough
		boolean hasActivityIdField = IQUtils.isFieldExist(mainDatabase, "myactivities", "activityid")
				|| IQUtils.GetServerVersionAsDouble() >= Constants.SERVER_VERSION_169;
		// Example: with activityid matching, a delta row (id 7, activityid A) removes only the
		// activity holding both values, so a row (7, B) stays; the fallback statement removes
		// every row with id 7.
		String query = (hasActivityIdField)
				? "DELETE from myactivities WHERE EXISTS (SELECT id, activityid FROM deltaDb.myactivitiesdeleted"
				+ " WHERE myactivities.id = deltaDb.myactivitiesdeleted.id"
				+ " AND myactivities.activityid = deltaDb.myactivitiesdeleted.activityid)"
				: "DELETE FROM myactivities WHERE id in (SELECT id FROM deltaDb.myactivitiesdeleted)";
		try {
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {
			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedFavoriteApps(SQLiteDatabase mainDatabase) {
		try {
			// Keeps the app row and sets isfavourite to 0; the delta column is smartappid,
			// compared against smartapps.id.
			String query = "UPDATE " + "smartapps"
					+ " SET isfavourite = 0"
					+ " WHERE id in (SELECT smartappid from deltaDb.favoriteappsdeleted)";
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	/**
	 * Uses the same SERVER_VERSION_169 threshold as syncDeletedMyActivity. Both branches also require
	 * attachmentid from the same delta row. A waypoint item with the same id under a different
	 * attachment stays.
	 */
	private void syncDeletedWaypointSmartItem(SQLiteDatabase mainDatabase) {
		// Older servers match the delta's waypointsmartitemid against the smartitemid column
		String query = (IQUtils.GetServerVersionAsDouble() >= Constants.SERVER_VERSION_169) ? "DELETE from waypointsmartitems"
				+ " WHERE EXISTS (SELECT waypointsmartitemid, attachmentid FROM deltaDb.waypointsmartitemsdeleted WHERE"
				+ " waypointsmartitems.waypointsmartitemid = deltaDb.waypointsmartitemsdeleted.waypointsmartitemid"
				+ " AND waypointsmartitems.attachmentid = deltaDb.waypointsmartitemsdeleted.attachmentid)"
			: "DELETE from waypointsmartitems"
				+ " WHERE EXISTS (SELECT waypointsmartitemid, attachmentid FROM deltaDb.waypointsmartitemsdeleted WHERE"
				+ " waypointsmartitems.smartitemid = deltaDb.waypointsmartitemsdeleted.waypointsmartitemid"
				+ " AND waypointsmartitems.attachmentid = deltaDb.waypointsmartitemsdeleted.attachmentid)";
		try {
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedWaypointLinker(SQLiteDatabase mainDatabase) {
		try {
			// Waypoint linkers are matched on linkerid alone.
			String query = "DELETE FROM waypointlinkers"
					+ " WHERE linkerid in (SELECT linkerid FROM deltaDb.waypointlinkersdeleted)";
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedWaypointMarkup(SQLiteDatabase mainDatabase) {
		try {
			// A markup is removed only from the attachment named in the same delta row; the same
			// markupid on another attachment stays.
			String query = "DELETE FROM waypointmarkups"
					+ " WHERE EXISTS (SELECT markupid, attachmentid FROM deltaDb.waypointmarkupsdeleted WHERE"
					+ " waypointmarkups.markupid = deltaDb.waypointmarkupsdeleted.markupid AND"
					+ " waypointmarkups.attachmentid = deltaDb.waypointmarkupsdeleted.attachmentid)";
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedGeometricMarkups(SQLiteDatabase mainDatabase) {
		if (!checkIfTableExists("geometricmarkups"))
			return;
		try {
			mainDatabase
					.execSQL("DELETE FROM geometricmarkups WHERE id in (SELECT id FROM deltaDb.geometricmarkupsdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedGeometricLinks(SQLiteDatabase mainDatabase) {
		if (!checkIfTableExists("geometriclinks"))
			return;
		try {
			// Matches on markupid, so one delta row removes every link that shares that markup.
			mainDatabase
					.execSQL("DELETE FROM geometriclinks WHERE markupid in (SELECT markupid FROM deltaDb.geometriclinksdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedOperations(SQLiteDatabase mainDatabase) {
		try {
			mainDatabase
					.execSQL("DELETE FROM operations WHERE id in (SELECT id FROM deltaDb.operationsdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedSymbolTokenData(SQLiteDatabase mainDatabase) {

		try {
			// Symbol token rows are matched on tokenid.
			String query = "DELETE FROM symbolstokendata"
					+ " WHERE tokenid in (SELECT tokenid FROM deltaDb.symbolstokendatadeleted)";
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedPinnedItems(SQLiteDatabase mainDatabase) {
		try {
			String query = "DELETE FROM pinneditems"
					+ " WHERE id in (SELECT id FROM deltaDb.pinneditemsdeleted)";
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeleteWaypointDetails(SQLiteDatabase mainDatabase) {
		try {
			// Waypoint details are matched on waypointid, so all detail rows of a listed waypoint
			// go.
			String query = "DELETE FROM waypointdetails"
					+ " WHERE waypointid in (SELECT waypointid FROM deltaDb.waypointdetailsdeleted)";
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedCheckListTemplate(SQLiteDatabase mainDatabase) {
		try {

			// Checklist template versions are matched on uniqueid.
			String query = "DELETE FROM checklisttemplateversions"
					+ " WHERE uniqueid in (SELECT uniqueid FROM deltaDb.checklisttemplateversionsdeleted)";
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}

	}

	private void syncDeletedAppGroups(SQLiteDatabase mainDatabase) {
		try {


			String query = "DELETE FROM appgroups WHERE id in (SELECT id FROM deltaDb.appgroupsdeleted)";

			mainDatabase.execSQL(query);
		} catch (SQLException ex) {
			Log.e(TAG, ex.getMessage());
		}

		try {
			// Compares groupid with the ids from appgroupsdeleted, so every mapping of a deleted
			// group is removed, whatever its appid; it runs in its own try, so a failed group
			// delete still lets this run.
			String query = "DELETE FROM appgroupmapping WHERE groupid in (SELECT id FROM deltaDb.appgroupsdeleted)";

			mainDatabase.execSQL(query);
		} catch (SQLException ex) {
			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedAppGroupsApps(SQLiteDatabase mainDatabase) {
		try {

			// Removes a single app from a single group; the same app in other groups and the group
			// itself stay.
			String query = "DELETE FROM appgroupmapping"
					+ " WHERE EXISTS (SELECT groupid, appid FROM deltaDb.appgroupmappingdeleted WHERE"
					+ " appgroupmapping.groupid = deltaDb.appgroupmappingdeleted.groupid"
					+ " AND appgroupmapping.appid = deltaDb.appgroupmappingdeleted.appid)";


			mainDatabase.execSQL(query);
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedProjects(SQLiteDatabase mainDatabase) {
		try {
			mainDatabase
					.execSQL("DELETE FROM projects WHERE id in (SELECT id FROM deltaDb.projectsdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedLinks(SQLiteDatabase mainDatabase) {
		try {
			// A link goes only when its itemid and toid both match one delta row; links from the
			// same item to other targets stay.
			String query = "DELETE FROM links"
					+ " WHERE EXISTS (SELECT itemid, toid FROM deltaDb.linksdeleted"
					+ " WHERE links.itemid = deltaDb.linksdeleted.itemid"
					+ " AND links.toid = deltaDb.linksdeleted.toid"
					+ ")";
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedSketchReferences(SQLiteDatabase mainDatabase) {

		// SERVER_VERSION_173 (17.3f) widens to 17.299999237060547 as a double. Servers below it
		// skip this step entirely.
		if (IQUtils.GetServerVersionAsDouble() >= Constants.SERVER_VERSION_173) {
			try {
				mainDatabase
						.execSQL("DELETE FROM sketchreferences WHERE uniqueid in (SELECT uniqueid FROM deltaDb.sketchreferencesdeleted)");
			} catch (SQLException ex) {

				Log.e(TAG, ex.getMessage());
			}
		}
	}

	private void deleteFromBBCacheSync(SQLiteDatabase mainDatabase) {
		// Collects the ids of deleted smart items, lowercased, and passes them to BBCacheSync in
		// one call; no BBCacheSync is created when the list is empty. rawQuery runs before the try
		// block, so an exception from rawQuery itself leaves this method and is not logged here.
		List<String> smartItemsList = new ArrayList<String>();

		Cursor cursor = mainDatabase.rawQuery("SELECT id FROM deltaDB.smartitemsdeleted", null);
		try {

			if (cursor.moveToFirst()) {
				do {
					String uniqueId = cursor.getString(0);
					// TextUtils.isEmpty is true for null as well as an empty string, so a null id
					// never reaches toLowerCase.
					if (!TextUtils.isEmpty(uniqueId))
						smartItemsList.add(uniqueId.toLowerCase());
				} while (cursor.moveToNext());
			}

		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (!smartItemsList.isEmpty()) {
			BBCacheSync bbCacheSync = new BBCacheSync();
			// Called only after the cursor is closed, with the complete list of ids.
			bbCacheSync.delete(smartItemsList);

		}

	}

	private void syncDeletedSmartAppInstances(SQLiteDatabase mainDatabase) {
		try {
			// Smart app instances are stored in the folders table; deletions come from
			// foldersdeleted.
			String query = "DELETE FROM folders"
					+ " WHERE id in (SELECT id FROM deltaDb.foldersdeleted)";
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	/**
	 * Public and not called from deleteDataFromMainDB. Uses the same activityid test as
	 * syncDeletedMyActivity, but when activityid is used, the match is on activityid alone. The
	 * fallback lowercases the delta ids before comparing, so a delta id A1B is compared as a1b.
	 */
	public void syncDeletedWorkflowActivities(SQLiteDatabase mainDatabase) {
		boolean hasActivityIdField = IQUtils.isFieldExist(mainDatabase, "workflow", "activityid")
				|| IQUtils.GetServerVersionAsDouble() >= Constants.SERVER_VERSION_169;
		String query = (hasActivityIdField)
				? "DELETE FROM workflow WHERE activityid in (SELECT activityid FROM deltaDb.workflowdeleted)"
				: "DELETE FROM workflow WHERE id in (SELECT lower(id) FROM deltaDb.workflowdeleted)";

		try {
			mainDatabase.execSQL(query);
		} catch (SQLException ex) {
			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedContacts(SQLiteDatabase mainDatabase) {
		try {
			mainDatabase
					.execSQL("DELETE FROM contacts WHERE id in (SELECT id FROM deltaDb.contactsdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedCompanies(SQLiteDatabase mainDatabase) {
		try {
			// The main table is company and its delta table is companydeleted.
			mainDatabase
					.execSQL("DELETE FROM company WHERE id in (SELECT id FROM deltaDb.companydeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedCompanyLocations(SQLiteDatabase mainDatabase) {
		try {
			mainDatabase
					.execSQL("DELETE FROM companylocations WHERE id in (SELECT id FROM deltaDb.companylocationsdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedUsers(SQLiteDatabase mainDatabase) {
		try {
			// No existence check; a failure is logged and the sequence continues with the grid
			// view step.
			mainDatabase.execSQL("DELETE FROM users WHERE id in (SELECT id FROM deltaDb.usersdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void gridViewDeletedData(SQLiteDatabase mainDatabase) {
		try {
			// Grid views are keyed on gridviewid rather than id.
			mainDatabase
					.execSQL("DELETE FROM gridviews WHERE gridviewid in (SELECT gridviewid FROM deltaDb.gridviewsdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedProjectTeamMembers(SQLiteDatabase mainDatabase) {
		try {
			// Team members are matched on their own id, not on a user or project id.
			mainDatabase
					.execSQL("DELETE FROM projectteammembers WHERE id in (SELECT id FROM deltaDb.projectteammembersdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedProjectCalendarEvents(SQLiteDatabase mainDatabase) {

		try {
			mainDatabase
					.execSQL("DELETE FROM projectcalendarevents WHERE id in (SELECT id FROM deltaDb.projectcalendareventsdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedSmartItemTimeLogEvents(SQLiteDatabase mainDatabase) {

		try {
			// Time log events are matched on id in smartitemtimelog.
			mainDatabase.execSQL("DELETE FROM smartitemtimelog WHERE id in (SELECT id FROM deltaDb.smartitemtimelogdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}


	private void deleteProjectLocationItems(SQLiteDatabase mainDatabase) {
		if (!checkIfTableExists("projectlocationitems"))
			return;
		try {
			// The guard is on the main table, and rows are matched on id.
			mainDatabase.execSQL("DELETE FROM projectlocationitems WHERE id in (SELECT id FROM deltaDb.projectlocationitemsdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteProjectLocationLevels(SQLiteDatabase mainDatabase) {
		if (!checkIfTableExists("projectlocationlevels"))
			return;
		try {
			// Location levels are matched on levelid.
			mainDatabase.execSQL("DELETE FROM projectlocationlevels WHERE levelid in (SELECT levelid FROM deltaDb.projectlocationlevelsdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteProjectManPowerRecords(SQLiteDatabase mainDatabase) {
		if (!checkIfTableExists("projectmanpowerdetails"))
			return;
		try {
			// Manpower records are matched on manpowerid.
			mainDatabase.execSQL("DELETE FROM projectmanpowerdetails WHERE manpowerid in (SELECT manpowerid FROM deltaDb.projectmanpowerdetailsdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void deleteFilesmodeFoldersItems(SQLiteDatabase mainDatabase) {
		if (!checkIfTableExists("filesmodefolders"))
			return;
		try {
			// Files-mode folders are matched on uniqueid.
			mainDatabase
					.execSQL("DELETE FROM filesmodefolders WHERE uniqueid in (SELECT uniqueid FROM deltaDb.filesmodefoldersdeleted)");
		} catch (SQLException ex) {

			Log.e(TAG, ex.getMessage());
		}
	}

	private void syncDeletedDataSource(SQLiteDatabase mainDatabase) {
		Cursor cursor = null;
		try {
			// Deletes one datasource row per delta id, binding the id as a parameter, and then
			// removes that source's database file. An SQLException on any row ends the loop, so
			// later ids keep both their rows and their files.
			cursor = mainDatabase.rawQuery("Select id FROM deltaDB.datasourcedeleted", null);
			if (cursor.moveToFirst()) {
				do {

					String databaseUniqueIdentifier = cursor.getString(0);
					mainDatabase.execSQL("DELETE FROM datasource WHERE id = ?",
							new Object[]{databaseUniqueIdentifier});
					// Remove the local database file of the deleted data source
					String dataSourceFile = String.format("%s%s%s%s", Configuration.getCurrentZoneDataSourceFolder(), File.separator, databaseUniqueIdentifier, ".db");
					File file = new File(dataSourceFile);
					// The file is removed only after its row delete succeeded, because a failed
					// execSQL jumps straight to the catch.
					if (file.exists()){
						file.delete();
					}

				} while (cursor.moveToNext());
			}
		} catch (SQLException e) {

			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
	}

	@Override
	public String getTableName() {
		return null;
	}

}
