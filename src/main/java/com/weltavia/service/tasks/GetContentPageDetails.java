/*
 * Looks up one page of a content item and returns its details in an ExecutionResult. For PDF pages
 * that have no rendered image yet, it also starts a background render of up to five pages from
 * that page onward. The page record comes from ContentPagesRepo and the item metadata from
 * BBItemsRepo, falling back to the page's parent item. The result turns from FAIL "Unknown" to
 * SUCCESS only when both the page record and the item's file stream are found. The conversion
 * status is set before the background work starts, so a caller sees CONVERSIONREQUESTED and has to
 * ask again later.
 */
package com.weltavia.service.tasks;

import android.os.AsyncTask;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientContentPageDetails;
import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.SmartItemDetails;
import com.weltavia.dal.BBItemsRepo;
import com.weltavia.dal.ContentPageHelper;
import com.weltavia.dal.ContentPagesRepo;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.pdftoimagelibrary.PlugPdfConverter;
import com.weltavia.servermodel.ContentPage;
import com.weltavia.service.Configuration;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetContentPageDetails extends BaseTask {
    /**
     * Log tag used by the background render when it catches an exception.
     */
    private static final String TAG = GetContentPageDetails.class.getSimpleName();

    @Override
    protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {

        JSONArray arguments = taskParam.getData();
        // The result starts as FAIL with message "Unknown", and every early exit below leaves it
        // that way.
        final ExecutionResult<ClientContentPageDetails> executionResult = new ExecutionResult<>();
        executionResult.setStatus(ExecutionStatus.FAIL);
        executionResult.setMessage("Unknown");
        if (arguments != null) {
            // Only the first array element is read; getJSONObject throws if the array is empty or
            // that element is not an object, and the exception leaves executeCommand.
            JSONObject obj = arguments.getJSONObject(0);
            // A request must name contentId and at least one of page or pageId.
            if (obj.has("contentId") && (obj.has("page") || obj.has("pageId"))) {
                String contentId = obj.has("contentId") ? obj.getString("contentId") : obj.optString("itemId");
                if (obj.has("itemId")) {
                    obj.getString("itemId");
                }
                // pageId is null when absent, and optInt gives 0 for a missing page, so a request
                // with only pageId looks the page up with page number 0.
                String pageId = obj.has("pageId") ? obj.getString("pageId") : null;
                int pageNum = obj.optInt("page");

                ContentPagesRepo pagesRepo = new ContentPagesRepo();
                final ContentPage contentPage = pagesRepo.getContentPageDetails(contentId, pageId, pageNum, false);
                // The item's file stream path must also resolve (non-null), or the result stays
                // FAIL.
                String fileStream = Configuration.getFileStream(contentId);
                if (contentPage != null && fileStream != null) {
                    BBItemsRepo repo = new BBItemsRepo();
                    SmartItemDetails itemDetails = repo.getBBItemsDetails(contentId);
                    // When the content id has no item details of its own, the page's parent item
                    // supplies them.
                    if (itemDetails == null && contentPage.getParentId() != null) {
                        itemDetails = repo.getBBItemsDetails(contentPage.getParentId());
                    }
                    ClientContentPageDetails contentPageDetails = new ClientContentPageDetails();
                    contentPageDetails.setPageId(contentPage.getContentPageUniqueId());
                    contentPageDetails.setActualPageNumber(contentPage.getActualPageNumber());
                    contentPageDetails.setContentPageNumber(contentPage.getContentPageNumber());
                    // An actual page number of 0 marks a custom page, one that has no page in the
                    // source file; custom pages never enter the PDF render branch.
                    contentPageDetails.setCustomPage(contentPage.getActualPageNumber() == 0);
                    contentPageDetails.setTotalContentPages(pagesRepo.getTotalPagesForContent(contentId, false));

                    String fileType = itemDetails != null ? itemDetails.getFileType() : null;
                    if (fileType != null && IQUtils.isFileTypePDf(fileType) && !contentPageDetails.isCustomPage()) {
                        final ContentPageHelper contentPageHelper = new ContentPageHelper();
                        // Path where the rendered image of this page is expected; whether that
                        // file exists decides the status reported to the caller.
                        final String convertedImagePage = contentPageHelper.getConvertedContentPath(contentId, contentPageDetails.getPageId(), contentPageDetails.getActualPageNumber());
                        contentPageDetails.setImageType(false);
                        if (IQUtils.checkIfFileExist(convertedImagePage)) {
                            contentPageDetails.setConversionStatus(Constants.ConversionStatus.CONVERSIONCOMPLETE.getValue());
                        } else {
                            contentPageDetails.setConversionStatus(Constants.ConversionStatus.CONVERSIONREQUESTED.getValue());
                        }

                        final String capturedContentId = contentId;
                        // The render runs off the calling thread, so executeCommand returns its
                        // details without waiting for images to be written.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Checked again inside the task because the image may have
                                    // been written between the status check and this run.
                                    if(!IQUtils.checkIfFileExist(convertedImagePage)) {
                                        String filePath = Configuration.getFileStream(capturedContentId);
                                        // The PDF is opened only to count its pages and is
                                        // released before conversion starts.
                                        PDFDocument pdfDocument = new PDFDocument(filePath, "");
                                        int totalPageCount = pdfDocument.getPageCount();
                                        pdfDocument.release();
                                        PlugPdfConverter pdfConverter = new PlugPdfConverter();
                                        // startPage is zero-based and the range covers at most
                                        // five pages; for actual page 3 of a 20-page PDF, start is
                                        // 2 and the requested end is 7.
                                        int startPage = contentPageDetails.getActualPageNumber() - 1;
                                        int requestedEndPage = startPage + (totalPageCount>5?5:totalPageCount);
                                        // Maps the page range to the unique page ids under which
                                        // the converter stores each rendered page.
                                        Map<String,String> pageIds = contentPageHelper.getContentPageUniqueIds(capturedContentId, startPage, requestedEndPage);
                                        String tilesFolder = Configuration.getCurrentZoneImageTilesFolder(capturedContentId);
                                        int zoom = Configuration.getImageSererResolution();
                                        pdfConverter.convertPages(filePath, tilesFolder, zoom,startPage,pageIds);
                                    }
                                } catch (Exception e) {
                                    // Failures are only logged, so the caller keeps seeing the
                                    // image as missing until some later render writes it.
                                    Log.d(TAG, e.getMessage());
                                }
                            }
                        });
                    } else {
                        // Non-PDF items and custom pages are treated as ready-to-show images with
                        // conversion complete.
                        contentPageDetails.setImageType(true);
                        contentPageDetails.setConversionStatus(Constants.ConversionStatus.CONVERSIONCOMPLETE.getValue());
                    }

                    ContentPageHelper contentPageHelper = new ContentPageHelper();

                    // Stored next to the total content page count from the repository, which is
                    // set on the same object earlier.
                    contentPageDetails.setTotalPages(contentPageHelper.getTotalContentPages(contentId, false));
                    if (itemDetails != null) {
                        contentPageDetails.setVersion(itemDetails.getVersion());
                        contentPageDetails.setParentId(itemDetails.getId());
                        Constants.FilesModeFolderType folderType = Constants.FilesModeFolderType.fromString(itemDetails.getFilesModeFileType());
                        // Items in the WAYPOINT_360 folder type get the IQ_360 canvas; all others
                        // take the canvas Configuration assigns to their file type.
                        if(folderType == Constants.FilesModeFolderType.WAYPOINT_360) {
                            contentPageDetails.setCanvasType(Constants.CanvasType.IQ_360.getValue());
                        } else {
                            contentPageDetails.setCanvasType(Configuration.getCanvasType(itemDetails.getFileType()));
                        }
                        //if the item type is Main or Sub, detect if it is a content
                        Constants.ItemType itemType = itemDetails.getItemType();
                        // A MAINITEM or SUBITEM that the repository reports as content is sent as
                        // CONTENT; the type travels as its enum ordinal, so reordering ItemType
                        // changes what clients receive.
                        contentPageDetails.setItemType((itemType == Constants.ItemType.MAINITEM || itemType == Constants.ItemType.SUBITEM) && pagesRepo.isContent(contentId) ? Constants.ItemType.CONTENT.ordinal() : itemType.ordinal());
                        contentPageDetails.setName(itemDetails.getFileName());
                        contentPageDetails.setOwnerId(itemDetails.getId());
                        // The full item JSON is attached so the client has every item field, not
                        // just the ones copied above.
                        contentPageDetails.setSmartItemData(itemDetails.toJson());
                    }
                    executionResult.setData(contentPageDetails);
                    executionResult.setStatus(ExecutionStatus.SUCCESS);
                }
            }
        }
        return executionResult;
    }

}
