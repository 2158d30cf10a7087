/*
 * Groups markup records into a two-level index and renders it as a JSON array. The first level is
 * keyed by app, and the second by item. Callers add records one at a time through
 * setMarkupDetails, then call getMarkupDetailsList to get app objects, each with its items and
 * each item with its markups. Only app keys of type SmartApp, item keys of type SmartItem, and
 * values of type SketchMarkup or GeometricMarkup are rendered. Any other key or value contributes
 * an empty object or is skipped.
 */
package com.weltavia.clientmodel;

import com.weltavia.iq3dviewer.common.data.model.GeometricMarkup;
import com.weltavia.servermodel.SketchMarkup;
import com.weltavia.servermodel.SmartApp;
import com.weltavia.servermodel.SmartItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientMarkUpDetails<K1, K2, V> implements IResult {

	/**
	 * Owns all the grouped data for this instance, and getMarkupDetailsList reads its map
	 * directly.
	 */
	private MultiLevelHashMapWithListValue<K1, K2, V> markupDetails = new MultiLevelHashMapWithListValue<K1, K2, V>();

	/**
	 * Appends rather than replaces: calling it again with the same two keys adds a second value to
	 * that item's list.
	 */
	public void setMarkupDetails(K1 key1, K2 key2, V value) {
		markupDetails.put(key1, key2, value);
	}

	public JSONArray getMarkupDetailsList() throws JSONException {
		JSONArray markupDataJsonArray = new JSONArray();
		for (Map.Entry<K1, List<Map<K2, List<V>>>> entryLevelK1 : markupDetails.mlMap
				.entrySet()) {
			JSONObject markupSmartAppJson = new JSONObject();
			// An app key that is not a SmartApp still adds an entry to the result, but as an empty
			// JSON object.
			if (entryLevelK1.getKey() instanceof SmartApp) {
				markupSmartAppJson
						.put("id", ((SmartApp) entryLevelK1.getKey()).getUniqueId());
				markupSmartAppJson.put("groupName",
						((SmartApp) entryLevelK1.getKey()).getName());

				JSONArray markupSmartItemJsonArray = new JSONArray();
				if (entryLevelK1.getValue() instanceof List<?>) {
					// Each level-2 map holds exactly one item key, because the index only creates
					// a new map for an item key it has not seen. So each map becomes one item
					// object in the "items" array.
					for (Map<K2, List<V>> mlMapL2 : entryLevelK1.getValue()) {
						Iterator<Map.Entry<K2, List<V>>> entryIterator = mlMapL2.entrySet().iterator();
						JSONObject markupSmartItemJson = new JSONObject();
						while (entryIterator.hasNext()) {
							Map.Entry<K2, List<V>> entryLevelK2 = entryIterator.next();
							if (entryLevelK2.getKey() instanceof SmartItem) {
								markupSmartItemJson.put("id", ((SmartItem) entryLevelK2.getKey()).getId());
								markupSmartItemJson.put("name", ((SmartItem) entryLevelK2.getKey()).getName());

								JSONArray markupItemsJsonArray = new JSONArray();
								if (entryLevelK2.getValue() instanceof List<?>) {
									for (Object item : (List<?>) entryLevelK2.getValue()) {
										// Sketch markups are written with their page id, and
										// geometric markups with their markup JSON. Values of any
										// other type are dropped without notice.
										if (item instanceof SketchMarkup) {
											JSONObject markupItemJson = new JSONObject();
											SketchMarkup markup = (SketchMarkup) item;
											markupItemJson.put("markupId", markup.getUniqueId());
											markupItemJson.put("pageId", markup.getPageId());
											markupItemsJsonArray.put(markupItemJson);
										} else if (item instanceof GeometricMarkup) {
											JSONObject markupItemJson = new JSONObject();
											GeometricMarkup markup = (GeometricMarkup) item;
											markupItemJson.put("markupId", markup.getUniqueId());
											markupItemJson.put("markupJSON",
													markup.getMarkupJson());
											markupItemsJsonArray.put(markupItemJson);
										}
									}
								}
								markupSmartItemJson.put("data", markupItemsJsonArray);
							}
						}
						markupSmartItemJsonArray.put(markupSmartItemJson);
					}
				}
				markupSmartAppJson.put("items", markupSmartItemJsonArray);
			}

			markupDataJsonArray.put(markupSmartAppJson);
		}
		return markupDataJsonArray;
	}

	@Override
	public JSONObject toJson() throws Exception {
		return null;
	}

	public class MultiLevelHashMapWithListValue<K1, K2, V> {
		/**
		 * Maps a level-1 key to a list of single-entry maps, each from a level-2 key to its
		 * values. For example, put(A,X,m1), then put(A,Y,m2), then put(A,X,m3) gives {A:
		 * [{X:[m1,m3]}, {Y:[m2]}]}. The list keeps item keys in first-insertion order, while the
		 * level-1 keys follow HashMap order.
		 */
		private Map<K1, List<Map<K2, List<V>>>> mlMap = new HashMap<K1, List<Map<K2, List<V>>>>();

		/**
		 * Reads the existing list, lets addOrUpdateV1List create it or extend it, and stores it
		 * back. Storing back matters on the first insert, when a new list is created. The return
		 * value is the value that was passed in.
		 */
		public V put(K1 level1Key, K2 level2Key, V value) {
			List<Map<K2, List<V>>> mlMapL2List = mlMap.get(level1Key);
			mlMapL2List = addOrUpdateV1List(mlMapL2List, level2Key, value);
			mlMap.put(level1Key, mlMapL2List);
			return value;
		}

		public boolean containsKey(K1 level1Key, K2 level2Key) {
			if (mlMap.containsKey(level1Key)) {
				for (Map<K2, List<V>> mlMapL2 : mlMap.get(level1Key))
					if (mlMapL2.containsKey(level2Key))
						return true;
			}
			return false;
		}

		public boolean containsKey(K1 level1Key) {
			return mlMap.containsKey(level1Key);
		}

		public List<Map<K2, List<V>>> get(K1 level1Key) {
			return mlMap.get(level1Key);
		}

		/**
		 * Returns the live value list for the first map holding level2Key, or null if either key
		 * is absent.
		 */
		public List<V> get(K1 level1Key, K2 level2Key) {
			if (mlMap.containsKey(level1Key)) {
				for (Map<K2, List<V>> mlMapL2 : mlMap.get(level1Key))
					if (mlMapL2.containsKey(level2Key))
						return mlMapL2.get(level2Key);
			}
			return null;
		}

		/**
		 * Counts level-1 keys only, not items or values.
		 */
		public int size() {
			return mlMap.size();
		}

		private synchronized List<Map<K2, List<V>>> addOrUpdateV1List(
				List<Map<K2, List<V>>> v1List, K2 level2Key, V value) {
			if (v1List == null) {
				v1List = new ArrayList<Map<K2, List<V>>>();
				v1List.add(addOrUpdateL2Map(null, level2Key, value));
			} else {
				// Searches linearly for the map that already holds this item key, so adding a
				// value costs time in proportion to the number of items under the app.
				Map<K2, List<V>> mlMapL2 = getMapForKey(v1List, level2Key);
				if (mlMapL2 == null) {
					v1List.add(addOrUpdateL2Map(null, level2Key, value));
				} else {
					addOrUpdateL2Map(mlMapL2, level2Key, value);
				}
			}
			return v1List;
		}

		private synchronized Map<K2, List<V>> addOrUpdateL2Map(Map<K2, List<V>> mlMapL2,
				K2 level2Key, V value) {
			if (mlMapL2 == null) {
				mlMapL2 = new HashMap<K2, List<V>>();
				mlMapL2.put(level2Key, addOrUpdateV2List(null, value));
			} else {
				mlMapL2.put(level2Key, addOrUpdateV2List(mlMapL2.get(level2Key), value));
			}
			return mlMapL2;
		}

		private synchronized List<V> addOrUpdateV2List(List<V> v2List, V value) {
			if (v2List == null) {
				v2List = new ArrayList<V>();
				v2List.add(value);
			} else {
				v2List.add(value);
			}
			return v2List;
		}

		/**
		 * Returns null when no map contains the key, which tells addOrUpdateV1List to append a new
		 * single-key map.
		 */
		private Map<K2, List<V>> getMapForKey(List<Map<K2, List<V>>> v1List, K2 level2Key) {
			for (Map<K2, List<V>> mlMapL2 : v1List)
				if (mlMapL2.containsKey(level2Key))
					return mlMapL2;

			return null;
		}
	}

}
