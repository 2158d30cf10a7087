/*
 * Prepares one document page for zoomed viewing. It reads the document id, page, file type, page
 * id and rotation, then looks up the document's file stream. A missing stream ends in FAIL with
 * "file not found". A custom content page gets only descriptive flags. Any other page is passed to
 * ImageService.createDeepZoomTiles, and the object it returns becomes the result data.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ContentPageHelper;
import com.weltavia.dal.SmartItemRepo;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;
import com.weltavia.service.ImageService;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateDeepZoomTiles extends BaseTask {
    @Override
    protected ExecutionResult<JSONObject> executeCommand(TaskParam param) throws Exception {
        JSONArray args = param.getData();
        ExecutionResult<JSONObject> result = new ExecutionResult<JSONObject>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if (args != null) {
            JSONObject json = args.getJSONObject(0);

            if (json != null) {
                String documentId = json.getString("documentId");

                if (json.has("itemMode")) {
                    // The value is not kept, but getInt still throws if "itemMode" is present and
                    // not a number, which fails the task.
                    json.getInt("itemMode");
                }

                // Page numbering defaults to 1 when "page" is absent.
                int page = 1;
                if (json.has("page")) {
                    page = json.getInt("page");
                }

                ContentPageHelper helper = new ContentPageHelper();

                String fileType = null;
                if (json.has("ftype")) {
                    fileType = json.getString("ftype");
                } else {
                    fileType = new SmartItemRepo().getFileType(documentId);
                }

                String pageId = null;
                if (json.has("pageId")) {
                    pageId = json.getString("pageId");
                }

                int rotationAngle = 0;
                // use the passed rotationAngle if present, otherwise look it up
                if (json.has("rotationAngle") && !json.isNull("rotationAngle")) {
                    rotationAngle = json.getInt("rotationAngle");
                } else {
                    rotationAngle = helper.getRotationAngleForImage(documentId, pageId, page);
                }


                String filePath = Configuration.getFileStream(documentId);
                if(filePath == null){
                    result.setStatus(ExecutionStatus.FAIL);
                    result.setMessage("file not found");
                } else {
                    //check if this is a custom paper size
                    if (helper.isCustomContentPage(documentId, pageId, page)) {
                        // A custom PDF page is flagged as having no tiles, as a custom page, and
                        // as an image type. Any other custom page carries only isImageType.
                        if (IQUtils.isFileTypePDf(fileType)) {
                            JSONObject data = new JSONObject();
                            data.put("hasTiles", false);
                            data.put("isCustomPage", true);
                            data.put("isImageType", true);
                            result.setData(data);
                            result.setStatus(ExecutionStatus.SUCCESS);
                        } else {
                            JSONObject data = new JSONObject();
                            data.put("isImageType", true);
                            result.setData(data);
                            result.setStatus(ExecutionStatus.SUCCESS);
                        }
                    } else {
                        // Tiles are requested with the fixed arguments "1" and 512, and with the
                        // page number after mapping through getActualPageNumber. A null return
                        // leaves FAIL with the "Unknown" message.
                        JSONObject data = ImageService.createDeepZoomTiles(filePath, documentId, "1", 512, pageId, helper.getActualPageNumber(documentId, pageId, page), fileType, rotationAngle);
                        if (data != null) {
                            result.setData(data);
                            result.setStatus(ExecutionStatus.SUCCESS);
                        } else {
                            result.setStatus(ExecutionStatus.FAIL);
                        }
                    }
                }
            }
        }
        return result;
    }
}
