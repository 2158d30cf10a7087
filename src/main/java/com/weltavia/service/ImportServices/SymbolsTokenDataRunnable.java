/*
 * Imports symbol token data from a JSON array into a SymbolTokenDataRepo, one SymbolTokenData row
 * per element, then flushes and closes the repo. run catches every exception and prints its stack
 * trace, so a failed import gives the caller no sign of failure.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.dal.SymbolTokenDataRepo;
import com.weltavia.servermodel.SymbolTokenData;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SymbolsTokenDataRunnable extends BaseRunnable {

    JSONArray tokenDataNode = null;

    public SymbolsTokenDataRunnable(JSONArray tokenDataNode) {
        this.tokenDataNode = tokenDataNode;


    }

    public void run() {
        try {
            importItemsFromJson();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void importItemsFromJson()
            throws JSONException, IOException {
        SymbolTokenDataRepo symbolTokenDataRepo = new SymbolTokenDataRepo();
        try {
            for (int i = 0; i < tokenDataNode.length(); i++) {
                JSONObject jsonObject = tokenDataNode.getJSONObject(i);
                SymbolTokenData symbolTokenData = new SymbolTokenData();
                // All seven keys are required. The first missing or unreadable one throws
                // JSONException and ends the loop for the rest of the array, while the finally
                // block still flushes and closes the repo.
                symbolTokenData.setId(jsonObject.getString("id"));
                symbolTokenData.setSmartItemId(jsonObject.getString("smartItemId"));
                symbolTokenData.setContentId(jsonObject.getString("contentId"));
                symbolTokenData.setSymbolInstanceId(jsonObject.getString("symbolInstanceId"));
                symbolTokenData.setTokenId(jsonObject.getString("tokenId"));
                symbolTokenData.setTokenValue(jsonObject.getString("tokenValue"));
                // The JSON boolean is stored as an int flag: true becomes 1 and false becomes 0.
                symbolTokenData.setIsSubitem(jsonObject.getBoolean("subItem") ? 1 : 0);
                symbolTokenDataRepo.addSymbolToken(symbolTokenData);


            }
        } finally {
            symbolTokenDataRepo.flushRows();
            symbolTokenDataRepo.close();
        }
    }


}
