/*
 * Loads an OCR template and its tokens into one ClientOCRTemplate. A template can be requested by
 * id, by name, or both, and OCRTemplateRepo resolves it. The tokens are then fetched from
 * OCRTokenRepo using the id of the returned template, not the requested id.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ClientOCRTemplate;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.OCRTemplateRepo;
import com.weltavia.dal.OCRTokenRepo;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.OCRTemplate;
import com.weltavia.servermodel.OCRTemplateToken;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetOCRTemplateData extends BaseTask {
    @Override
    protected ExecutionResult<?> executeCommand(TaskParam param) throws Exception {
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        JSONArray jsonArray = param.getData();
        if (jsonArray != null) {
            JSONObject obj = jsonArray.getJSONObject(0);
            if (obj != null) {
                // Absent keys give 0 and "", so a request carrying neither key fails the check
                // below and stays FAIL.
                long templateId = obj.optLong("templateId");
                String templateName = obj.optString("templateName");
                // For example, templateId 0 with a non-empty templateName passes, as does a
                // positive templateId with no name.
                if (templateId > 0 || !IQUtils.empty(templateName)) {
                    OCRTemplateRepo ocrTemplateRepo = new OCRTemplateRepo();
                    OCRTemplate ocrTemplate = ocrTemplateRepo.getOCRTemplateDetails(templateId, templateName);
                    OCRTokenRepo ocrTokenRepo = new OCRTokenRepo();
                    List<OCRTemplateToken> ocrTemplateTokens = ocrTokenRepo.getOCRTemplateTokenDetails(ocrTemplate.getId());
                    ClientOCRTemplate clientOCRTemplate = new ClientOCRTemplate();
                    clientOCRTemplate.setOcrTemplate(ocrTemplate);
                    clientOCRTemplate.setOcrTemplateTokens(ocrTemplateTokens);
                    result.setData(clientOCRTemplate);
                    result.setStatus(ExecutionStatus.SUCCESS);
                }
            }
        }
        return result;
    }
}
