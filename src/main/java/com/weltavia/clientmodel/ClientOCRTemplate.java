/*
 * Wraps a server-side OCR template and its token list and flattens both into one JSON object for
 * the client. The template's fields become top-level keys, and each token becomes one entry of the
 * "tokens" array in list order. Both setters must be called before toJson, because it reads the
 * template and iterates the list directly.
 */
package com.weltavia.clientmodel;

import com.weltavia.servermodel.OCRTemplate;
import com.weltavia.servermodel.OCRTemplateToken;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientOCRTemplate implements IResult{
    private OCRTemplate ocrTemplate;
    private List<OCRTemplateToken> ocrTemplateTokens;

    public OCRTemplate getOcrTemplate() {
        return ocrTemplate;
    }

    public void setOcrTemplate(OCRTemplate ocrTemplate) {
        this.ocrTemplate = ocrTemplate;
    }

    public List<OCRTemplateToken> getOcrTemplateTokens() {
        return ocrTemplateTokens;
    }

    public void setOcrTemplateTokens(List<OCRTemplateToken> ocrTemplateTokens) {
        this.ocrTemplateTokens = ocrTemplateTokens;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();

        // With org.json, putting a null value removes the key, so null template fields are left
        // out rather than sent as null.
        jsonObject.put("name", ocrTemplate.getName());
        jsonObject.put("description", ocrTemplate.getDiscription());
        jsonObject.put("type", ocrTemplate.getType());
        jsonObject.put("createdBy", ocrTemplate.getCreateBy());
        jsonObject.put("createDate", ocrTemplate.getCreatedDate());
        jsonObject.put("dimensions", ocrTemplate.getDimensions());
        jsonObject.put("imageId", ocrTemplate.getImageId());

        JSONArray ocrTemplateTokensJsonArray = new JSONArray();

        // The token list must be non-null here, and an empty list yields an empty "tokens" array.
        // Some keys differ from their getters: getSearchType is sent as "textSelmode".
        for (OCRTemplateToken token : ocrTemplateTokens) {
            JSONObject tokenJsonObject = new JSONObject();

            tokenJsonObject.put("name", token.getName());
            tokenJsonObject.put("description", token.getDiscription());
            tokenJsonObject.put("type", token.getType());
            tokenJsonObject.put("zoneIdentifier", token.getZoneIdentifier());
            tokenJsonObject.put("textSelmode", token.getSearchType());
            tokenJsonObject.put("beforeText", token.getBeforeText());
            tokenJsonObject.put("afterText", token.getAfterText());
            tokenJsonObject.put("coordinates", token.getCoordinates());

            ocrTemplateTokensJsonArray.put(tokenJsonObject);
        }

        jsonObject.put("tokens", ocrTemplateTokensJsonArray);

        return jsonObject;
    }
}
