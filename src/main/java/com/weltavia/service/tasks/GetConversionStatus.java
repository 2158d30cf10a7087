/*
 * Reports whether one page of an item has been rendered to an image. When it has not, it may start
 * a thread that renders the five-page block containing the requested page. Input is the first
 * argument's smartItemId with optional page, pageId and ftype; when ftype is absent, SmartItemRepo
 * supplies the file type. Non-PDF files and custom pages report CONVERSIONCOMPLETE, a missing
 * image reports NOCONVERSION, and the result is SUCCESS unless a lookup throws.
 */
package com.weltavia.service.tasks;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ContentPageHelper;
import com.weltavia.dal.SmartItemRepo;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.pdftoimagelibrary.PlugPdfConverter;
import com.weltavia.service.Configuration;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetConversionStatus extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
        JSONArray arguments = taskParam.getData();
        final ExecutionResult<JSONObject> executionResult = new ExecutionResult<>();
        executionResult.setStatus(ExecutionStatus.FAIL);
        executionResult.setMessage("Unknown");
        if (arguments != null) {
            JSONObject itemIds = arguments.getJSONObject(0);
            if (itemIds != null) {
                // getString throws when smartItemId is missing, and that exception leaves the
                // method instead of returning FAIL.
                final String itemId = itemIds.getString("smartItemId");
                int page = 0;
                if(itemIds.has("page")){
                    page = itemIds.getInt("page");
                }

                String pageId = itemIds.has("pageId") ? itemIds.getString("pageId") : null;
                String fileType = itemIds.has("ftype") ? itemIds.getString("ftype") : new SmartItemRepo().getFileType(itemId);

                JSONObject statuObj = new JSONObject();

                final ContentPageHelper contentPageHelper = new ContentPageHelper();

                if(IQUtils.isFileTypePDf(fileType) && !contentPageHelper.isCustomContentPage(itemId, pageId, page)) {
                    // The requested page is turned into the actual page number in the PDF, which
                    // names the rendered image file.
                    int pageNumber = contentPageHelper.getActualPageNumber(itemId, pageId, page);
                    final String pageImageFilePath = contentPageHelper.getConvertedContentPath(itemId, pageId, pageNumber);
                    if(!IQUtils.checkIfFileExist(pageImageFilePath)) {
                        final String srcFilePath = Configuration.getFileStream(itemId);
                        PDFDocument pdfDocument = new PDFDocument(srcFilePath, "");
                        int totalPageCount;
                        // Released in finally so the native document is closed even when counting
                        // its pages throws.
                        try {
                            totalPageCount = pdfDocument.getPageCount();
                        } finally {
                            pdfDocument.release();
                        }

                        // Pages are grouped in blocks of five; for page 7 the block starts at 5,
                        // ends at 10 or at the page count if that is smaller (8 for an 8-page
                        // file), and remaining is 2.
                        int pageCount = (page/5)*5;
                        int lastPage = (totalPageCount > (pageCount + 5)) ? pageCount + 5 : totalPageCount;
                        int remaining = page%5;

                        // A render starts only when page is not a multiple of five; for page 10,
                        // remaining is 0, no thread starts, and NOCONVERSION is still reported.
                        if(remaining!=0) {
                            final int startPage = pageCount;
                            final int endPage = lastPage;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    {
                                        try {
                                            Map<String,String> contentPageId = contentPageHelper.getContentPageUniqueIds(itemId, startPage, endPage);
                                            PlugPdfConverter converter = new PlugPdfConverter();
                                            // With a page-id map the converter names outputs by
                                            // unique page id; without one it falls back to the
                                            // overload that takes the plain end page.
                                            if(contentPageId!=null){
                                                converter.convertPages(srcFilePath, Configuration.getCurrentZoneImageTilesFolder(itemId), Configuration.getImageSererResolution(), startPage, contentPageId);
                                            }
                                            else {
                                                converter.convertPages(srcFilePath, Configuration.getCurrentZoneImageTilesFolder(itemId), Configuration.getImageSererResolution(), startPage, endPage);
                                            }
                                        } catch (Exception e) {
                                            // Exceptions in the thread are only logged; the caller
                                            // learns nothing and sees the same status on its next
                                            // query.
                                            Log.e("GetConversionStatus", "Exception", e);
                                        }
                                    }
                                }
                            }).start();
                        }
                        // NOCONVERSION is returned whenever the image is missing, whether or not a
                        // render thread was started.
                        statuObj.put("status", Constants.ConversionStatus.NOCONVERSION.getValue());
                    }else{
                        statuObj.put("status", Constants.ConversionStatus.CONVERSIONCOMPLETE.getValue());
                    }

                } else {
                    statuObj.put("status", Constants.ConversionStatus.CONVERSIONCOMPLETE.getValue());
                }

                executionResult.setData(statuObj);
                executionResult.setStatus(ExecutionStatus.SUCCESS);
            }
        }

        return executionResult;
    }
}
