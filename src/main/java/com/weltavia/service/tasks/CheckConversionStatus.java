/*
 * Reports the conversion state of one page of a smart item as {"status": value}, using
 * Constants.ConversionStatus. A PDF page that is not a custom content page counts as complete only
 * if its converted file exists at the path ContentPageHelper gives. Every other page is reported
 * complete straight away. The task succeeds whenever "smartItemId" is present.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ContentPageHelper;
import com.weltavia.dal.SmartItemRepo;
import com.weltavia.iqmobile.IQUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckConversionStatus extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray args = param.getData();
        ExecutionResult result = new ExecutionResult<String>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (args == null) {
            return result;
        }

        JSONObject json = args.getJSONObject(0);
        if (json == null) {
            return result;
        }

        String smartItemId = json.getString("smartItemId");
        // The page defaults to 0 and pageId to null when they are absent, and both are passed to
        // ContentPageHelper unchanged.
        int page = 0;

        if (json.has("page")) {
            page = json.getInt("page");
        }

        String pageId = null;
        if (json.has("pageId")) {
            pageId = json.getString("pageId");
        }

        // A supplied "ftype" avoids looking up the file type in SmartItemRepo by smart item id.
        String fileType = null;
        if (json.has("ftype")) {
            fileType = json.getString("ftype");
        } else {
            fileType = new SmartItemRepo().getFileType(smartItemId);
        }

        ContentPageHelper helper = new ContentPageHelper();
        JSONObject conversionData = new JSONObject();

        //if PDF, check if this is a custom paper size
        if (IQUtils.isFileTypePDf(fileType) && !helper.isCustomContentPage(smartItemId, pageId, page)) {
            // The requested page is first mapped through getActualPageNumber, so the path check
            // uses the helper's page numbering rather than the raw "page" value.
            String convertedFilePath = helper.getConvertedContentPath(smartItemId, pageId, helper.getActualPageNumber(smartItemId, pageId, page));

            if (IQUtils.checkIfFileExist(convertedFilePath)) {
                conversionData.put("status", Constants.ConversionStatus.CONVERSIONCOMPLETE.getValue());
            } else {
                conversionData.put("status", Constants.ConversionStatus.NOCONVERSION.getValue());
            }
        } else {
            conversionData.put("status", Constants.ConversionStatus.CONVERSIONCOMPLETE.getValue());
        }

        result.setData(conversionData);
        result.setStatus(ExecutionStatus.SUCCESS);

        return result;
    }
}
