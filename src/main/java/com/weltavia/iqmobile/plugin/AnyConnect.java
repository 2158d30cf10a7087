/*
 * Routes calls from the web layer to native work, one named action at a time. For each call,
 * execute packs the callback, the JSON arguments and the plugin itself into a fresh TaskParam. It
 * then sends a NO_RESULT placeholder that keeps the callback open, and picks a task by matching
 * the action string exactly. Most actions hand that TaskParam to a newly built task on the
 * imported AsyncTask's THREAD_POOL_EXECUTOR, and the task sends the final result. A few actions
 * are handled inline and close the callback themselves. The actions that touch shared state do so
 * through static fields or the hosting IQMobile activity: callJavaScript, showLiveLinkMenu,
 * forceSyncOperations, syncLocalData and the UI listener pair.
 */
package com.weltavia.iqmobile.plugin;

import com.weltavia.BackgroundTask.EventAuditsService;
import com.weltavia.InquestLogcatHandler.GetAppLogModeData;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.InquestLogcatHandler.SetLoggingMode;
import com.weltavia.InquestLogcatHandler.UploadAppZoneLog;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.RefreshZoneDataBase;
import com.weltavia.iqmobile.settings.AppSettings;
import com.weltavia.media.imageutil.AsyncTask;
import com.weltavia.service.Configuration;
import com.weltavia.service.ForceSyncOperations;
import com.weltavia.service.tasks.AppendDataToFile;
import com.weltavia.service.tasks.ApproveSmartContract;
import com.weltavia.service.tasks.CheckConversionStatus;
import com.weltavia.service.tasks.CopyAndRenameStreams;
import com.weltavia.service.tasks.CopyFileFromPath;
import com.weltavia.service.tasks.CreateDeepZoomTiles;
import com.weltavia.service.tasks.CreateNewSmartItem;
import com.weltavia.service.tasks.DeleteContentFiles;
import com.weltavia.service.tasks.DiscardTransaction;
import com.weltavia.service.tasks.DoExpressionQuery;
import com.weltavia.service.tasks.DownloadData;
import com.weltavia.service.tasks.DownloadStream;
import com.weltavia.service.tasks.EventAudit;
import com.weltavia.service.tasks.ExternalGPSSettings;
import com.weltavia.service.tasks.GetActiveTimeLogDetails;
import com.weltavia.service.tasks.GetAllCustomPages;
import com.weltavia.service.tasks.GetAllSketchPages;
import com.weltavia.service.tasks.GetAnchorList;
import com.weltavia.service.tasks.GetAppGroups;
import com.weltavia.service.tasks.GetAppInitializeState;
import com.weltavia.service.tasks.GetApplicationFlavor;
import com.weltavia.service.tasks.GetAttachmentsData;
import com.weltavia.service.tasks.GetCachedMapTileData;
import com.weltavia.service.tasks.GetCheckListTemplateData;
import com.weltavia.service.tasks.GetChecklistTemplateActiveVersion;
import com.weltavia.service.tasks.GetChecklistTemplates;
import com.weltavia.service.tasks.GetClippedItems;
import com.weltavia.service.tasks.GetCommentThreads;
import com.weltavia.service.tasks.GetCommentsForThreads;
import com.weltavia.service.tasks.GetCommentsList;
import com.weltavia.service.tasks.GetCompanyMembers;
import com.weltavia.service.tasks.GetCompanyTrades;
import com.weltavia.service.tasks.GetContactDetails;
import com.weltavia.service.tasks.GetContactsList;
import com.weltavia.service.tasks.GetContentLocations;
import com.weltavia.service.tasks.GetContentPageDetails;
import com.weltavia.service.tasks.GetConversionStatus;
import com.weltavia.service.tasks.GetDataSetItems;
import com.weltavia.service.tasks.GetDataSets;
import com.weltavia.service.tasks.GetDataSourceData;
import com.weltavia.service.tasks.GetDeviceDetails;
import com.weltavia.service.tasks.GetDeviceLocation;
import com.weltavia.service.tasks.GetDriveFiles;
import com.weltavia.service.tasks.GetExternalDeviceListForType;
import com.weltavia.service.tasks.GetFavouritesListData;
import com.weltavia.service.tasks.GetFileTemplates;
import com.weltavia.service.tasks.GetFilesModeFolders;
import com.weltavia.service.tasks.GetGridViews;
import com.weltavia.service.tasks.GetHomeShortcutsData;
import com.weltavia.service.tasks.GetInstanceSpecificAllData;
import com.weltavia.service.tasks.GetItemCurrentState;
import com.weltavia.service.tasks.GetLinksList;
import com.weltavia.service.tasks.GetListManagerListValues;
import com.weltavia.service.tasks.GetMTAProjectDetails;
import com.weltavia.service.tasks.GetMapCacheItemDetails;
import com.weltavia.service.tasks.GetMapCacheList;
import com.weltavia.service.tasks.GetMapEntitiesList;
import com.weltavia.service.tasks.GetMapInfoBubbleDetails;
import com.weltavia.service.tasks.GetMarkupsByType;
import com.weltavia.service.tasks.GetMetadataSecurity;
import com.weltavia.service.tasks.GetMyActivitiesList;
import com.weltavia.service.tasks.GetOCRImageData;
import com.weltavia.service.tasks.GetOCRTemplateData;
import com.weltavia.service.tasks.GetOrganizations;
import com.weltavia.service.tasks.GetPinnedItems;
import com.weltavia.service.tasks.GetPinnedItemsDataForClippedView;
import com.weltavia.service.tasks.GetProjectDetails;
import com.weltavia.service.tasks.GetProjectFiles;
import com.weltavia.service.tasks.GetProjectLevelsForType;
import com.weltavia.service.tasks.GetProjectSettings;
import com.weltavia.service.tasks.GetProjectTagsForType;
import com.weltavia.service.tasks.GetProjectTeamMembers;
import com.weltavia.service.tasks.GetProjectsList;
import com.weltavia.service.tasks.GetRTAPIJwtToken;
import com.weltavia.service.tasks.GetRTLSUserData;
import com.weltavia.service.tasks.GetRecentItemsList;
import com.weltavia.service.tasks.GetSTACategoryList;
import com.weltavia.service.tasks.GetScheduledItemsToComplete;
import com.weltavia.service.tasks.GetSchedulerRollUpList;
import com.weltavia.service.tasks.GetSketchData;
import com.weltavia.service.tasks.GetSketchLinks;
import com.weltavia.service.tasks.GetSmartAppAttachmentItemDetails;
import com.weltavia.service.tasks.GetSmartAppInstanceList;
import com.weltavia.service.tasks.GetSmartAppMainDetails;
import com.weltavia.service.tasks.GetSmartAppSubitemDetails;
import com.weltavia.service.tasks.GetSmartAppsList;
import com.weltavia.service.tasks.GetSmartItemCurrentStatus;
import com.weltavia.service.tasks.GetSmartItemDetails;
import com.weltavia.service.tasks.GetSmartItemsList;
import com.weltavia.service.tasks.GetSmartappBadgeCount;
import com.weltavia.service.tasks.GetStarredItemsList;
import com.weltavia.service.tasks.GetSubItemGridData;
import com.weltavia.service.tasks.GetSymbolTokenData;
import com.weltavia.service.tasks.GetSyncHistory;
import com.weltavia.service.tasks.GetSyncQueue;
import com.weltavia.service.tasks.GetTimeLogs;
import com.weltavia.service.tasks.GetTotalConvertedPages;
import com.weltavia.service.tasks.GetTotalTimeLogged;
import com.weltavia.service.tasks.GetTradeCategories;
import com.weltavia.service.tasks.GetUserEnterpriseTask;
import com.weltavia.service.tasks.GetUserSketchRecentItems;
import com.weltavia.service.tasks.GetUserSketchWorkspaces;
import com.weltavia.service.tasks.GetUserSkills;
import com.weltavia.service.tasks.GetUsersList;
import com.weltavia.service.tasks.GetViewPoints;
import com.weltavia.service.tasks.GetWaypointAndHistory;
import com.weltavia.service.tasks.GetWaypointLinks;
import com.weltavia.service.tasks.GetWorkFlowDataForType;
import com.weltavia.service.tasks.GetWorkPlannerFabActions;
import com.weltavia.service.tasks.GetWorkPlannerTeamMembers;
import com.weltavia.service.tasks.GetWorkflowActivities;
import com.weltavia.service.tasks.GetBarcodeImage;
import com.weltavia.service.tasks.JoinLiveLinkSession;
import com.weltavia.service.tasks.MergeFileAndMarkup;
import com.weltavia.service.tasks.NotifyOfflineStatus;
import com.weltavia.service.tasks.OpenAppSettings;
import com.weltavia.service.tasks.OpenPlayStore;
import com.weltavia.service.tasks.RegisterSmartContractUser;
import com.weltavia.service.tasks.RemoveAllSyncQueueItems;
import com.weltavia.service.tasks.RemoveSyncQueueItem;
import com.weltavia.service.tasks.RenameQueuedFile;
import com.weltavia.service.tasks.ResumeSmartGateAccess;
import com.weltavia.service.tasks.RotateImage;
import com.weltavia.service.tasks.SaveBase64StringToFile;
import com.weltavia.service.tasks.SaveItemData;
import com.weltavia.service.tasks.SaveMTAProjectDetails;
import com.weltavia.service.tasks.SaveStartTimeLog;
import com.weltavia.service.tasks.SaveWaypointData;
import com.weltavia.service.tasks.SendDataToLiveLink;
import com.weltavia.service.tasks.SetCachedImages;
import com.weltavia.service.tasks.SetCurrentProjectId;
import com.weltavia.service.tasks.SetSmartAppIconCacheState;
import com.weltavia.service.tasks.ShowSessionMessages;
import com.weltavia.service.tasks.SpawnNewFile;
import com.weltavia.service.tasks.StartLiveLinkSession;
import com.weltavia.service.tasks.StartLocationTracking;
import com.weltavia.service.tasks.StartStreamDownload;
import com.weltavia.service.tasks.SyncDriveFiles;
import com.weltavia.service.tasks.SyncQueueStatusListener;
import com.weltavia.service.tasks.TaskParam;
import com.weltavia.service.tasks.UpdateChatSession;
import com.weltavia.service.tasks.UpdateFavoritesData;
import com.weltavia.service.tasks.UpdateLiveLinkSession;
import com.weltavia.service.tasks.UpdateStatusForSyncQueueItems;
import com.weltavia.service.tasks.UploadDataBaseFile;
import com.weltavia.service.tasks.ZoneCachingErrorHandler;
import com.weltavia.service.tasks.ZoneSettings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin whose only entry point is execute; it keeps no fields of its own, so nothing is
 * carried from one call to the next except through the activity, static singletons and the tasks
 * it starts.
 */
public class AnyConnect extends CordovaPlugin {

    /**
     * Dispatches one web-layer call. The callback gets a NO_RESULT placeholder first, and a final
     * result comes later, either from this method for inline actions or from the task started
     * here. Every path that finishes normally returns true, including unknown actions. So an
     * unmatched name reaches the caller as an ERROR result on the callback rather than as
     * Cordova's own invalid-action reply, which a false return would cause. The action must be
     * non-null: switching on a null String throws NullPointerException after the placeholder has
     * already been sent.
     */
    @Override
    public boolean execute(
            String action,
            JSONArray data,
            CallbackContext callbackContext)
            throws JSONException {
        // Logs every call, before any dispatch and whatever the action, so it also shows calls
        // whose action string matches no case below.
        Log.d("ALERT", "ANY" + ".java");
        // A new TaskParam per call means concurrent calls never share argument or callback
        // holders; the action name is not stored in it, so a task reached by several case labels
        // sees only the data and cannot tell which label sent it.
        TaskParam task = new TaskParam();
        task.setCallbackContext(callbackContext);
        task.setData(data);
        // Passing the plugin lets a task reach the plugin's context from its own thread; the task
        // keeps the callback and data set just above, so all three setters must run before any
        // task is started.
        task.setPlugin(this);

        // NO_RESULT with keepCallback true does not fire the JavaScript callback but leaves it
        // registered. A later result from a task, or from the inline branches, can then still
        // reach the same caller. Without this, the first result sent would be the only one the
        // callback could ever receive.
        PluginResult result = new PluginResult(
                PluginResult.Status.NO_RESULT);

        result.setKeepCallback(true);
        // Sent before the switch, so even inline branches and the default branch follow this
        // placeholder; their own results use keepCallback false and are what actually complete the
        // call.
        callbackContext.sendPluginResult(result);

        // String switch uses equals, so matching is exact and case-sensitive; a call whose name
        // differs by case, spacing or spelling falls to the default ERROR branch. Several
        // JavaScript names differ from the task class they start, so find an action here by its
        // string, not by the class name.
        switch (action) {
            // Typical branch: a new task instance gets the shared TaskParam and runs on
            // THREAD_POOL_EXECUTOR. execute sends no final result here, so the task must answer
            // through the callback in TaskParam, or the caller is left with only the open
            // NO_RESULT.
            case "getSmartAppsList":
                new GetSmartAppsList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getSmartAppItemsList":
                new GetSmartItemsList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            // Starts the same GetSmartItemsList task as getSmartAppItemsList with an identical
            // TaskParam, so for the same arguments both names reach identical code.
            case "getSmartAppDetails":
                new GetSmartItemsList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getSmartAppMainDetails":
                new GetSmartAppMainDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getSmartAppSubDetails":
                new GetSmartAppSubitemDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getProjectDetails":
                new GetProjectDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            // Stacked labels fall through to one branch; both names run SaveItemData with the same
            // TaskParam, and only the data the caller passes can make them behave differently.
            case "saveSmartAppItemDetails":
            case "saveOperationDetails":
                new SaveItemData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getSmartAppItemDetails":
                new GetSmartItemDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getSmartAppAttachmentDetails":
                new GetSmartAppAttachmentItemDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getRecentItemsList":
                new GetRecentItemsList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getStarredItemsList":
                new GetStarredItemsList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getSyncQueue":
                new GetSyncQueue().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getMyActivitiesList":
                new GetMyActivitiesList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getProjectsList":
                new GetProjectsList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            // Handled inline rather than by a task. The activity keeps this callback in
            // _clientCallbacks, and because no final result is sent here, the callback stays open
            // from the keep-callback placeholder. Assigning it before the notify call means the
            // stored callback is already in place when the notification runs. The cast throws
            // ClassCastException if the hosting activity is not IQMobile.
            case "callJavaScript":
                ((IQMobile) this.cordova.getActivity())._clientCallbacks = callbackContext;
                ((IQMobile) this.cordova.getActivity()).notifyJavaScriptConnectionStatus();
                break;
            // A fresh SetCurrentProjectId task per call; when two calls overlap on the pool, their
            // order of completion is not fixed by this method, so which project ends up current
            // depends on the task, not on call order.
            case "setCurrentProject":
                new SetCurrentProjectId().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getUsersList":
                new GetUsersList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getFavouritesData":
                new GetFavouritesListData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "updateFavoritesData":
                new UpdateFavoritesData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getSmartAppInstances":
                new GetSmartAppInstanceList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getWorkflowActivities":
                new GetWorkflowActivities().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getHomeShortcutsData":
                new GetHomeShortcutsData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getAppGroups":
                new GetAppGroups().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "doExpressionQuery":
                new DoExpressionQuery().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getCommentsData":
                new GetCommentThreads().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getCommentsForThread":
                new GetCommentsForThreads().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getAttachmentsData":
                new GetAttachmentsData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getLinksList":
                new GetLinksList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "discardTransaction":
                new DiscardTransaction().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getSubItemGridData":
                new GetSubItemGridData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "createDeepZoomImageTilesForId":
                new CreateDeepZoomTiles().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getGridViewsForSmartApp":
                new GetGridViews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "saveWaypointData ":
                new SaveWaypointData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getProjectFiles":
                new GetProjectFiles().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getContactsList":
                new GetContactsList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getContactDetails":
                new GetContactDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "spawnNewFile":
                new SpawnNewFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getProjectTeamMembers":
                new GetProjectTeamMembers().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getSmartItemCurrentStatus":
                new GetSmartItemCurrentStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            // removeSyncQueueItem, renameFile and the later sync queue actions each start their
            // own task with no coordination here, so any ordering between queue edits has to come
            // from the tasks or from the caller waiting for each result.
            case "removeSyncQueueItem":
                new RemoveSyncQueueItem().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "renameFile":
                new RenameQueuedFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getWaypointAndHistory":
                new GetWaypointAndHistory().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "notifyOfflineStatus":
                new NotifyOfflineStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            // The action name and the task class differ here: data sync settings go to
            // ZoneSettings, and the next two branches map to ExternalGPSSettings and
            // UploadDataBaseFile.
            case "setDataSyncSettings":
                new ZoneSettings().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "setExternalGpsSettings":
                new ExternalGPSSettings().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "uploadDeviceData":
                new UploadDataBaseFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getTotalConvertedPages":
                new GetTotalConvertedPages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            // Four names share SaveBase64StringToFile; thumbnail, PDF, gallery and image saves
            // differ only in the data array the caller sends, since the action string is not
            // passed on.
            case "setSmartItemThumbnail":
            case "saveBase64PdfFile":
            case "saveBase64DataToPhotoGallery":
            case "saveBase64ImageData":
                new SaveBase64StringToFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            // All three permission checks start GetItemCurrentState with the same TaskParam, so
            // the task answers from the data alone and the three names are interchangeable as far
            // as this method can tell.
            case "canAccessSmartItem":
            case "canCreateSubItem":
            case "canCreateItem":
                new GetItemCurrentState().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            // These two labels start with a capital letter, unlike most actions, and exact
            // matching means callers must use that casing.
            case "GetConversionStatus":
                new GetConversionStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "CheckConversionStatus":
                new CheckConversionStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "copyFileFromPath":
                new CopyFileFromPath().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "startStreamDownload":
                new StartStreamDownload().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "updateStatusForSyncQueueItems":
                new UpdateStatusForSyncQueueItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "removeAllSyncQueueItems":
                new RemoveAllSyncQueueItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            // RefreshZoneDataBase comes from the iqmobile package rather than service.tasks, but
            // it is started the same way and is expected to reply through TaskParam like the
            // others.
            case "refreshZoneDatabase":
                new RefreshZoneDataBase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "zoneCachingErrorHandler":
                new ZoneCachingErrorHandler().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            // The three logging actions use tasks from the logging handler package; they take the
            // same TaskParam and run on the same executor as the service tasks.
            case "setLoggingMode":
                new SetLoggingMode().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getAppLogModeData":
                new GetAppLogModeData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "uploadAppZoneLog":
                new UploadAppZoneLog().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getSymbolTokenData":
                new GetSymbolTokenData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            // The action named onAppLoadState starts SetSmartAppIconCacheState; renaming either
            // side requires the JavaScript call and this label to change together.
            case "onAppLoadState":
                new SetSmartAppIconCacheState().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "setCachedImage":
                new SetCachedImages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "mergeImageFiles":
                new MergeFileAndMarkup().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getDataSourceData":
                new GetDataSourceData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getPinnedItems":
                new GetPinnedItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getClippedItems":
                new GetClippedItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getPinnedItemsDataForClippedView":
                new GetPinnedItemsDataForClippedView().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getCheckListTemplateData":
                new GetCheckListTemplateData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getChecklistTemplates":
                new GetChecklistTemplates().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getChecklistTemplateActiveVer":
                new GetChecklistTemplateActiveVersion().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "copyAndRenameStreams":
                new CopyAndRenameStreams().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getMetaDataSecurity":
                new GetMetadataSecurity().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getAllCustomPages":
                new GetAllCustomPages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getSketchData":
                new GetSketchData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getSmartappBadgeCount":
                new GetSmartappBadgeCount().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getWorkPlannerItems":
                new GetScheduledItemsToComplete().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getDeviceLocation":
                new GetDeviceLocation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getAppInitializeState":
                new GetAppInitializeState().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getApplicationFlavor":
                new GetApplicationFlavor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            // eventAudits starts the EventAudit task. That is separate from EventAuditsService,
            // which syncLocalData starts further down.
            case "eventAudits":
                new EventAudit().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getMapCacheList":
                new GetMapCacheList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getMapCachedItemDetails":
                new GetMapCacheItemDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            // getQuickMapItems falls through to the same GetMapEntitiesList task as
            // getMapEntitiesList.
            case "getMapEntitiesList":
            case "getQuickMapItems":
                new GetMapEntitiesList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getInfoBubbleDetails":
                new GetMapInfoBubbleDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getCachedMapTileData":
                new GetCachedMapTileData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getInstanceSpecificAllData":
                new GetInstanceSpecificAllData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            // Content pages and sketch pages share GetAllSketchPages; the data array decides what
            // is returned.
            case "getAllSketchPages":
            case "getAllContentPages":
                new GetAllSketchPages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "startLocationTracking":
                new StartLocationTracking().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "saveStartTimeLog":
                new SaveStartTimeLog().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getTimeLogs":
                new GetTimeLogs().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getTotalTimeLogged":
                new GetTotalTimeLogged().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getActiveTimeLogsDetails":
                new GetActiveTimeLogDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "openPlayStore":
                new OpenPlayStore().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "logToFile":
                new AppendDataToFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "startLiveLinkSession":
                new StartLiveLinkSession().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "joinLiveLinkSession":
                new JoinLiveLinkSession().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "updateLiveLinkSession":
                new UpdateLiveLinkSession().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            // Handled inline on the calling thread through the static livelinkInstance. The OK
            // with keepCallback false closes the callback that the placeholder left open, so the
            // caller gets exactly one final reply.
            case "showLiveLinkMenu":
                IQMobile.livelinkInstance.toggleMenu();
                // pl_result is declared in this case, and a switch body shares one scope. Later
                // cases reuse the name by assigning it without redeclaring, so this case must stay
                // above them, or be given its own braces with a declaration added below, or the
                // code stops compiling.
                PluginResult pl_result = new PluginResult(
                        PluginResult.Status.OK);
                // keepCallback false marks this as the last result for the call; any later send on
                // this callback would not reach the caller.
                pl_result.setKeepCallback(false);
                callbackContext.sendPluginResult(pl_result);
                break;
            case "sendDataToLiveLinkForEvent":
                new SendDataToLiveLink().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getContentDetails":
                new GetContentPageDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "showSessionMessages":
                new ShowSessionMessages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "updateChatSession":
                new UpdateChatSession().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getUserEnterpriseTaskDetails":
                new GetUserEnterpriseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getWorkPlannerTeamMembers":
                new GetWorkPlannerTeamMembers().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            // Same task pattern as the surrounding branches; the task alone decides what goes back
            // on the callback.
            case "getRTApiJWTToken":
                new GetRTAPIJwtToken().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getFilesModeFolders":
                new GetFilesModeFolders().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "deleteContentFiles":
                new DeleteContentFiles().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getFileTemplates":
                new GetFileTemplates().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getAllViewpoints":
                new GetViewPoints().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getProjectLevelsForType":
                new GetProjectLevelsForType().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getProjectTagsForType":
                new GetProjectTagsForType().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getMarkupsByType":
                new GetMarkupsByType().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getWorkPlannerFabActions":
                new GetWorkPlannerFabActions().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getOCRImageData":
                new GetOCRImageData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getOCRTemplateData":
                new GetOCRTemplateData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getUserWorkspaces":
                new GetUserSketchWorkspaces().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getUserRecentItems":
                new GetUserSketchRecentItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "rotateImageBitmap":
                new RotateImage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getCompanyTrades":
                new GetCompanyTrades().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getTradeCategories":
                new GetTradeCategories().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getCommentsList":
                new GetCommentsList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getContentLocations":
                new GetContentLocations().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getOrganizations":
                new GetOrganizations().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getUserSkills":
                new GetUserSkills().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getProjectSettings":
                new GetProjectSettings().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getSketchLinks":
                new GetSketchLinks().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getWaypoints":
                new GetWaypointLinks().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getListManagerValues":
                new GetListManagerListValues().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getMTAProjectDetails":
                new GetMTAProjectDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "saveMTAProjectDetails":
                new SaveMTAProjectDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "registerSmartContractUser":
                new RegisterSmartContractUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "approveSmartContract":
                new ApproveSmartContract().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getAnchorList":
                new GetAnchorList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getDeviceDetails":
                new GetDeviceDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getSchedulerRollupsList":
                new GetSchedulerRollUpList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getWorkFlowDataForType":
                new GetWorkFlowDataForType().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getExternalDeviceListForType":
                new GetExternalDeviceListForType().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getSTACategoryList":
                new GetSTACategoryList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getCompanyMembers":
                new GetCompanyMembers().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getRTLSUserData":
                new GetRTLSUserData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            // getFileUploadProgress and syncQueueStatusListener both start
            // SyncQueueStatusListener, so both receive whatever progress or status results that
            // task sends on the kept callback.
            case "getFileUploadProgress":
            case "syncQueueStatusListener":
                new SyncQueueStatusListener().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getSyncHistory":
                new GetSyncHistory().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getDriveFiles":
                new GetDriveFiles().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "syncDriveFiles":
                // Unlike the other task branches, this runs downloadDriveItems directly in execute
                // rather than on the executor, and passes the raw data and callback instead of the
                // TaskParam. The reply depends entirely on that method, since nothing after it
                // sends a result.
                new SyncDriveFiles().downloadDriveItems(task.getData(), callbackContext);
                break;
            case "showSettingsOption":
                new OpenAppSettings().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getDataSets":
                new GetDataSets().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "getDataSetItems":
                new GetDataSetItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "downloadData":
                new DownloadData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "downloadStream":
                new DownloadStream().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "createNewSmartItem":
                new CreateNewSmartItem().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "forceSyncOperations":
                // The auto-sync setting is read at call time from the AppSettings singleton; when
                // auto-sync is turned off, no sync task is started and the call completes at once.
                if(!AppSettings.getInstance().isTurnOffAutoSync()) {
                    // The force-sync flag is set before the task is created, so it is already true
                    // when ForceSyncOperations starts; the flag is not cleared in this method.
                    Configuration.setForceSyncEnabled(true);
                    new ForceSyncOperations().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                }else{
                    // Assigns, rather than declares, the pl_result variable from the
                    // showLiveLinkMenu case. This OK with keepCallback false is the only reply in
                    // this path, because no task exists to answer.
                    pl_result = new PluginResult(PluginResult.Status.OK);
                    pl_result.setKeepCallback(false);
                    callbackContext.sendPluginResult(pl_result);
                }
                break;
            case "syncLocalData":
                // The sync work runs only when auto-sync is on, but the OK below is sent in both
                // cases, so the caller cannot tell from the reply whether syncing actually
                // started.
                if(!AppSettings.getInstance().isTurnOffAutoSync()) {
                    ((IQMobile) this.cordova.getActivity()).notifySyncing();
                    // Starts the event audits service through a static call; this method neither
                    // waits for it nor receives its outcome.
                    EventAuditsService.startEventAuditsService();
                    // Logs the current time in milliseconds as the message, so successive
                    // syncLocalData calls can be spaced apart in the log.
                    Log.d("syncLocalData", System.currentTimeMillis() + "");
                }
                // Sent right after the service start is requested, not when syncing ends; the
                // reply only acknowledges the call.
                pl_result = new PluginResult(PluginResult.Status.OK);
                pl_result.setKeepCallback(false);
                callbackContext.sendPluginResult(pl_result);
                break;
            case "getBarcodeImage":
                new GetBarcodeImage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            case "registerUIListner":
                // Registration goes through the static appMobile instance rather than the activity
                // from cordova, then the call completes at once with OK.
                IQMobile.appMobile.registerUIEventListener();

                // Reuses pl_result from the showLiveLinkMenu case; keepCallback false ends the
                // call, so no UI events can later be delivered through this callback.
                pl_result = new PluginResult(PluginResult.Status.OK);
                pl_result.setKeepCallback(false);
                callbackContext.sendPluginResult(pl_result);
                break;
            case "unregisterUIListner":
                // Mirrors registerUIListner: it unregisters through the static instance and
                // replies OK immediately, whether or not a listener had been registered.
                IQMobile.appMobile.unRegisterUIEventListener();

                pl_result = new PluginResult(PluginResult.Status.OK);
                pl_result.setKeepCallback(false);
                callbackContext.sendPluginResult(pl_result);
                break;
            case "resumeSmartGateAccess":
                // resumeSmartGateAccess is the last mapped action; like the other task branches,
                // it relies on the task to send the final result.
                new ResumeSmartGateAccess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
                break;
            default:
                // Reached by any action string that matches no label, including a case or spacing
                // mismatch. The placeholder was already sent, and this ERROR with keepCallback
                // false ends the call with a fixed message.
                PluginResult result1 = new PluginResult(
                        PluginResult.Status.ERROR, "Oops!! Invalid action call");
                result1.setKeepCallback(false);
                callbackContext.sendPluginResult(result1);
                break;
        }
        // Reached after every branch, including the default, so Cordova always sees the action as
        // handled; failures are reported only through the callback results above.
        return true;
    }
}
