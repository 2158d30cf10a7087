/*
 * Merges a batch of incoming JSON items into the local item cache and reports per-item changes as
 * BBChangeInfo. The ids of a set, supplied by an IBBSetsHelper, are compared with the incoming
 * ids. Set ids missing from the batch are purged and reported as deletes, uncached items are
 * reported as new, and cached items whose content differs are merged and reported as updates.
 * Grouped results instead replace the set's items wholesale. All changed rows are saved through
 * BBItemsRepo in one call, after which the set's total and id list are refreshed when a total is
 * known.
 */
package com.weltavia.dal;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.service.BBChangeInfo;
import com.weltavia.service.BBReadResultInfo;
import com.weltavia.service.JsonDiffResult;
import com.weltavia.service.JsonHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BBCacheSync implements IBBPersist {
	public static final String TAG = "BBCacheSync";
	public static final String ID_PROP = "id";

	private IBBSetsHelper _setRepo;

	/**
	 * Set helper used by the no-argument constructor. It reports BBSet.NA, holds no items and
	 * ignores updates, so nothing is ever reported as deleted; purge only sets the given items'
	 * last-accessed value to 1.
	 */
	private class BBEmptySyncSets implements IBBSetsHelper {
		@Override
		public BBSet get() {
			return BBSet.NA;
		}

		@Override
		public Collection<String> getItems() {
			return Collections.emptyList();
		}

		@Override
		public void purge(Collection<String> items) {
			new BBItemsRepo().setLastAccessed(items, 1l);
		}

		@Override
		public String getId() {
			return get().getId();
		}

		@Override
		public void update(long total, Iterable<String> items, boolean isGrp) {
		}
	}

	public BBCacheSync(IBBSetsHelper setRepo) {
		_setRepo = setRepo;
	}

	public BBCacheSync() {
		_setRepo = new BBEmptySyncSets();
	}

	/**
	 * Only a BBReadResultInfo supplies items, total and grouping; any other result type passes
	 * null items, no total and ungrouped.
	 */
	@Override
	public Collection<BBChangeInfo> update(IBBResultInfo resultInfo)
			throws UnsupportedOperationException {
		Collection<JSONObject> items = null;
		Long total = null;
		boolean isGrp = false;

		boolean isReadRes = resultInfo instanceof BBReadResultInfo;

		if (isReadRes) {
			BBReadResultInfo readInfo = (BBReadResultInfo) resultInfo;
			items = readInfo.getData();
			total = readInfo.getTotalCount();
			isGrp = readInfo.getHasGroup();
		}

		return updateImpl(items, total, isGrp);
	}

	/**
	 * Passes no total, so the set's stored total and id list are not refreshed.
	 */
	public Collection<BBChangeInfo> update(Collection<JSONObject> items)
			throws UnsupportedOperationException {
		return updateImpl(items, null, false);
	}

	private Collection<BBChangeInfo> updateImpl(Collection<JSONObject> items,
			Long totalCount, boolean isGroupedOutput)
			throws UnsupportedOperationException {
		Collection<String> itemIds;

		// Grouped output needs a set with an id, else IllegalArgumentException; both branches then
		// read the set's current item ids.
		if (isGroupedOutput) {
			if (_setRepo.getId() == null) {
				throw new IllegalArgumentException(
						"Invalid to use grouped items and not specify a \"set\".");
			}

			itemIds = _setRepo.getItems();
		} else {
			itemIds = _setRepo.getItems();
		}

		return updateImpl(itemIds, totalCount, items, isGroupedOutput);
	}

	/**
	 * Saves the incoming items to the cache and works out how they differ
	 * from the cached ones.
	 * 
	 * @return Collection of BBChangeInfo items describing the changes
	 */
	private Collection<BBChangeInfo> updateImpl(
			Collection<String> currentItemIds, Long totalCount,
			Iterable<JSONObject> items, boolean isGroupedOutput) throws UnsupportedOperationException {

		List<BBChangeInfo> changes = new ArrayList<BBChangeInfo>();
		List<String> itemIds = new ArrayList<String>();
		Map<String, JSONObject> ccMap = new HashMap<String, JSONObject>(); // items from in-coming change collection
		Map<String, String> dbItems = new HashMap<String, String>();
		List<Map<String, Object>> dbChanges = new ArrayList<Map<String, Object>>();
		BBItemsRepo itemRepo = new BBItemsRepo();
		String opType = null;

		if (isGroupedOutput) {
			// Grouped output: every current set item is deleted from the cache, and each incoming
			// item is saved as is and reported with its type but no diff.
			itemRepo.delete(currentItemIds);

			for (JSONObject cc : items) {
				String id = cc.optString(ID_PROP);
				opType = JsonHelper.getTypeVal(cc);
				changes.add(new BBChangeInfo(id, opType));
				dbChanges.add(JsonHelper.initForDBSave(cc, opType));
			}

		} else {
			// Starts from all set ids and drops each id that arrives, leaving cached ids absent
			// from this batch. For example, set {a,b,c} and incoming {b,d} leave {a,c} as deletes.
			List<String> deletedIds = new ArrayList<String>(currentItemIds);

			for (JSONObject ccItem : items) {
				String id = ccItem.optString(ID_PROP);

				itemIds.add(id);

				if (deletedIds.contains(id)) {
					deletedIds.remove(id);
				}

				// Keyed by id, so a later item with a duplicate id replaces the earlier one here,
				// though itemIds keeps both entries.
				ccMap.put(id, ccItem);
			}

			// load all items from db
			for (BBItemData change : BBQuery.getItems(itemIds)) {
				dbItems.put(change.getId(), change.getData());
			}

			if (!deletedIds.isEmpty()) {
				_setRepo.purge(deletedIds);

				for (int i = 0; i < deletedIds.size(); i++) {
					String id = deletedIds.get(i);
					changes.add(new BBChangeInfo(id, null, null, "delete"));
				}
			}

			for (Map.Entry<String, JSONObject> ccItem : ccMap.entrySet()) {
				JSONObject chObject = ccItem.getValue();
				String chId = ccItem.getKey();

				// Cached item: the stored JSON is diffed with the incoming one. On a real change
				// the incoming fields are merged into the stored object, which is then saved;
				// otherwise nothing is saved for this id.
				if (dbItems.containsKey(chId)) {
					try {

						String dbObjectStr = dbItems.get(chId);
						JSONObject dbObject = new JSONObject(dbObjectStr);

						JsonDiffResult diffResult = JsonHelper.getDiff(
								dbObject, chObject);
						if (!diffResult.getEq() && diffResult.hasChange()) {
							JsonHelper.mergeInto(chObject, dbObject);
							chObject = dbObject;
							opType = JsonHelper.getTypeVal(dbObject);
							dbObject = null;
						} else {
							opType = JsonHelper.getTypeVal(dbObject);
							chObject = null;
						}

						// An update is reported only when the diff also says isNEQ, so a merged
						// change can be saved without being reported.
						if (!diffResult.getEq()
								&& diffResult.hasChange()
								&& diffResult.isNEQ()) {
							changes.add(new BBChangeInfo(chId, opType,
									diffResult.asDotNotation(), "update"));
						}
					} catch (JSONException e) {
						// Stored JSON that cannot be parsed makes the item be skipped, neither
						// saved nor reported.
						chObject = null;
						Log.e(TAG, e.getMessage());
					}

				} else {
					// Uncached item: diffed against an empty object, reported as new unless the
					// diff is empty, and saved either way.
					JsonDiffResult diffResult = JsonHelper.getDiff(
							new JSONObject(), chObject);
					opType = JsonHelper.getTypeVal(chObject);
					if (!diffResult.getEq()) {
						changes.add(new BBChangeInfo(chId, opType,
								diffResult.asDotNotation(), "new"));
					}

				}
				if (chObject != null) {
					dbChanges.add(JsonHelper.initForDBSave(chObject, opType));
				}
			}
		}

		// All saves go to BBItemsRepo in one call after the loop.
		if (!dbChanges.isEmpty()) {
			itemRepo.update(dbChanges);
		}

		// The set's total and id list are refreshed only for ungrouped batches that came with a
		// total.
		if (!isGroupedOutput && totalCount != null) {
			_setRepo.update(totalCount, itemIds, false);
		}

		return changes;
	}

	/**
	 * Removes the items from the cache and from set membership through BBSetsRepo.
	 */
	public void delete(Collection<String> ids) {
		new BBItemsRepo().delete(ids);
		new BBSetsRepo().deleteItemsFromSet(ids);
	}
}
