/*
 * Builds one JSON download request from a list of Md5HashItem entries and hands it to the Appzone
 * connect service. run sorts each item's stream id into an array for its type, copies every
 * non-empty array into the request under a server key, and calls downloadIcons with the batch
 * type. When the service answers, the whole item list is marked SUCCESS or FAILURE in
 * SmartItemRepo, and then the caller's TaskExecutionCallback is told the outcome. Any exception
 * while building or sending the request is logged and reported to the caller as a failure instead.
 */
package com.weltavia.iqmobile.core;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.SmartItemRepo;
import com.weltavia.servermodel.Md5HashItem;
import com.weltavia.service.ClientService;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadIconsThread implements Runnable {

    /**
     * Label passed to downloadIcons and used in the failure log; the constructor always overwrites
     * this default.
     */
    String type = "untitled";
    public static final String TAG = "DownloadIconsThread";
    /**
     * Told the final outcome on both the success and the exception paths; it is called without a
     * null check, so a null callback throws when run reports.
     */
    TaskExecutionCallback _callBack = null;
    /**
     * Items to request; the same list is later passed whole to the repository to record its
     * download status.
     */
    List<Md5HashItem> items = null;

    public DownloadIconsThread(List<Md5HashItem> items, String type, TaskExecutionCallback callBack) {
        this.type = type;
        _callBack = callBack;
        this.items = items;
    }

    @Override
    public void run() {
        try {
            // One array per item type; only the non-empty ones end up in the request.
            JSONArray projectThumnails = new JSONArray();
            JSONArray attachments = new JSONArray();
            JSONArray smartItemsJsonArray = new JSONArray();
            JSONArray smartAppStreamsArray = new JSONArray();
            JSONArray symbolIcons = new JSONArray();
            JSONArray filemdContentIds = new JSONArray();
            JSONArray checklistFiles = new JSONArray();
            JSONArray clippedImages = new JSONArray();
            JSONArray privateImages = new JSONArray();
            JSONArray staSketchReferenceFiles = new JSONArray();
            JSONArray teamThumnails = new JSONArray();
            JSONArray viewPointThumnails = new JSONArray();
            JSONArray projectInfoThumnails = new JSONArray();
            JSONArray staCategoryAttachmentsArray = new JSONArray();
            JSONArray userBadgesArray = new JSONArray();

            for (Md5HashItem i : items) {
                // Items without a type are skipped, because switching on a null enum would throw a
                // NullPointerException.
                if (i.getType() == null) {
                    continue;
                }
                // Types with no case here are not requested.
                switch (i.getType()) {
                    case SMARTITEM:
                        JSONObject regularSmartItem = new JSONObject();
                        // Smart items are sent as objects rather than bare ids, so stream id 42
                        // becomes {"Id":"42","IncludeFileMd":false}.
                        regularSmartItem.put("Id", i.getStreamId());
                        regularSmartItem.put("IncludeFileMd", false);
                        smartItemsJsonArray.put(regularSmartItem);
                        break;
                    case SMARTAPP:
                        JSONObject jsonObject = new JSONObject();
                        // The stream id must parse as a long: "17" gives
                        // {"AppId":17,"IncludeTemplateStreams":true}, while a non-numeric id
                        // throws NumberFormatException and aborts the whole batch through the
                        // catch below.
                        jsonObject.put("AppId", Long.parseLong(i.getStreamId()));
                        jsonObject.put("IncludeTemplateStreams", true);
                        smartAppStreamsArray.put(jsonObject);
                        break;
                    case ATTACHMENT:
                        attachments.put(i.getStreamId());
                        break;
                    case PROJECTTHUMBNAIL:
                        projectThumnails.put(i.getStreamId());
                        break;
                    case SYMBOLS:
                        symbolIcons.put(i.getStreamId());
                        break;
                    case FILEMDTHUMBNAIL:
                        filemdContentIds.put(i.getStreamId());
                        break;
                    case CHECKLISTIMAGES:
                        checklistFiles.put(i.getStreamId());
                        break;
                    case SKETCHREFERENCES:
                        staSketchReferenceFiles.put(i.getStreamId());
                        break;
                    case PROJECT_INFO_THUMBNAIL:
                        projectInfoThumnails.put(i.getStreamId());
                        break;
                    case STA_CATEGORY_ATTACHMENTS:
                        /* Each category attachment is sent as an object holding its id */
                        JSONObject staCategoryAttachmentsObject = new JSONObject();
                        staCategoryAttachmentsObject.put("id", i.getStreamId());
                        staCategoryAttachmentsArray.put(staCategoryAttachmentsObject);
                        break;
                    case TEAM_THUMBANAILS:
                        teamThumnails.put(i.getStreamId());
                        break;
                    case CLIPPEDIMAGE:
                        clippedImages.put(i.getStreamId());
                        break;
                    case VIEW_POINT_THUMBNAILS:
                        viewPointThumnails.put(i.getStreamId());
                        break;
                    case PRIVATESYMBOLS:
                        privateImages.put(i.getStreamId());
                        break;
                    case USER_BADGE:
                        userBadgesArray.put(i.getStreamId());
                        break;
                }
            }

            JSONObject jsonObjectParam = new JSONObject();

            // Each array is added only when it holds at least one id, so the request carries only
            // the keys that have work.
            if (attachments.length() > 0)
                jsonObjectParam.put("Attachments", attachments);
            if (smartItemsJsonArray.length() > 0)
                jsonObjectParam.put("Items", smartItemsJsonArray);
            if (projectThumnails.length() > 0)
                jsonObjectParam.put("ProjectThumbnails", projectThumnails);
            if (smartAppStreamsArray.length() > 0)
                jsonObjectParam.put("AppFiles", smartAppStreamsArray);
            // The same symbol id array is sent under two keys, SymbolIcons and SymbolThumbnails.
            if (symbolIcons.length() > 0){
                jsonObjectParam.put("SymbolIcons", symbolIcons);
                jsonObjectParam.put("SymbolThumbnails",symbolIcons);
            }
            if (filemdContentIds.length() > 0)
                jsonObjectParam.put("FileMdContentIds", filemdContentIds);
            if (checklistFiles.length() > 0)
                jsonObjectParam.put("ChecklistFiles", checklistFiles);
            if (clippedImages.length() > 0)
                jsonObjectParam.put("ClippedItems", clippedImages);
            if (privateImages.length() > 0)
                jsonObjectParam.put("PrivateSymbolThumbnails", privateImages);
            if (staSketchReferenceFiles.length() > 0)
                jsonObjectParam.put("SketchReferences", staSketchReferenceFiles);
            if (teamThumnails.length() > 0)
                jsonObjectParam.put("TeamIds", teamThumnails);
            if (viewPointThumnails.length() > 0)
                jsonObjectParam.put("ViewpointIds", viewPointThumnails);
            if (projectInfoThumnails.length() > 0)
                jsonObjectParam.put("ProjectImages", projectInfoThumnails);
            if (staCategoryAttachmentsArray.length() > 0)
                jsonObjectParam.put("STACategoryContent", staCategoryAttachmentsArray);
            if (userBadgesArray.length() > 0)
                jsonObjectParam.put("UserBadgeUIds", userBadgesArray);

            // Nothing to download (an empty list, or every item untyped or of an unhandled type):
            // run returns without calling the service or the callback, so the caller gets no
            // completion in this case.
            if (jsonObjectParam.length() <= 0) {
                return;
            }

            // Wraps the caller's callback so the repository is updated before the caller is
            // notified; the service's message, error code and error are dropped, and the caller
            // receives errorCode 100 with a null message and error.
            TaskExecutionCallback callBackView = new TaskExecutionCallback() {
                @Override
                public void onCompleted(boolean success, JSONObject message, int errorCode, Throwable error) {
                    // Every item in the batch gets the same status, the ordinal of SUCCESS or
                    // FAILURE, taken from the single success flag.
                    new SmartItemRepo().updateSyncStatusForMdHashSuccessfullyDownloaded(items, null, success ? Md5HashItem.DownloadStatus.SUCCESS.ordinal() : Md5HashItem.DownloadStatus.FAILURE.ordinal());
                    _callBack.onCompleted(success, null, 100, null);
                }
            };
            // The outcome reaches the caller only through callBackView.
            new ClientService.AnyConnectService.AppzoneConnectService().downloadIcons(jsonObjectParam, type, false, callBackView);

        } catch (Exception e) {
            // Failures before or during the service call are logged twice and reported with
            // success false and the exception, using the same errorCode 100 as the success path.
            Log.e("dowload strms +++ ", "failed to download " + type, e);
            Log.e(TAG, "Exception", e);
            _callBack.onCompleted(false, null, 100, e);
        }
    }
}
