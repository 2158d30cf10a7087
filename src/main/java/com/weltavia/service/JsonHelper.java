/*
 * Reshapes JSON messages between the server, local database rows and back, following a per-type
 * rule object, and offers stand-alone JSON utilities. Incoming messages go through initForIn,
 * which parses a string "data" field, fills a missing type and applies the "in" remove, move and
 * copy rules. initForDBSave then flattens the result into a column map whose "data" entry holds
 * the whole JSON text. Outgoing rows go through initForDBOut, which parses and merges the
 * configured columns (by default only "data") and applies the "out" rules; initForServerOut
 * applies those rules to an object directly. Rule paths are dotted strings or arrays of segments,
 * walked by shared helpers that create missing intermediate objects when writing, while static
 * helpers diff, merge, check property paths and format dates.
 */
package com.weltavia.service;

import android.text.TextUtils;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to be able to extract and transform different parts of JSON messages.
 */
public class JsonHelper {
	private static final String TAG = "JsonHelper";
	/**
	 * Column names that initForDBSaveImpl copies one-to-one from top-level json keys; this array
	 * order is the order the columns are visited, and only type and state get defaults there.
	 */
	final static String[] KnownProps = { "id", "objectid", "parent"
			, "name", "description", "type"
			, "objecttype", "state", "createddate"
			, "modifieddate", "createdbyid", "modifiedbyid"
	};
	/**
	 * Shared formatter for the date helpers at the end; the pattern has no zone, no 'T' separator
	 * and no milliseconds, so text is written and read in the device's default time zone.
	 */
	final static DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Stays null when the rules have no consumeChanges array; getConsumeChanges handles that case.
	 */
	private JSONArray _consumeChanges;
	/**
	 * Kept exactly as passed, possibly null; every later rule lookup checks it before reading.
	 */
	private JSONObject rules;
	private String _type;
	/**
	 * Never null after construction: it holds either the out.dbColumns entries or a single "data"
	 * column with path ".", which initForDBOut reads.
	 */
	private List<JSONProperty> _outDBColumns;

	/**
	 * Initializes a new JsonHelper for the Json object of this type.
	 * @param type Type of json object this JsonHelper instance is assigned.
	 * @param rules (Optional) Rules for translating json messages into db
	 * objects or vice versa. 
	 */
	public JsonHelper(String type, JSONObject rules) {
		_type = type;
		this.rules = rules;
		// Only the local parameter is replaced, so the reads below run on an empty object while
		// this.rules stays null and later methods find no rules.
		if(this.rules == null) {
			rules = new JSONObject();
		}
		_consumeChanges = rules.optJSONArray("consumeChanges"); 
		JSONObject outObj = rules.optJSONObject("out");
		// The default column is used both when the out block is absent and when it lacks
		// dbColumns; it makes initForDBOut parse the same "data" column that initForDBSaveImpl
		// fills.
		if(outObj != null) {
			JSONArray colsDef = outObj.optJSONArray("dbColumns");
			if(colsDef != null) {
				// Each object in the array yields one name/path pair per key; for example
				// [{"data":"."}] gives a column named data with path ".".
				_outDBColumns = JSONProperty.getProperties(colsDef);				
			} else {
				_outDBColumns =
						Arrays.asList(new JSONProperty[] {
								new JSONProperty("data", ".")										
						});
			}
		}else {
			_outDBColumns =
					Arrays.asList(new JSONProperty[] {
							new JSONProperty("data", ".")										
					});
		}
	}

	/**
	 * Builds a fresh list on each call; entries that optString turns into an empty string are
	 * skipped, and a missing consumeChanges array yields an empty list, never null.
	 */
	public Collection<String> getConsumeChanges() {
		List<String> cc = new ArrayList<String>();
		if(_consumeChanges != null) {
			String str;
			for(int i=0;i< _consumeChanges.length(); i++) {
				str = _consumeChanges.optString(i);
				if(!TextUtils.isEmpty(str)) {
					cc.add(str);
				}
			}
		}
		return cc;
	}

	/**
	 * Transforms the json object according to the rules given at construction
	 * for the type given. The given json object is transformed directly.
	 * @param json Json object to be processed and transformed.
	 * @throws JSONException
	 */
	public void initForIn(JSONObject json) throws JSONException {
		JSONArray removeBlackList = null;
		JSONObject moveMap = null;
		JSONObject copyMap = null;
		JSONObject inObj = null;
		// Missing rules or a missing "in" block leave all three rule values null, so only the data
		// parsing and the type default run.
		if(this.rules != null) {
			inObj = this.rules.optJSONObject("in");
			if(inObj != null) {
				removeBlackList = inObj.optJSONArray("remove");
				moveMap = inObj.optJSONObject("move");
				copyMap = inObj.optJSONObject("copy");
			}
		}
		initForInImpl(json, removeBlackList, moveMap, copyMap, _type);
	}

	/**
	 * Transforms the json object given directly and converts it
	 * into the right structure for it to be stored in the db.
	 * @param json Json object to be transformed.
	 * @param removeBlackList Array of properties to be removed from the json object.
	 * @param moveMap Properties map for moving values between properties of the json object.
	 * @param copyMap Properties map for copying values between properties of the json object.
	 * @param type Type of json object to be transformed.
	 * @throws JSONException
	 */
	public static void initForIn(JSONObject json, JSONArray removeBlackList, JSONObject moveMap, JSONObject copyMap, String type) throws JSONException {
		initForInImpl(json, removeBlackList, moveMap, copyMap, type);
	}
	/**
	 * Order matters: "data" is parsed before the rules so dotted paths such as
	 * data.systemData.name can reach inside it, and copy runs after move so copy sources already
	 * see moved values.
	 */
	private static void initForInImpl(JSONObject json, JSONArray removeBlackList, JSONObject moveMap, JSONObject copyMap, String type) throws JSONException {
		// A null argument is swapped for a local empty object, so the call then changes nothing
		// the caller can see.
		if(json == null) {
			json = new JSONObject();
		}
		Object dataObj= json.opt("data");
		// A data value holding JSON text is replaced by its parsed object; malformed text throws
		// JSONException before any rule is applied.
		if(dataObj instanceof String) {
			json.put("data", new JSONObject((String)dataObj));
		}
		// opt returns null only for an absent key, so a type explicitly set to JSON null is kept
		// rather than defaulted.
		if(json.opt("type") == null) {
			json.put("type", type);
		}
		if(removeBlackList != null) {
			removeList(removeBlackList, json);
		}
		if(moveMap != null) {
			moveIn(moveMap, json);
		}
		if(copyMap != null) {
			copyIn(copyMap, json);
		}
	}

	/**
	 * Builds the outgoing json object from the db columns configured in the
	 * "out" rules and transforms it according to those rules.
	 * The json object passed is expected to contain the configured
	 * data columns directly in it; their contents are merged together.
	 * @param json Json object to be transformed.
	 * @throws JSONException
	 */
	public JSONObject initForDBOut(JSONObject json) throws JSONException {
		// Holds the first column object found; later columns merge into it, so that column object
		// itself, not a copy, becomes the result and is changed by the merges and the out rules.
		JSONObject joRet = null;
		String sopCol;
		for(JSONProperty propData : _outDBColumns) {
			sopCol = propData.getName();
			// The path must be a String; only "." (take the whole column) is handled.
			String pathCol = (String)propData.getValue();
			Object dataObj= json.opt(sopCol);
			JSONObject propColJo = null;
			// A column may hold JSON text, as initForDBSaveImpl writes for data, or an already
			// parsed object; absent columns and other value types are skipped.
			if(dataObj instanceof String) {
				propColJo = new JSONObject((String)dataObj);				
			} else if(dataObj instanceof JSONObject) {
				propColJo = (JSONObject)dataObj;
			}
			if(propColJo instanceof JSONObject) {
				if(pathCol.equals(".")) {
					if(joRet == null) {
						joRet = propColJo;
					} else {			
						// Later columns win on clashing keys, with nested objects merged
						// recursively by mergeInto.
						mergeInto(propColJo, joRet);
					}
				} else {
					throw new UnsupportedOperationException("Not implemented yet");
				}
			}
		}
		// If no column yielded an object, the input itself is transformed and returned. Example: a
		// row whose data column holds the text of {"a":1} and which also has id x, using the
		// default column, returns {"a":1} after the out rules, without id.
		if(joRet != null) {
			json = joRet;
		}
		initForOutImpl(json);
		return json;
	}

	/**
	 * Transforms the json object given directly and converts it
	 * into the right structure for it to be send to the server.
	 * @param json Json object to be transformed.
	 * @throws JSONException
	 */
	public void initForServerOut(JSONObject json) throws JSONException {
		// Applies the same out rules as initForDBOut, in place on the given object, with no column
		// parsing or merging.
		initForOutImpl(json);
	}

	/**
	 * Runs remove, then move, then copy, then copyIf, each read from the "out" block; a null json
	 * or absent rules make it a no-op.
	 */
	private void initForOutImpl(JSONObject json) throws JSONException {
		if(json != null) {
			JSONArray removeBlackList = null;
			JSONObject moveMap = null;
			JSONArray copyList = null;
			Object copyIf = null;
			JSONObject outObj = null;
			if(this.rules != null) {
				outObj = this.rules.optJSONObject("out");
				if(outObj != null) {
					removeBlackList = outObj.optJSONArray("remove");
					moveMap = outObj.optJSONObject("move");
					copyList = outObj.optJSONArray("copy");
					copyIf =  outObj.opt("copyIf");
				}
			}
			if(removeBlackList != null) {
				removeList(removeBlackList, json);
			}
			if(moveMap != null) {
				moveOut(moveMap, json);
			}
			// copy overwrites targets, while copyIf writes only where the target key is absent;
			// copyIf may be a single map or an array of maps, and any other type is ignored.
			if(copyList != null) {
				copyOut(copyList, json, false);
			}
			if(copyIf != null) {
				if(copyIf instanceof JSONArray) {
					copyOut((JSONArray)copyIf, json, true);
				} else if(copyIf instanceof JSONObject) {
					copyOut((JSONObject)copyIf, json, true);
				}
			}
		}
	}

	/**
	 * Out-direction copy map: each key is the source path, dotted, and each value the target path,
	 * as a dotted string or an array of segments.
	 */
	private static void copyOut(JSONObject copyMap, JSONObject json, boolean onlyIfTargetMissing) throws JSONException {
		String from;
		Object fromObj;
		Object toObj;
		String toName;
		Iterator<String> iter = copyMap.keys();
		while(iter.hasNext()) {
			from = iter.next();
			fromObj = null;
			// Pattern.quote makes the dot literal; String.split on a bare "." would treat it as a
			// regex matching any character.
			String[] fromFlat = from.split(Pattern.quote("."));
			JSONObject node = json;
			int lastInd = fromFlat.length;
			// Walks intermediate objects; once a segment is missing or not an object, node becomes
			// null and fromObj stays null, so nothing is copied for this key.
			for (int ind = 0; ind < lastInd; ind++) {
				if(node != null) {
					if(ind == lastInd-1) {
						fromObj = node.opt(fromFlat[ind]);
					} else {
						node = node.optJSONObject(fromFlat[ind]);
					}
				}
			}
			toObj = copyMap.opt(from);
			// Absent sources are skipped, but a source holding JSON null is non-null here and is
			// copied.
			if(fromObj != null) {
				if(toObj instanceof String) {
					toName = (String)toObj;
					String[] toFlat = toName.split(Pattern.quote("."));
					lastInd = toFlat.length;
					node = json;
					for(int ind=0;ind < lastInd; ind++) {
						if(ind == lastInd-1) {
							// opt returns null only for an absent key, so an existing target
							// holding JSON null counts as present and is kept.
							if(onlyIfTargetMissing) {
								if(node.opt(toFlat[ind]) == null) {
									node.put(toFlat[ind], fromObj);
								}
							} else {
								node.put(toFlat[ind], fromObj);
							}
						} else {
							// Missing intermediate objects are created on the way, so target a.b.c
							// on {} gives {"a":{"b":{"c":value}}}; an intermediate holding a
							// non-object value is replaced by a new object.
							JSONObject tmpJo = node.optJSONObject(toFlat[ind]);
							if(tmpJo == null) {
								tmpJo = new JSONObject();
								node.put(toFlat[ind], tmpJo);
							}
							node = tmpJo;
						}
					}
				} else if(toObj instanceof JSONArray) {
					// Array targets are segment lists used as plain keys, so a segment containing
					// a dot stays a single key.
					JSONArray toArr = (JSONArray)toObj;
					node = json;
					lastInd = toArr.length();
					for(int ind=0;ind < lastInd; ind++) {
						if(ind == lastInd-1) {
							if(onlyIfTargetMissing) {
								if(node.opt(toArr.optString(ind)) == null) {
									node.put(toArr.optString(ind), fromObj);
								}
							} else {
								node.put(toArr.optString(ind), fromObj);
							}
						} else {
							JSONObject tmpJo = node.optJSONObject(toArr.optString(ind));
							if(tmpJo == null) {
								tmpJo = new JSONObject();
								node.put(toArr.optString(ind), tmpJo);
							}
							node = tmpJo;
						}
					}
				}
			}
		}
	}

	/**
	 * Same walk as the map overload, repeated for each map in list order, so a later map sees
	 * values written by earlier ones.
	 */
	private static void copyOut(JSONArray copyList, JSONObject json, boolean onlyIfTargetMissing) throws JSONException {
		int arrSize = copyList.length();
		JSONObject copyMap;
		String from;
		Object fromObj;
		Object toObj;
		String toName;
		for(int i=0;i < arrSize; i++) {
			copyMap = copyList.optJSONObject(i);
			Iterator<String> iter = copyMap.keys();
			while(iter.hasNext()) {
				from = iter.next();
				fromObj = null;
				String[] fromFlat = from.split(Pattern.quote("."));
				JSONObject node = json;
				int lastInd = fromFlat.length;
				for (int ind = 0; ind < lastInd; ind++) {
					if(node != null) {
						if(ind == lastInd-1) {
							fromObj = node.opt(fromFlat[ind]);
						} else {
							node = node.optJSONObject(fromFlat[ind]);
						}
					}
				}
				toObj = copyMap.opt(from);
				if(fromObj != null) {
					if(toObj instanceof String) {
						toName = (String)toObj;
						String[] toFlat = toName.split(Pattern.quote("."));
						lastInd = toFlat.length;
						node = json;
						for(int ind=0;ind < lastInd; ind++) {
							if(ind == lastInd-1) {
								if(onlyIfTargetMissing) {
									if(node.opt(toFlat[ind]) == null) {
										node.put(toFlat[ind], fromObj);
									}
								} else {
									node.put(toFlat[ind], fromObj);
								}
							} else {
								JSONObject tmpJo = node.optJSONObject(toFlat[ind]);
								if(tmpJo == null) {
									tmpJo = new JSONObject();
									node.put(toFlat[ind], tmpJo);
								}
								node = tmpJo;
							}
						}
					} else if(toObj instanceof JSONArray) {
						JSONArray toArr = (JSONArray)toObj;
						node = json;
						lastInd = toArr.length();
						for(int ind=0;ind < lastInd; ind++) {
							if(ind == lastInd-1) {
								if(onlyIfTargetMissing) {
									if(node.opt(toArr.optString(ind)) == null) {
										node.put(toArr.optString(ind), fromObj);
									}
								} else {
									node.put(toArr.optString(ind), fromObj);									
								}
							} else {
								JSONObject tmpJo = node.optJSONObject(toArr.optString(ind));
								if(tmpJo == null) {
									tmpJo = new JSONObject();
									node.put(toArr.optString(ind), tmpJo);
								}
								node = tmpJo;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * In-direction copy map, the reverse of copyOut: each key is the target path and each value
	 * the source path. A string source is split on dots; an array source can also step into
	 * arrays.
	 */
	private static void copyIn(JSONObject copyMap, JSONObject json) throws JSONException {
		String from;
		Object fromObj;
		Object value;
		String toName;
		Iterator<String> iter = copyMap.keys();
		while(iter.hasNext()) {
			from = iter.next();
			fromObj = copyMap.opt(from);
			value = null;
			if(fromObj != null) {
				if(fromObj instanceof String) {
					toName = (String)fromObj;
					String[] fromFlat = toName.split(Pattern.quote("."));
					JSONObject node = json;
					int lastInd = fromFlat.length;
					for (int ind = 0; ind < lastInd; ind++) {
						if(node != null) {
							if(ind == lastInd-1) {
								value = node.opt(fromFlat[ind]);
							} else {
								node = node.optJSONObject(fromFlat[ind]);
							}
						}else {
							break;
						}
					}
				} else if(fromObj instanceof JSONArray) {
					// Path entries address object properties or array indexes
					JSONArray fromArr = (JSONArray)fromObj;
					// node is typed Object so the walk can pass through both objects and arrays;
					// for example ["data","systemData","createdBy","data",0,"id"] reads the id of
					// the first element of createdBy.data.
					Object node = json;
					int lastInd = fromArr.length();
					// A scalar met before the path ends matches neither branch, so the loop runs
					// out with value still null; a missing step ends the loop through the node !=
					// null test.
					for(int ind=0;ind < lastInd && node != null; ind++) {
						if(node instanceof JSONObject) {
							if(ind == lastInd-1) {
								value = ((JSONObject)node).opt(fromArr.optString(ind));
							}
							node = ((JSONObject)node).opt(fromArr.optString(ind));
						} else if(node instanceof JSONArray) {
							if(ind == lastInd-1) {
								value = ((JSONArray)node).opt(fromArr.optInt(ind));
							}
							node = ((JSONArray)node).opt(fromArr.optInt(ind));
						}
					}
				}
			}
			// Targets are written unconditionally, overwriting any existing value, and the source
			// stays in place, unlike moveIn.
			if(value != null) {
				String[] toFlat = from.split(Pattern.quote("."));
				int lastInd = toFlat.length;
				JSONObject node = json;
				for(int ind=0;ind < lastInd; ind++) {
					if(ind == lastInd-1) {
						node.put(toFlat[ind], value);
					} else {
						JSONObject tmpJo = node.optJSONObject(toFlat[ind]);
						if(tmpJo == null) {
							tmpJo = new JSONObject();
							node.put(toFlat[ind], tmpJo);
						}
						node = tmpJo;
					}
				}
			}
		}
	}

	/**
	 * Out-direction move: keys are source paths and values target paths, as in copyOut, but the
	 * source is removed before the target is written.
	 */
	private static void moveOut(JSONObject moveMap, JSONObject json) throws JSONException {
		String from;
		Object fromObj;
		Object toObj;
		String toName;
		Iterator<String> iter = moveMap.keys();
		while(iter.hasNext()) {
			from = iter.next();
			fromObj = null;
			String[] fromFlat = from.split(Pattern.quote("."));
			JSONObject node = json;
			int lastInd = fromFlat.length;
			// node is also advanced after the last segment; that final value is not used.
			for (int ind=0; ind < lastInd && node != null; ind++) {
				if(ind == lastInd-1) {
					fromObj = node.opt(fromFlat[ind]);
				}
				node = node.optJSONObject(fromFlat[ind]);
			}
			toObj = moveMap.opt(from);
			if(fromObj != null) {
				// Removing before writing means a move onto its own path keeps the value; a source
				// holding JSON null counts as present and is moved.
				remove(from, json);
				if(toObj instanceof String) {
					toName = (String)toObj;
					String[] toFlat = toName.split(Pattern.quote("."));
					lastInd = toFlat.length;
					node = json;
					for(int ind=0;ind < lastInd; ind++) {
						if(ind == lastInd-1) {
							node.put(toFlat[ind], fromObj);
						} else {
							JSONObject nitJo = node.optJSONObject(toFlat[ind]);
							if(nitJo == null) {
								nitJo = new JSONObject();
								node.put(toFlat[ind], nitJo);
							}
							node = nitJo;
						}
					}
				} else if(toObj instanceof JSONArray) {
					JSONArray toArr = (JSONArray)toObj;
					node = json;
					lastInd = toArr.length();
					for(int ind=0;ind < lastInd; ind++) {
						if(ind == lastInd-1) {
							node.put(toArr.optString(ind), fromObj);
						} else {
							JSONObject nitJo = node.optJSONObject(toArr.optString(ind));
							if(nitJo == null) {
								nitJo = new JSONObject();
								node.put(toArr.optString(ind), nitJo);
							}
							node = nitJo;
						}
					}
				}
			}
		}
	}

	/**
	 * In-direction move: keys are target paths and values source paths, mirroring copyIn, but
	 * array sources walk objects only and cannot index into arrays.
	 */
	private static void moveIn(JSONObject moveMap, JSONObject json) throws JSONException {
		String from;
		Object fromObj;
		Object value;
		String toName;
		Iterator<String> iter = moveMap.keys();
		while(iter.hasNext()) {
			from = iter.next();
			fromObj = moveMap.opt(from);
			value = null;
			if(fromObj != null) {
				if(fromObj instanceof String) {
					toName = (String)fromObj;
					String[] fromFlat = toName.split(Pattern.quote("."));
					JSONObject node = json;
					int lastInd = fromFlat.length;
					for (int ind = 0; ind < lastInd && node != null; ind++) {
						if(ind == lastInd-1) {
							value = node.opt(fromFlat[ind]);
						}
						node = node.optJSONObject(fromFlat[ind]);
					}
				} else if(fromObj instanceof JSONArray) {
					JSONArray fromArr = (JSONArray)fromObj;
					JSONObject node = json;
					int lastInd = fromArr.length();
					for(int ind=0;ind < lastInd && node != null; ind++) {
						if(ind == lastInd-1) {
							value = node.opt(fromArr.optString(ind));
						}
						node = node.optJSONObject(fromArr.optString(ind));
					}
				}
			}
			// The source is removed only once a value was found, then the target is written,
			// creating intermediate objects as needed.
			if(value != null) {
				if(fromObj instanceof String) {
					toName = (String)fromObj;
					remove(toName, json);					
				}else if(fromObj instanceof JSONArray) {
					JSONArray toArr = (JSONArray)fromObj;
					remove(toArr, json);
				}
				String[] toFlat = from.split(Pattern.quote("."));
				int lastInd = toFlat.length;
				JSONObject node = json;
				for(int ind=0;ind < lastInd; ind++) {
					if(ind == lastInd-1) {
						node.put(toFlat[ind], value);
					} else {
						JSONObject nitJo = node.optJSONObject(toFlat[ind]);
						if(nitJo == null) {
							nitJo = new JSONObject();
							node.put(toFlat[ind], nitJo);
						}
						node = nitJo;
					}
				}
			}
		}
	}

	/**
	 * Deletes the value at a dotted path. trail[i] holds the container reached before segment i; a
	 * missing or non-object step leaves later slots null and nothing is removed.
	 */
	private static void remove(String propFull, JSONObject json) {
		String[] propToks = propFull.split(Pattern.quote("."));
		int len = propToks.length;
		Object[] trail = new Object[len];
		trail[0] = json;
		for(int ind=0;ind<len;ind++) {
			if(trail[ind] instanceof JSONObject) {
				if(ind == len-1) {
					((JSONObject)trail[ind]).remove(propToks[ind]);
					// Walks back from the parent toward the root and drops an ancestor entry only
					// when its value is JSONObject.NULL.
					for(int ind2=len-2; ind2 >= 0; ind2--) {
						if(((JSONObject)trail[ind2]).opt(propToks[ind2]) == JSONObject.NULL) {
							((JSONObject)trail[ind2]).remove(propToks[ind2]);
						}
					}
				} else {
					trail[ind+1] = ((JSONObject)trail[ind]).opt(propToks[ind]);
				}
			}
		}
	}

	/**
	 * Each entry is a dotted string or a segment array, and entries of other types are ignored;
	 * paths are removed in list order.
	 */
	private static void removeList(JSONArray removeBlackList, JSONObject json) {
		int len = removeBlackList.length();
		Object delPropObj;
		String delProp;
		for(int i=0;i<len;i++) {
			delPropObj = removeBlackList.opt(i);
			if(delPropObj instanceof String) {
				delProp = (String)delPropObj;
				remove(delProp, json);
			} else if(delPropObj instanceof JSONArray) {
				JSONArray delPropArr = (JSONArray)delPropObj;
				remove(delPropArr, json);
			}
		}
	}

	/**
	 * Segment-array form of remove; segments are read with optString, so a dot inside a segment is
	 * part of the key.
	 */
	private static void remove(JSONArray propFull, JSONObject json) {
		int len = propFull.length();
		Object[] trail = new Object[len];
		trail[0] = json;
		for(int ind=0;ind<len;ind++) {
			if(trail[ind] instanceof JSONObject) {
				if(ind == len-1) {
					((JSONObject)trail[ind]).remove(propFull.optString(ind));
					for(int ind2=len-2; ind2 >= 0; ind2--) {
						if(((JSONObject)trail[ind2]).opt(propFull.optString(ind2)) == JSONObject.NULL) {
							((JSONObject)trail[ind2]).remove(propFull.optString(ind2));
						}
					}
				} else {
					trail[ind+1] = ((JSONObject)trail[ind]).opt(propFull.optString(ind));
				}
			}
		}
	}

	/**
	 * Transforms the json object into a map that can be used to store into
	 * the db.
	 * @param json Json object to be transformed into a map.
	 * @return Map containing the properties (key) and values from the json object.
	 */
	public Map<String,Object> initForDBSave(JSONObject json) {
		return initForDBSaveImpl(json, _type);
	}

	public static Map<String,Object> initForDBSave(JSONObject json, String jsonType) {
		return initForDBSaveImpl(json, jsonType);
	}

	/**
	 * Builds the db column map: one entry per KnownProps name plus the version-dependent file
	 * columns, then "data" with the full JSON text and a null "lastaccessed".
	 */
	private static Map<String, Object> initForDBSaveImpl(JSONObject json, String jsonType) {
		// A null json gives a map of defaults whose "data" entry is the text of an empty object.
		if(json == null) {
			json = new JSONObject();
		}
		List<String> hlps = new ArrayList<String>(Arrays.asList(KnownProps));
		// The four file columns are only added when the server version passes the 18.6 check.
		// Their values are read from camelCase json keys (folderId, fileName, filesModeFileType,
		// smartAppInstanceId), not from the lowercase column names.
		if(IQUtils.GetServerVersionAsDouble() >= 18.6) { 
			hlps.add("filesmodefiletype");
			hlps.add("filename");
			hlps.add("folderid");
			hlps.add("instanceid");
		}
		Map<String, Object> attrs = new HashMap<String, Object>();
		Object vo;
		for(String hlp : hlps) {
			// isNull is true both for an absent key and for JSON null, so both become a Java null
			// before the defaults below.
			if(json.isNull(hlp)) {
				vo = null;
			} else {
				vo = json.opt(hlp);
			}
			// Only type and state get defaults; other absent columns stay null. Example:
			// {"id":"a1","objecttype":2} with jsonType "attachment" yields id a1, objecttype 2,
			// type attachment, state the SyncCompleted value, and null for the rest.
			if (hlp.equals("type")) {
				if (vo == null) {
					vo = jsonType;
				}
			} else if(hlp.equals("state")) {
				if (vo == null) { // Hard coded completed status
					vo = Constants.SyncOperationStatus.SyncCompleted.getValue();
				}
			} else if(hlp.equalsIgnoreCase("folderid")) {
				vo = json.opt("folderId");
			} else if(hlp.equalsIgnoreCase("filename")) {
				vo = json.opt("fileName");
			} else if(hlp.equalsIgnoreCase("filesmodefiletype")) {
				vo = json.opt("filesModeFileType");
			} else if(hlp.equalsIgnoreCase("instanceid")) {
				vo = json.opt("smartAppInstanceId");
			}
			// fromDB keeps only column-friendly types, so a value of any other type, such as a
			// Float, is stored as null.
			attrs.put(hlp, fromDB(vo));
		}
		// The whole transformed object is kept as text; initForDBOut parses this column back
		// through its default "." path.
		attrs.put("data", json.toString());
		attrs.put("lastaccessed", null);
		return attrs;
	}

	/**
	 * Checks the difference between two json objects recursively.
	 * @param json1 Json object 1 to be compared to json object 2
	 * @param json2 Json object 2 to be compared to json object 1
	 * @return A wrapper object of a boolean field indicating whether the given json objects are 
	 * considered to be different or equal. In addition to this result
	 * there is a list of json pointers each pointing to a difference between the
	 * given json objects.
	 * A pointer entry is an index when referencing an array.
	 * Otherwise it is the property of the parent object.
	 * If result indicates they are different then this diff list can be used
	 * to investigate the cause.
	 */
	public static JsonDiffResult getDiff(JSONObject json1, JSONObject json2) {
		// Static entry with no depth limit; the instance overloads below add a depth limit or a
		// pointer prefix and do not use the instance's rules.
		return getDiffImpl(json1, json2, null, Integer.MAX_VALUE);
	}

	public JsonDiffResult getDiff(JSONObject json1, JSONObject json2, int maxDepth) {
		return getDiffImpl(json1, json2, null, maxDepth);
	}

	public JsonDiffResult getDiff(JSONObject json1, JSONObject json2, List<Object> prefix) {
		return getDiffImpl(json1, json2, prefix, Integer.MAX_VALUE);
	}

	public JsonDiffResult getDiff(JSONObject json1, JSONObject json2, List<Object> prefix, int maxDepth) {
		return getDiffImpl(json1, json2, prefix, maxDepth);
	}

	/**
	 * An empty prefix makes pointers start at the root; differences are also logged at debug
	 * level, one line per pointer.
	 */
	private static JsonDiffResult getDiffImpl(JSONObject json1, JSONObject json2, List<Object> prefix, int maxDepth) {
		JsonDiffResult jdr = null;
		DepthInfo di = new DepthInfo(maxDepth, 0); 
		if(prefix == null) {
			prefix = new ArrayList<Object>();
		}
		jdr = isValueEqual(json1, json2, prefix, di);
		if(!jdr.getEq()) {
			Log.d(TAG, "diffs");
			for(JsonDiff pointer : jdr.getDiffs()) {
				Log.d(TAG, String.format("\t%1$s %2$s", pointer.getDiffType(), pointer.asDotNotation()));
			}			
		}
		return jdr;
	}

	/**
	 * Cases are tried in order: both absent, both JSON null or the same reference are equal; only
	 * the second absent is "omitted"; only the first absent is "added"; exactly one JSON null is
	 * "neq"; two arrays or two objects recurse; anything else goes to jsEquals. Entries are
	 * recorded only while the current depth is within the limit.
	 */
	private static JsonDiffResult isValueEqual(Object val1, Object val2, List<Object> pointerPrefix, DepthInfo di) {
		JsonDiffResult jsonDiffResult = new JsonDiffResult();
		jsonDiffResult.setEq(true);
		// The copy keeps the depth unchanged; only the array and object comparisons step it up.
		DepthInfo newDi = new DepthInfo(di.max, di.curr);
		boolean isMissing1 = val1 == null;
		boolean isMissing2 = val2 == null;
		boolean isNullRef1 = !isMissing1 && val1 == JSONObject.NULL;
		boolean isNullRef2 = !isMissing2 && val2 == JSONObject.NULL;
		if((isMissing1 && isMissing2)
				|| (isNullRef1 && isNullRef2)
				|| val2 == val1) {
			jsonDiffResult.setEq(true);
		} else if(!isMissing1 && isMissing2) {
			jsonDiffResult.setEq(false);
			if(newDi.curr <= newDi.max) {
				jsonDiffResult.addDiff(new JsonDiff(pointerPrefix, "omitted"));
			}
		} else if(isMissing1) {
			jsonDiffResult.setEq(false);
			if(newDi.curr <= newDi.max) {
				jsonDiffResult.addDiff(new JsonDiff(pointerPrefix, "added"));
			}
		} else if((isNullRef1 && !isNullRef2)
				|| (!isNullRef1 && isNullRef2)) {
			jsonDiffResult.setEq(false);
			if(newDi.curr <= newDi.max) {
				jsonDiffResult.addDiff(new JsonDiff(pointerPrefix, "neq"));
			}
		} else if(val1 instanceof JSONArray 
				&& val2 instanceof JSONArray) {
			JsonDiffResult resArray = isArrayEqual((JSONArray)val1, (JSONArray)val2, pointerPrefix, newDi);
			if(!resArray.getEq()) {
				jsonDiffResult.setEq(false);
				jsonDiffResult.addDiffs(resArray.getDiffs());
			}
		} else if(val1 instanceof JSONObject
				&& val2 instanceof JSONObject) {
			JsonDiffResult resObject = isObjectEqual((JSONObject)val1, (JSONObject)val2, pointerPrefix, newDi);
			if(!resObject.getEq()) {
				jsonDiffResult.setEq(false);
				jsonDiffResult.addDiffs(resObject.getDiffs());
			}
		} else {
			jsonDiffResult.setEq(jsEquals(val1, val2));
			if(!jsonDiffResult.getEq() && newDi.curr <= newDi.max) {
				jsonDiffResult.addDiff(new JsonDiff(pointerPrefix, "neq"));
			}
		}
		return jsonDiffResult;
	}

	/**
	 * Arrays of different length give one "neq" entry at the array itself and no per-element
	 * entries.
	 */
	private static JsonDiffResult isArrayEqual(JSONArray val1, JSONArray val2, List<Object> pointerPrefix, DepthInfo di) {
		JsonDiffResult result = new JsonDiffResult();
		result.setEq(true);
		// Each container adds one level: with maxDepth 1, the entries of a top-level object are
		// compared at depth 1 and anything nested inside them at depth 2.
		DepthInfo newDi = new DepthInfo(di.max, di.curr+1);
		int len1 = val1.length();
		int len2 = val2.length();
		if(len1 != len2) {
			result.setEq(false);
			if(newDi.curr <= newDi.max) {
				result.addDiff(new JsonDiff(pointerPrefix, "neq"));
			}
		} else {
			List<Object> newPrefix;
			for(int i=0;i<len1;i++) {
				newPrefix = new ArrayList<Object>(pointerPrefix.size()+1);
				newPrefix.addAll(pointerPrefix);
				newPrefix.add(i);
				boolean isMissing1 = i >= len1 || val1.opt(i) == null;
				boolean isMissing2 = i >= len2 || val2.opt(i) == null;
				boolean isNullRef1 = !isMissing1 && val1.opt(i) == JSONObject.NULL;
				boolean isNullRef2 = !isMissing2 && val2.opt(i) == JSONObject.NULL;
				if(isMissing2 && !isMissing1) {
					result.setEq(false);
					if(newDi.curr <= newDi.max) {
						result.addDiff(new JsonDiff(newPrefix, "neq"));
					}
				} else if(isNullRef2 && !isNullRef1) {
					result.setEq(false);
					if(newDi.curr <= newDi.max) {
						result.addDiff(new JsonDiff(newPrefix, "neq"));
					}
				} else {
					// Child diffs are passed up while below the limit; at the limit they collapse
					// into one "neq" at this element, and beyond it only the inequality flag
					// remains.
					JsonDiffResult res = isValueEqual(val1.opt(i), val2.opt(i), newPrefix, newDi);
					if(!res.getEq()) {
						result.setEq(false);
						if(newDi.curr < newDi.max) {
							result.addDiffs(res.getDiffs());
						} else if(newDi.curr == newDi.max) {
							result.addDiff(new JsonDiff(newPrefix, "neq"));
						}
					}
				}
			}
			// Second pass reports slots that are absent or JSON null in the first array but set in
			// the second, as "omitted".
			for(int i=0;i<len2;i++) {
				newPrefix = new ArrayList<Object>(pointerPrefix.size()+1);
				newPrefix.addAll(pointerPrefix);
				newPrefix.add(i);
				boolean isMissing1 = i >= len1 || val1.opt(i) == null;
				boolean isMissing2 = i >= len2 || val2.opt(i) == null;
				boolean isNullRef1 = !isMissing1 && val1.opt(i) == JSONObject.NULL;
				boolean isNullRef2 = !isMissing2 && val2.opt(i) == JSONObject.NULL;
				if(isMissing1 && !isMissing2) {
					result.setEq(false);
					if(newDi.curr <= newDi.max) {
						result.addDiff(new JsonDiff(newPrefix, "omitted"));
					}
				} else if(isNullRef1 && !isNullRef2) {
					result.setEq(false);
					if(newDi.curr <= newDi.max) {
						result.addDiff(new JsonDiff(newPrefix, "omitted"));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Example with maxDepth 1: comparing {"a":{"b":1}} with {"a":{"b":2}}, the inner comparison
	 * runs at depth 2 and records nothing but reports inequality, so this level, at depth 1, adds
	 * a single entry for pointer a.
	 */
	private static JsonDiffResult isObjectEqual(JSONObject val1, JSONObject val2, List<Object> pointerPrefix, DepthInfo di) {
		JsonDiffResult result = new JsonDiffResult();
		result.setEq(true);
		DepthInfo newDi = new DepthInfo(di.max, di.curr+1);
		Iterator<String> iter = val1.keys();
		String key;
		while(iter.hasNext()) {
			key = iter.next();
			List<Object> newPrefix = new ArrayList<Object>(pointerPrefix.size()+1);
			newPrefix.addAll(pointerPrefix);
			newPrefix.add(key);
			Object valDiff1 = val1.opt(key);
			Object valDiff2 = val2.opt(key);
			JsonDiffResult res = isValueEqual(valDiff1, valDiff2, newPrefix, newDi);
			if(!res.getEq()) {
				result.setEq(false);
				if(newDi.curr < newDi.max) {
					result.addDiffs(res.getDiffs());
				} else if(newDi.curr == newDi.max) {
					result.addDiff(new JsonDiff(newPrefix, res.isNEQ() ? "neq" : "omitted"));
				}
			}
		}
		// Properties only present in the second object
		iter = val2.keys();
		// Only keys that val2 has and val1 lacks entirely are reported, as "added"; keys present
		// in both were handled by the first pass.
		while(iter.hasNext()) {
			key = iter.next();
			boolean isMissing1 = val2.opt(key) == null;
			boolean isMissing2 = val1.opt(key) == null;
			if(!isMissing1 && isMissing2) {
				List<Object> newPrefix = new ArrayList<Object>(pointerPrefix.size()+1);
				newPrefix.addAll(pointerPrefix);
				newPrefix.add(key);
				result.setEq(false);
				if(newDi.curr <= newDi.max) {
					result.addDiff(new JsonDiff(newPrefix, "added"));
				}
			}
		}
		return result;
	}

	/**
	 * Same-class values use equals, so "abc" and "ABC" differ. Numbers compare by double value
	 * within 0.00001, also against numeric strings, so 3 equals 3.0 and "5.000001" equals 5. A
	 * non-numeric string against a number is unequal and logged. Other mixed pairs compare
	 * toString ignoring case, so Boolean true equals "TRUE".
	 */
	private static boolean jsEquals(Object val1, Object val2) {
		if(val1 == null && val2 == null) {
			return true;
		} else if(val1 == null || val2 == null) {
			return false;
		} else if(val1.getClass().equals(val2.getClass())) {
			return val1.equals(val2);
		} else {
			if(val1 instanceof Number) {
				double valDouble1 = ((Number)val1).doubleValue();
				if(val2 instanceof String) {
					double valDouble2;
					try { valDouble2 = Double.parseDouble((String)val2);}
					catch (NumberFormatException ex) { Log.e(TAG, "NumberFormatException", ex); return false; }
					return isApproximatelyEqual(valDouble1, valDouble2); 
				} else if(val2 instanceof Number){
					double valDouble2 = ((Number)val2).doubleValue();
					return isApproximatelyEqual(valDouble1, valDouble2);
				} else {
					return false;
				}
			} else if(val2 instanceof Number){
				double valDouble2 = ((Number)val2).doubleValue();
				if(val1 instanceof String) {
					double valDouble1;
					try { valDouble1 = Double.parseDouble((String)val1);}
					catch (NumberFormatException ex) { Log.e(TAG, "NumberFormatException", ex); return false; }
					return isApproximatelyEqual(valDouble1, valDouble2);
				} else {
					return false;
				}
			} else {
				return val1.toString().equalsIgnoreCase(val2.toString());
			}
		}
	}

	/**
	 * Absolute tolerance, not relative: 1000000.000001 and 1000000 count as equal, as do 0.000001
	 * and 0.000009.
	 */
	private static boolean isApproximatelyEqual(double x, double y) {
		return Math.abs(x - y) < 0.00001d;
	}

	/**
	 * Merges the contents of the first json object into the second json object.
	 * If the same property key exists in both json objects then the destination object (trgt)
	 * will contain the value from the source json object (src), unless both values
	 * are json objects, which are then merged recursively.
	 * @param src Json object to be merged.
	 * @param trgt Json object to merge the contents of the source json object into.
	 * @throws JSONException
	 */
	public static void mergeInto(JSONObject src, JSONObject trgt) throws JSONException {
		// A null source merges nothing; a null target is replaced by a local object, so the merge
		// then has no effect the caller can see.
		if(src == null) {
			src = new JSONObject();
		}
		if(trgt == null) {
			trgt = new JSONObject();
		}
		merge(src, trgt);
	}

	/**
	 * Only pairs of objects are merged recursively; arrays, scalars and JSON null from the source
	 * overwrite the target value, and keys present only in the target are kept. Example: src
	 * {"a":{"x":1},"b":[1]} into {"a":{"y":2},"b":[0,0]} gives {"a":{"y":2,"x":1},"b":[1]}.
	 */
	private static void merge(JSONObject src, JSONObject trgt) throws JSONException {
		Iterator<String> iter = src.keys();
		String propName;
		Object leftVal;
		Object rightVal;
		while(iter.hasNext()) {
			propName = iter.next();
			leftVal = src.opt(propName);
			rightVal = trgt.opt(propName);
			if(leftVal instanceof JSONObject
					&& rightVal instanceof JSONObject) {
				merge((JSONObject)leftVal, (JSONObject)rightVal);
			} else {
				trgt.put(propName, leftVal);
			}
		}
	}

	/**
	 * Passes through null, JSON objects and arrays, String, Boolean, Integer, Long and Double; any
	 * other value, for example a Float or a Date, returns null rather than failing.
	 */
	public static Object fromDB(Object val) {
		Object result = null;
		if(val == null
				|| (val instanceof JSONObject)
				|| (val instanceof JSONArray)
				|| (val instanceof String)
				|| (val instanceof Boolean)
				|| (val instanceof Integer)
				|| (val instanceof Long)
				|| (val instanceof Double)) {
			result = val;
		}
		return result;
	}

	/**
	 * Checks whether the properties listed in the optional and include rules
	 * are present in the json objects of the given array.
	 * @param checkArr Json objects to check whether they contain the properties
	 * of optional and/or include rules.
	 * @param jsonType True to use the "connected" rules, otherwise false to use
	 * the "disconnec" rules.
	 * @return The result object containing a boolean indicating
	 * whether all given optional props are present in the given json objects.
	 * And possibly an array of json objects containing all the props defined in the 
	 * include rules.
	 */
	public CheckPropsResult checkProperties(JSONArray checkArr, boolean jsonType) {
		// The flag selects the "connected" block when true and the "disconnec" block otherwise;
		// without that block there are no paths and the result is returned as constructed.
		CheckPropsResult rhett = new CheckPropsResult(checkArr);
		JSONArray optArr = null;
		JSONArray includeArr = null;
		JSONArray matchArr = null;
		// Stays true when the block or its replyIfOptMissing key is absent.
		boolean replyIfMissing = true;
		if(jsonType) {
			JSONObject conObj;
			if(this.rules != null 
					&& (conObj = this.rules.optJSONObject("connected")) != null) {
				replyIfMissing = conObj.optBoolean("replyIfOptMissing", true);
				optArr = conObj.optJSONArray("optProps");
				includeArr = conObj.optJSONArray("includeItemIf");
			}
		} else {
			JSONObject disconObj;
			if(this.rules != null 
					&& (disconObj = this.rules.optJSONObject("disconnec")) != null) {
				replyIfMissing = disconObj.optBoolean("replyIfOptMissing", true);
				optArr = disconObj.optJSONArray("optProps");
				includeArr = disconObj.optJSONArray("includeItemIf");
			}
		}
		boolean allPresent;
		try {
			Collection<Collection<Object>> optLevels = getLevels(optArr);
			Collection<Collection<Object>> includeItemLevels = getLevels(includeArr);
			boolean hasOptLevels = 
					(optLevels != null
					&& !optLevels.isEmpty());
			boolean hasIncludeLevels = 
					(includeItemLevels != null
					&& !includeItemLevels.isEmpty());
			JSONObject checkJo;
			// The match array is attached before it is filled, so the items appended below appear
			// in the result.
			if(hasIncludeLevels) {
				matchArr = new JSONArray();
				rhett.setMatchedItems(matchArr);
			}
			if(hasOptLevels || hasIncludeLevels) {
				for(int i = 0; i < checkArr.length(); i++) {
					checkJo = checkArr.getJSONObject(i);
					if(hasOptLevels) {
						// The first missing optional path marks the result and stops optional
						// checks for this item; later items are still scanned for includes, and
						// nothing sets the flags back.
						for(Collection<Object> levels : optLevels) {
							if(!checkPropertiesImpl(checkJo, levels)) {
								rhett.setHasOptional(false);
								rhett.setCanReply(replyIfMissing);
								break;
							}
						}
					}
					if(hasIncludeLevels) {
						allPresent = true;
						for(Collection<Object> levels : includeItemLevels) {
							if(!checkPropertiesImpl(checkJo, levels)) {
								allPresent = false;
								break;
							}
						}
						// An item is included only if every includeItemIf path resolves to a
						// non-null value, with JSON null counting as present.
						if(allPresent) {
							matchArr.put(checkJo);
						}
					}
				}
			}
		} catch (JSONException ex) {
			// A non-object entry in checkArr makes getJSONObject throw; the exception is logged
			// and the partly filled result returned.
			Log.e(TAG, ex.getMessage());
		}
		return rhett;
	}

	/**
	 * Follows levels from dataObj one step at a time; for example path a.b.0.c on
	 * {"a":{"b":[{"c":1}]}} resolves to 1 and returns true. Object steps use the level's string
	 * form, array steps need an Integer or a numeric string.
	 */
	private static boolean checkPropertiesImpl(Object dataObj, Collection<Object> levels) {
		Object entryValue = null;
		if(dataObj != null && levels != null) {
			if(dataObj instanceof JSONArray) {
				for(int i=0;i<((JSONArray)dataObj).length(); i++) {
					if(!checkPropertiesImpl(((JSONArray)dataObj).opt(i), levels)) {
						entryValue = null;
						break;
					}
				}
				return entryValue != null;
			}
			entryValue = dataObj;
			// A scalar reached before the path ends, or an array index that cannot be read, ends
			// the walk with false.
			for(Object levelObj : levels) {
				if(dataObj instanceof JSONObject) {
					entryValue = ((JSONObject)dataObj).opt(levelObj.toString());
				} else if(dataObj instanceof JSONArray) {
					int level = -1;
					if(levelObj instanceof String) {
						try { level = Integer.parseInt(levelObj.toString());}
						catch (NumberFormatException ex) { Log.e(TAG, "NumberFormatException", ex); entryValue = null; break; }
					} else {
						try { level = (Integer)levelObj;}
						catch (ClassCastException ex) { Log.e(TAG, "ClassCastException", ex); entryValue = null; break; }
					}
					entryValue = ((JSONArray)dataObj).opt(level);
				} else {
					entryValue = null;
					break;
				}
				dataObj = entryValue;
			}
		} else {
			return false;
		}
		return entryValue != null;
	}

	/**
	 * Returns null for a null or empty rule array. String entries split on dots into string
	 * levels, array entries keep their elements as they are so integers stay integers, and entries
	 * of other types are dropped.
	 */
	private static Collection<Collection<Object>> getLevels(JSONArray optArr) throws JSONException {
		Collection<Collection<Object>> optLevels = null;
		if(optArr != null && optArr.length() > 0) {
			optLevels = new ArrayList<Collection<Object>>();
			Object obj = null;
			Collection<Object> levels = null;
			for(int i1 = 0; i1 < optArr.length(); i1++) {
				obj = optArr.get(i1);
				if(obj instanceof String) {
					String[] str = ((String)obj).split("\\.");
					levels = getAll(str);
					optLevels.add(levels);
				} else if(obj instanceof JSONArray) {
					levels = getAll((JSONArray)obj);
					optLevels.add(levels);
				}
			}
		}
		return optLevels;
	}

	private static Collection<Object> getAll(String[] str) {
		List<Object> collection = new ArrayList<Object>();
		collection.addAll(Arrays.asList(str));
		return collection;
	}

	private static Collection<Object> getAll(JSONArray jsonArr) throws JSONException {
		List<Object> collection = new ArrayList<Object>();
		for(int i=0;i<jsonArr.length();i++) {
			collection.add(jsonArr.get(i));
		}
		return collection;
	}

	/**
	 * Null stays null, Boolean text is lowercased, and every other value, numbers included, uses
	 * its toString.
	 */
	public static String asString(Object val) {
		if(val == null) {
			return null;
		}
		if(val instanceof String) {
			return (String)val;
		}
		if(val instanceof Integer) {
			return val.toString();
		}
		if(val instanceof Long) {
			return val.toString();
		}
		if(val instanceof Float) {
			return val.toString();
		}
		if(val instanceof Boolean) {
			return val.toString().toLowerCase();
		}
		return val.toString();
	}

	/**
	 * Name/value pair read from a rule object; for out.dbColumns the name is the column and the
	 * value its path.
	 */
	public static class JSONProperty {
		private String _name;
		private Object _value;

		private JSONProperty(String name, Object value) {
			_name = name;
			_value = value;
		}

		public String getName() {
			return _name;
		}

		public Object getValue() {
			return _value;
		}

		/**
		 * Yields one property per key, in the object's key iteration order.
		 */
		public static List<JSONProperty> getProperties(JSONObject jo) {
			List<JSONProperty> props = new ArrayList<JSONProperty>();
			Iterator<String> iter = jo.keys();
			String key;
			Object val;
			while(iter.hasNext()) {
				key = iter.next();
				val = jo.opt(key);
				props.add(new JSONProperty(key, val));
			}
			return props;
		}

		/**
		 * Flattens every object in the array into one list, skipping non-object entries; repeated
		 * names are kept, and a null array yields an empty list.
		 */
		public static List<JSONProperty> getProperties(JSONArray ja) {
			List<JSONProperty> props = new ArrayList<JSONProperty>();
			JSONObject jobj;
			if(ja != null) {
				for(int i=0;i<ja.length();i++) {
					jobj = ja.optJSONObject(i);
					if(jobj != null) {
						for(JSONProperty prop : getProperties(jobj)) {
							props.add(prop);
						}
					}
				}
			}
			return props;
		}
	}

	/**
	 * Copies each key only if the target lacks it; on the first clash it throws
	 * IllegalArgumentException, leaving keys copied before the clash in the target. A target key
	 * holding JSON null counts as existing.
	 */
	public static void addPropertiesTo(JSONObject sourceJo, JSONObject targetJo) throws JSONException {
		Object key;
		Iterator<String> iter = sourceJo.keys();
		while(iter.hasNext()) {
			key = iter.next();
			if(targetJo.opt(key.toString()) == null) {
				targetJo.put(key.toString(), sourceJo.get(key.toString()));
			} else {
				throw new IllegalArgumentException("Property already exists in destination object: "+key.toString());
			}
		}
	}

	public static String getNowAsISO8601() {
		return getDateAsISO8601(new Date(System.currentTimeMillis()));
	}

	/**
	 * Uses the shared pattern, so milliseconds and the time zone are dropped from the text.
	 */
	public static String getDateAsISO8601(Date date) {
		return iso8601Format.format(date);
	}

	/**
	 * Returns null for null input or text that does not match the pattern; parse failures are
	 * logged rather than thrown.
	 */
	public static Date parseFromISO8601(String datestr) {
		Date date = null;
		if(datestr != null) {
			try {
				date = iso8601Format.parse(datestr);
			} catch (ParseException e) {
				Log.e(TAG, "Parsing ISO8601 datetime failed", e);
			}			
		}
		return date;
	}

	/**
	 * Built lazily by getDefaultInCopyRule and reused on later calls.
	 */
	private static HashMap<String, JSONObject> _copyRules;
	/**
	 * Tries to correct common mistakes in the id property value of the json object.
	 * Corrections include:
	 * 1 - Converting the value to lower case thus removing any uppercase characters.
	 * @param jo Json Object to be corrected.
	 * @return The updated id value.
	 * @throws JSONException 
	 */
	public static String correctIdVal(JSONObject jo) throws JSONException {
		// A non-string id is read as text by optString and written back as a string; an empty or
		// absent id is returned as read, without writing.
		String id = null;
		if(jo != null) {
			id = jo.optString("id", null);
			if(!TextUtils.isEmpty(id)) {
				id = id.toLowerCase();
				jo.put("id", id);
			}			
		}
		return id;
	}

	/**
	 * Tries to detect the type value of the json object.
	 * @param jo Json Object used to detect the type.
	 * @return The detected type value or null if the json object is null.
	 */
	public static String getTypeVal(JSONObject jo) {
		return getTypeVal(jo, "smartitem");
	}
	
	/**
	 * A non-empty type key wins; otherwise objecttype 0 or 1 maps to smartitem, 2 to attachment, 7
	 * to FileMD, 8 to DrawingLog and other values to defaultType. A missing objecttype reads as 0,
	 * so {} gives smartitem even when defaultType differs.
	 */
	public static String getTypeVal(JSONObject jo, String defaultType) {
		String type = null;
		if(jo != null) {
			type = jo.optString("type", null);
			if(TextUtils.isEmpty(type)) {
				int objType = jo.optInt("objecttype", 0);
				switch(objType) {
					case 0:
					case 1:
						type = "smartitem";
						break;
					case 2:
						type = "attachment";
						break;
					case 7:
						type = "FileMD";
						break;
					case 8:
						type = "DrawingLog";
						break;
					default:
						type = defaultType;
						break;
				}
			}
			if(TextUtils.isEmpty(type)) {
				type = defaultType;
			}
		}
		return type;
	}

	/**
	 * Returns the default rule for copying values within incoming json objects
	 * of the given type.
	 * @param type Json Object type of the json target.
	 * @return Copy rule in json object format, or null if there is none for this type.
	 */
	public static JSONObject getDefaultInCopyRule(String type) {
		// Built once and cached in _copyRules; the three types share a single rule object,
		// returned directly, so changes made by a caller show in later results.
		HashMap<String, JSONObject> copyRules = _copyRules;
		if(copyRules == null) {
			copyRules = new HashMap<String, JSONObject>();
			JSONObject defaultCopy = new JSONObject();
			try {
				// Keys are target paths and values source paths, in the form copyIn reads; arrays
				// are used where a path steps into an array, as for createdbyid.
				defaultCopy.put("name", "data.systemData.name");
				defaultCopy.put("parent", "parentGuid");
				defaultCopy.put("description", new JSONArray(Arrays.asList("data", "systemData", "description")));
				defaultCopy.put("stage", new JSONArray(Arrays.asList("data", "systemData", "stage")));
				defaultCopy.put("createddate", "data.systemData.createdDate");
				defaultCopy.put("modifieddate", "data.systemData.modifiedDate");
				defaultCopy.put("createdbyid", new JSONArray(Arrays.asList("data", "systemData", "createdBy", "data", 0, "id")));
				defaultCopy.put("modifiedbyid", new JSONArray(Arrays.asList("data", "systemData", "modifiedBy", "data", 0, "id")));
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
			copyRules.put("smartitem", defaultCopy);
			copyRules.put("attachment", defaultCopy);
			copyRules.put("comment", defaultCopy);
			_copyRules = copyRules;
		}
		// Types other than smartitem, attachment and comment get null.
		if(copyRules.containsKey(type)) {
			return copyRules.get(type);
		}
		return null;
	}

	/**
	 * Immutable pair of depth limit and current level; each container step creates a new instance
	 * rather than changing a shared counter.
	 */
	private static class DepthInfo {
		public final int max;
		public final int curr;
		public DepthInfo(int maxDepth, int currDepth) {
			max = maxDepth;
			curr = currDepth;
		}
	}
}
