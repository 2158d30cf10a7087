/*
 * Keeps private sketch symbols in the current zone's symbols cache as a privateSketchSymbols
 * array, with each symbol's markup in its own file and its image in the thumbnail cache. Adds and
 * deletes rewrite the whole cache through SyncService.DefaultSyncService and then write or remove
 * the per-symbol files by symbol id. updateSymbolData edits only a symbol's markup file.
 */
package com.weltavia.dal;

import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;
import com.weltavia.service.SmartAppStorageService;
import com.weltavia.service.SyncService;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateSymbolRepo {
	public void addPrivateSymbol(JSONObject privateSymbol, String uniqueId) throws IOException, JSONException {
		String[] uniqueFields = new String[] { "uniqueId" };
		String jsonString = SmartAppStorageService.getSketchData(Configuration.getCurrentAppZoneSymbolsDataCache());
		// The symbol is keyed by its symbolId copied into uniqueId. This change to the caller's
		// object happens even when no cache exists and the method returns early.
		privateSymbol.put("uniqueId", privateSymbol.optString("symbolId"));
		
		if (jsonString == null) return;

		JSONObject currentSketchData = new JSONObject(jsonString);
		JSONArray symbols = currentSketchData.optJSONArray("privateSketchSymbols");
		
		SyncService.DefaultSyncService ss = new SyncService.DefaultSyncService();
		// Merges the new symbol into the cached list, using uniqueId as the matching field.
		symbols = ss.updateSketchData(symbols, new JSONArray().put(privateSymbol), uniqueFields);			
		currentSketchData.put("privateSketchSymbols", symbols);
		ss.saveSketchDataForType(currentSketchData, "symbols");

		// The second parameter is written as the markup file's content, stored under the symbol's
		// id; when it is null no markup file is written.
		if (uniqueId != null) {
			savePrivateSymbolMarkup(uniqueId, privateSymbol.getString(uniqueFields[0]));
		}
		savePrivateSymbolImg(privateSymbol);
	}
	
	/**
	 * Replaces one top-level key in a symbol's markup file. The Value string must parse as a JSON
	 * object or JSONException is thrown, and a missing file leaves everything unchanged.
	 */
	public void updateSymbolData(String symbolId, JSONObject data) throws IOException, JSONException {
		File markupFile = new File(Configuration.getCurrentZoneSymbolMarkupPath(symbolId));
		if (!markupFile.exists())
			return;
		String symString = IQUtils.readFile(markupFile);

		if (symString == null) return;
		JSONObject currentSymData = new JSONObject(symString);
		String key = data.getString("Key");
		String value = data.getString("Value");
		JSONObject jsonValue = new JSONObject(value);
		currentSymData.put(key, jsonValue);
		IQUtils.writeToFile(currentSymData.toString(), Configuration.getCurrentZoneSymbolMarkupPath(symbolId));
	}
	
	public void deletePrivateSymbol(JSONObject ids) throws IOException, JSONException {
		String stringData = SmartAppStorageService.getSketchData(Configuration.getCurrentAppZoneSymbolsDataCache());
		if (stringData == null) return;

		JSONObject sketchData = new JSONObject(stringData);
		JSONArray symbolData = sketchData.getJSONArray("privateSketchSymbols");
		
		SyncService.DefaultSyncService ss = new SyncService.DefaultSyncService();
		List<JSONObject> updatedSymbols = SyncService.DefaultSyncService.asList(symbolData);
		
		updatedSymbols = deleteSketchData(ids.getJSONArray("Ids"), updatedSymbols, "uniqueId");
		symbolData = new JSONArray(updatedSymbols);			
		sketchData.put("privateSketchSymbols", symbolData);
		ss.saveSketchDataForType(sketchData, "symbols");
	}

	/**
	 * Ids match case-insensitively, and only the first matching entry per id is removed, together
	 * with its image and markup file; ids with no match are ignored. The list passed in is changed
	 * in place and also returned.
	 */
	public List<JSONObject> deleteSketchData(JSONArray items, List<JSONObject> existingItems, String uniqueField) throws JSONException {

		for (int i = 0; i < items.length(); i++) {
			String itemId = items.getString(i);

			Iterator<JSONObject> iterator = existingItems.iterator();
			while (iterator.hasNext()) {
				JSONObject object = iterator.next();
				if (itemId.compareToIgnoreCase(object.getString(uniqueField)) == 0) {
					SyncService.DefaultSyncService.deletPrivateSymbolImg(itemId);
					IQUtils.deleteFile(Configuration.getCurrentZoneSymbolMarkupPath(itemId));
					iterator.remove();
					break;
				}
			}
		}
		return existingItems;
	}
	
	private void savePrivateSymbolImg(JSONObject privateSymbol) throws JSONException {
		String imgdata = privateSymbol.getString("SymbolImage");
		// Strips the PNG data-URL prefix so that only the base64 payload is decoded.
		imgdata = imgdata.replace("data:image/png;base64,", "");
		IQUtils.saveBase64Image(imgdata, Configuration.getCurrentZoneThumbnailCache(privateSymbol.getString("uniqueId")));
	}
	
	private void savePrivateSymbolMarkup(String data, String uid) throws IOException {	
		IQUtils.writeToFile(data, Configuration.getCurrentZoneSymbolMarkupPath(uid));
	}
}
