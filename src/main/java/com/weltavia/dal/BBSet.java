/*
 * Holds one set described by a query condition JSON (qc). getFromQc takes the "$set" value, either
 * directly or from the first "$concat" entry that carries one, and builds one of three things: a
 * pseudo set with no id, a set keyed by an id from that value, or the shared NA instance. A
 * repository then calls load to fill in the stored count and creation date. Expiry compares the
 * age of that date, in seconds, with "expiresAfter" inside "$set". expireSets deletes stored sets
 * by the parent named in "$expireSets" and marks this one as gone.
 */
package com.weltavia.dal;

import android.text.TextUtils;

import com.weltavia.service.JsonHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// definition of the "sets" inside the local database
public class BBSet {
	private String _id;
	private String _parent;
	private long _totalCount;
	private JSONObject _qc;
	private Date _createdDate;
	private boolean _exists;
	private boolean _isLoaded;
	private boolean _pseudo;

	public long getTotalCount() {
		return _totalCount;
	}

	public String getId() {
		return _id;
	}

	public String getParent() {
		return _parent;
	}

	public boolean isLoaded() {
		if (_id == null) return true; // don't make DB calls for NA item
		return _isLoaded;
	}

	public boolean isPseudo() {
		return _pseudo;
	}

	public JSONObject getQc() {
		return _qc;
	}

	public boolean existsAndValid() {
		Long expiresAfter = getExpiresAfterSeconds();
		// An expiresAfter of -1 marks the set as never valid, whatever is stored.
		if (expiresAfter != null && expiresAfter == -1) return false;

		// does it expire?
		final Boolean expired = isSetExpiredImpl(expiresAfter);

		// if we have expired info and it is true - return false
		if (expired != null && expired) return false;

		// With no positive expiry or no creation date, expired is null and validity rests on
		// _exists, which load sets and expireSets clears.
		return _exists;
	}

	public boolean isSetExpired() {
		if (_id != null) {
			final Boolean expired = isSetExpiredImpl(getExpiresAfterSeconds());
			// A set with an id but no usable expiry answer counts as expired, so BBSetsRepo.update
			// rewrites it. That covers no expiresAfter, a non-positive one, or a set never loaded.
			return expired == null ? true : expired;
		}
		// NA and pseudo sets have a null id and never report expired.
		return false;
	}

	private Boolean isSetExpiredImpl(Long expiredAfter) {
		// Only a positive expiry with a known creation date gives an answer; 0 or -1 yield null.
		if (expiredAfter!=null && expiredAfter > 0L && _createdDate != null) {
			long createdInSeconds = _createdDate.getTime() / 1000;
			long nowInSeconds = new Date().getTime() / 1000;
			// Both times are truncated to whole seconds. Created at 1000s, now 1100s, expiresAfter
			// 60: 100 > 60, so expired; at exactly 60 it is still valid because the test is
			// strict.
			long timeSinceCreation = nowInSeconds - createdInSeconds;
			// if "now" is greater than "created + expiration date"
			return timeSinceCreation > expiredAfter;
		} else {
			return null;
		}
	}

	// null means no value is set
	private Long getExpiresAfterSeconds() {
		Long expiredAfter = null;
		if (_qc != null) {
			JSONObject dataSet = _qc.optJSONObject("$set");
			if (dataSet != null) {
				// Long.MIN_VALUE is a sentinel that tells a missing or non-numeric key apart from
				// a real value.
				long expiredAfterL = dataSet.optLong("expiresAfter", Long.MIN_VALUE);
				if (expiredAfterL != Long.MIN_VALUE) expiredAfter = expiredAfterL;
			}
		}
		return expiredAfter;
	}

	public long getAgeInSeconds() {
		if (_createdDate != null) {
			long createdInSeconds = _createdDate.getTime() / 1000;
			long nowInSeconds = new Date().getTime() / 1000;
			return nowInSeconds - createdInSeconds;
		}
		// With no creation date the age is 0.
		return 0L;
	}

	/**
	 * Maps set id to parent from either one object or an array of objects. Entries without an id
	 * are skipped, a missing parent becomes an empty string, and a repeated id keeps the later
	 * parent.
	 */
	static HashMap<String, String> getSetData(Object dataSetValue) {
		HashMap<String, String> setData = new HashMap<String, String>();

		if (dataSetValue != null) {
			if (dataSetValue instanceof JSONArray) {
				// multiple sets
				JSONArray dataSets = (JSONArray) dataSetValue;
				for (int j = 0; j < dataSets.length(); j++) {
					Object singleDataSetValue = dataSets.opt(j);
					if (singleDataSetValue instanceof JSONObject) {
						JSONObject dataSet = (JSONObject) singleDataSetValue;
						String id = dataSet.optString("id");
						if (!TextUtils.isEmpty(id)) {
							setData.put(id, dataSet.optString("parent"));
						}
					}
				}
			} else {
				// single set
				if (dataSetValue instanceof JSONObject) {
					JSONObject dataSet = (JSONObject) dataSetValue;
					String id = dataSet.optString("id");
					if (!TextUtils.isEmpty(id))
						setData.put(id, dataSet.optString("parent"));
				}
			}
		}
		return setData;
	}

	/**
	 * Gathers the properties of array entries that have no "id" key; BBSetsRepo turns them into
	 * plain equality conditions. A single object yields an empty list.
	 */
	static List<JsonHelper.JSONProperty> getNonSetIDs(Object setDataValue)
	{
		List<JsonHelper.JSONProperty> nonSetIds = new ArrayList<JsonHelper.JSONProperty>();
		if (setDataValue instanceof JSONArray) {
			JSONArray dataSets = (JSONArray) setDataValue;
			for (int j = 0; j < dataSets.length(); j++) {
				Object singleDataSetValue = dataSets.opt(j);
				if (singleDataSetValue instanceof JSONObject) {
					JSONObject dataSet = (JSONObject) singleDataSetValue;
					if (dataSet.opt("id")==null) {
						// let's iterate through all of them
						nonSetIds.addAll(JsonHelper.JSONProperty.getProperties(dataSet));
					}
				}
			}
		}
		return nonSetIds;
	}

	/**
	 * Because its id is null, isLoaded reports true, so repositories never query the database for
	 * it.
	 */
	static public final BBSet NA = new BBSet(null, null, -1L, null, false, false);
	private BBSet(String id, String parent, long totalCount, JSONObject qc, boolean exists, boolean pseudo) {
		_id = id;
		_parent = parent;
		_qc = qc;
		_totalCount = totalCount;
		_createdDate = null;
		_exists = exists;
		// Starts unloaded so the first BBSetsRepo.get reads the stored row.
		_isLoaded = false;
		_pseudo = pseudo;
	}

	public static BBSet getFromQc(JSONObject qc) {
		if (qc != null) {
			JSONObject dataSet = qc.optJSONObject("$set");
			Object dataSetValue = null;
			if (dataSet == null) {
				Object concat = qc.opt("$concat");
				if (concat instanceof JSONArray) {
					JSONArray assertions = (JSONArray) concat;
					for (int i = 0; i < assertions.length(); i++) {
						JSONObject json = assertions.optJSONObject(i);
						// The first "$concat" entry that has a "$set" wins.
						dataSetValue = json.opt("$set");
						if (dataSetValue != null) break;
					}
				}
			}
			else dataSetValue = dataSet;

			if (dataSetValue != null) {
				dataSet = dataSetValue instanceof JSONObject ? (JSONObject)dataSetValue : null;
				boolean isPseudo = (dataSet != null && dataSet.has("pseudo"));
				if (isPseudo) {
					boolean exists = dataSet.optBoolean("pseudo");
					// "pseudo": true gives a set that both exists and is pseudo; false gives an
					// id-less set that neither exists nor is pseudo.
					return new BBSet(null, null, -1L, qc, exists, exists);
				} else {
					HashMap<String, String> setData = getSetData(dataSetValue);
                    for (Map.Entry<String, String> entry : setData.entrySet()) {
                        // Returns on the first entry the HashMap yields, which need not be the
                        // first one listed; an empty map falls through to NA.
                        return new BBSet(entry.getKey(), entry.getValue(), 0, qc, false, false);
                    }
				}
			}
		}

		return NA;
	}

	/**
	 * Called by BBSetsRepo.get once a stored row is found.
	 */
	public void load(long totalCount, Date createdDate) {
		_totalCount = totalCount;
		_createdDate = createdDate;
		_exists = true;
		_isLoaded = true;
	}

	public void expireSets() {
		// does it expire?
		if (_qc != null) {
			JSONObject json = _qc.optJSONObject("$expireSets");
			if (json != null) {
				String parent = json.optString("parent");
				if (!TextUtils.isEmpty(parent)) {
					// Removes every stored set with that parent, and their items, before this
					// instance is marked missing.
					BBSetsRepo iface = new BBSetsRepo(this);
					iface.delete(parent);
					// set the fact that it has been deleted
					_exists = false;
					_createdDate = null;
				}
			}
		}
	}
}
