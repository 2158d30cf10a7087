/*
 * Applies server sync payloads to the device's local store and file caches, and starts the
 * background downloads that follow a sync. Each payload is a JSON object with an "update" section
 * and a "delete" section. Updates become import tasks that are handed to an ImportExecutor.
 * Deletions go straight to one repository per entity type. Sketch palettes and symbols are kept as
 * whole JSON documents: they are read from the cache, merged or filtered in memory, and written
 * back. Separate entry points handle the main delta, sketch data, grid views, users and companies,
 * and project events and members. Each entry point applies its updates before its deletions.
 */
package com.weltavia.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.dal.AppGroupMappingRepo;
import com.weltavia.dal.AppGroupRepo;
import com.weltavia.dal.CheckListTemplateRepo;
import com.weltavia.dal.CommentThreadsRepo;
import com.weltavia.dal.CompanyLocationsRepo;
import com.weltavia.dal.CompanyRepo;
import com.weltavia.dal.ContactsRepo;
import com.weltavia.dal.DataSourceRepo;
import com.weltavia.dal.FolderRepo;
import com.weltavia.dal.GridViewRepo;
import com.weltavia.dal.LinksRepo;
import com.weltavia.dal.MdHashRepo;
import com.weltavia.dal.MyActivityRepo;
import com.weltavia.dal.OCRTemplateRepo;
import com.weltavia.dal.PinneditemsRepo;
import com.weltavia.dal.ProjectCalendarEventRepo;
import com.weltavia.dal.ProjectRepo;
import com.weltavia.dal.ProjectTeamMembersRepo;
import com.weltavia.dal.RecentItemRepo;
import com.weltavia.dal.SketchReferenceRepo;
import com.weltavia.dal.SmartAppRepo;
import com.weltavia.dal.SmartItemRepo;
import com.weltavia.dal.StarredRepo;
import com.weltavia.dal.SymbolTokenDataRepo;
import com.weltavia.dal.SyncQueueRepo;
import com.weltavia.dal.UserRepo;
import com.weltavia.dal.WayPointSmartItemRepo;
import com.weltavia.dal.WaypointDetailsRepo;
import com.weltavia.dal.WaypointLinkerRepo;
import com.weltavia.dal.WaypointMarkupRepo;
import com.weltavia.dal.WorkFlowRepo;
import com.weltavia.iqmobile.DefaultRootCallback;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.iqmobile.core.NetworkUtils;
import com.weltavia.iqmobile.core.PullServiceDownloadDataSource;
import com.weltavia.iqmobile.core.PullServiceDownloadStreams;
import com.weltavia.ocr.OCRFactory;
import com.weltavia.servermodel.AppUser;
import com.weltavia.servermodel.Md5HashItem;
import com.weltavia.service.ImportServices.AppGroupsRunnable;
import com.weltavia.service.ImportServices.BaseRunnable;
import com.weltavia.service.ImportServices.CheckListTemplateRunnable;
import com.weltavia.service.ImportServices.CommentThreadsRunnable;
import com.weltavia.service.ImportServices.CommentsRunnable;
import com.weltavia.service.ImportServices.CompanyLocationRunnable;
import com.weltavia.service.ImportServices.CompanyRunnable;
import com.weltavia.service.ImportServices.ContactsRunnable;
import com.weltavia.service.ImportServices.CounterRunnable;
import com.weltavia.service.ImportServices.CustomPageRunnable;
import com.weltavia.service.ImportServices.DataSourceRunnable;
import com.weltavia.service.ImportServices.DeletedChecklistTemplateRunnable;
import com.weltavia.service.ImportServices.FavouriteAppsRunnable;
import com.weltavia.service.ImportServices.GridViewsRunnable;
import com.weltavia.service.ImportServices.ImportExecutor;
import com.weltavia.service.ImportServices.LinksRunnable;
import com.weltavia.service.ImportServices.MyActivitiesRunnable;
import com.weltavia.service.ImportServices.PinnedItemsRunnable;
import com.weltavia.service.ImportServices.ProjectCalendarEventsRunnable;
import com.weltavia.service.ImportServices.ProjectTeamMembersRunnable;
import com.weltavia.service.ImportServices.ProjectsRunnable;
import com.weltavia.service.ImportServices.RecentItemsRunnable;
import com.weltavia.service.ImportServices.SketchReferenceRunnable;
import com.weltavia.service.ImportServices.SketchsRunnable;
import com.weltavia.service.ImportServices.SmartAppInstancesRunnable;
import com.weltavia.service.ImportServices.SmartAppRoleSecurityRunnable;
import com.weltavia.service.ImportServices.SmartAppTabSecurityRunnable;
import com.weltavia.service.ImportServices.SmartAppTasksRunnable;
import com.weltavia.service.ImportServices.SmartAppsRunnable;
import com.weltavia.service.ImportServices.SmartItemsRunnable;
import com.weltavia.service.ImportServices.StarredItemsRunnable;
import com.weltavia.service.ImportServices.SymbolsTokenDataRunnable;
import com.weltavia.service.ImportServices.SyncqueueItemsRunnable;
import com.weltavia.service.ImportServices.UserSmartappInstanceRolesRunnable;
import com.weltavia.service.ImportServices.UsersRunnable;
import com.weltavia.service.ImportServices.WayPointSmartItemsRunnable;
import com.weltavia.service.ImportServices.WayPointsRunnable;
import com.weltavia.service.ImportServices.WaypointDetailsRunnable;
import com.weltavia.service.ImportServices.WaypointLinkerRunnable;
import com.weltavia.service.ImportServices.WaypointMarkupRunnable;
import com.weltavia.service.ImportServices.WorkflowRunnable;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contract for loading the first data set. The only implementation here is DefaultSyncService,
 * which also holds every delta-sync routine.
 */
public interface SyncService {

    /**
     * Interface fields are implicitly public static final. UserBadgeFileResponseHandler uses this
     * same tag, so its log lines group with the sync service's own lines.
     */
    final static String TAG = "SyncService";

    /**
     * Any exception from the underlying service reaches the caller unchanged.
     */
    void initializeData(Activity nav) throws Exception;

    /**
     * Keeps no sync state between calls apart from _service. Each routine creates its own
     * repository and connector objects, so concurrent calls share only what those classes share
     * internally.
     */
    class DefaultSyncService implements SyncService {

        /**
         * Used only by initializeData. None of the delta-sync methods below touch it.
         */
        MockService _service = new MockService();

        @Override
        public void initializeData(Activity nav) throws Exception {
            // Delegates the first load entirely and adds no handling of its own.
            _service.getInitialData(nav);
        }

        /**
         * Needs "delete", "update" and "counters" objects in jObject; a missing one makes
         * getJSONObject throw before anything is written. Workflow-activity deletions run first,
         * then all updates, then the remaining deletions. A later JSONException can therefore
         * leave the earlier steps applied. The stream download is started only after every step
         * has completed without throwing.
         */
        public void initializeDataFromJson(JSONObject jObject, DefaultRootCallback act, Context context) throws Exception {
            //Sync Delete
            syncDeletedWorkflowActivities(jObject.getJSONObject("delete"));
            //Sync Updates
            boolean changesInSmartApp = syncUpdatedData(jObject, act);

            Log.d("IQM-PER", new Date() + " Before deleting items  ");
            //Sync Delete
            boolean changesInDeleteData = syncDeletedData(jObject);

            // These timestamped IQM-PER lines mark the boundaries between phases, so the time each
            // phase takes can be read from the log.
            Log.d("IQM-PER", new Date() + " Before updating sync status  ");
            Log.d("IQM-PER", new Date() + " Before saving all apps data ");
            // Rewrites the JSON copy of all smart apps after both the update tasks and the
            // deletions have been applied, so the copy reflects both.
            if (changesInSmartApp || changesInDeleteData) {
                SmartAppStorageService.saveAllAppsAsJson();
            }
            Log.d("IQM-PER", new Date() + " after saving all apps data ");

            // Bb events for timedSync
            Collection<BBChangeInfo> bbEventsToFire = BBTimedSync.update(jObject);
            // Skips firing when BBTimedSync reports no changes. The "timeSync" label is passed
            // along with the events.
            if (!bbEventsToFire.isEmpty()) {

                BBEvent.fireAllEvents(bbEventsToFire, context, "timeSync");
            }

            // Uses act.context rather than the context parameter. The download is skipped silently
            // when the device is offline.
            startStreamDownload(act.context);

        }

        /**
         * Starts the sketch download on its own thread, saves all apps as JSON on the calling
         * thread, and may start a file-security thread. It then starts the stream and data-source
         * downloads. None of the threads are joined, so the method returns while they may still be
         * running. The completion flag is set only by the sketch thread.
         */
        public void updateOnInitialDbSync(final DefaultRootCallback act) throws Exception {

            // The sketch thread is started before saveAllAppsAsJson, so the network fetch overlaps
            // with the local save.
            Thread sketchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Writes the request to the install log before making it, so a request
                        // that hangs still shows up in the log.
                        Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Making_req_getsketch));
                        ClientService.AnyConnectService anyConnectService = new ClientService.AnyConnectService();
                        anyConnectService.getSketchData();
                        // Runs only if getSketchData returns without throwing.
                        // Configuration.IsDatabaseEmpty is cleared only after the sketch data has
                        // arrived.
                        updateSyncStatus(0, "SUCCESS");

                    } catch (Exception ex) {
                        Log.e("Sketch sync XXX ", "Failed to sync sketch data", ex);
                        // Runs on the sketch worker thread, not the caller's thread. Code inside
                        // onFailed must not assume it is on the UI thread.
                        act.onFailed(ex);
                    }
                }
            });
            sketchThread.start();

            SmartAppStorageService.saveAllAppsAsJson();
            // Written as a negated ">=", so any version that fails the comparison takes the
            // branch, including NaN. The float literal widens to about 16.8999996. A version of
            // 16.8 starts the file thread; 16.9 or 17.0 skips it.
            if (!(IQUtils.GetServerVersionAsDouble() >= 16.9f)) {
                Thread fileThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any exception is caught inside the thread and reaches neither the
                            // caller nor act.
                            initializeFileData();
                        } catch (Exception e) {
                            String var = e.getMessage();
                        }
                    }
                });
                fileThread.start();
            }
            // Both downloads start on the calling thread right away, without waiting for the
            // sketch thread or the file thread.
            startStreamDownload(act.context);
            startDataSourceDownload(act.context);
        }


        /**
         * Does nothing when offline. Otherwise it logs a start timestamp and the request to the
         * install log, then starts the stream pull service with the current configuration string.
         * An exception from any of these steps is caught here and goes no further.
         */
        public void startStreamDownload(Context context) {
            if (NetworkUtils.isConnected()) {
                Log.d("IQM-PER", new Date() + "downloading streams..");
                try {
                    // The pattern gives four-digit year, month and day, followed by 24-hour time
                    // with seconds. A new formatter is built on each call, so none is shared
                    // between threads.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();
                    String startTime = dateFormat.format(date);
                    Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.App_log_date_time)+startTime);
                    Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Making_req_download_stream));
                    PullServiceDownloadStreams.startActionStreamDownload(context, Configuration.getConfigString());
                } catch (Exception ex) {
                    String msg = ex.getMessage();
                }
            }
        }


        /**
         * Follows the same pattern as startStreamDownload: skipped when offline, and any exception
         * is caught here. The data-source pull service is started with false as its second
         * argument.
         */
        public void startDataSourceDownload(Context context) {
            if (NetworkUtils.isConnected()) {
                Log.d("IQM-PER", new Date() + "downloading datasource..");
                try {
                    Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Making_req_download_data_source));
                    PullServiceDownloadDataSource.startActionDownloadDataSource(context, false);
                } catch (Exception ex) {
                    String msg = ex.getMessage();
                }
            }
        }

        /**
         * Called as the last step of syncUpdatedData, after the import tasks have been handed to
         * ImportExecutor.
         */
        public void syncDependantFieldData(DefaultRootCallback act) {
            Log.d("IQM-PER", new Date() + "updating dependant data..");
            DependantFieldService.synctDependantFieldData(act);
        }


        /**
         * The callback always receives onSuccess(null) and never onFailed. This holds when the
         * repository query throws, when it returns no list, and whether the download succeeds or
         * fails. Callers learn only that the step has finished. For example, if the repository
         * throws, the callback fires at once and no request is sent.
         */
        public void downloadCheckListData(final GenericCallBackHandler checkListDownloadCallback) {
            JSONArray array = null;
            try {
                CheckListTemplateRepo checkListTemplateRepo = new CheckListTemplateRepo();
                // Sends the checklist template versions stored on the device, so the server can
                // work out which templates to return.
                array = checkListTemplateRepo.getChecklistTemplateVersionList();
            } catch (Exception ex) {
                String error = ex.getMessage();
                Log.d("downloadCheckListData :", error);
                checkListDownloadCallback.onSuccess(null);
                return;
            }

            if (array == null) {
                checkListDownloadCallback.onSuccess(null);
                return;
            }
                Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Making_req_checklist_data));
              ClientService.AnyConnectService anyConnectService = new ClientService.AnyConnectService();
              // The result arrives through this handler. The method itself returns before the
              // download finishes.
              anyConnectService.getCheckListTemplatesData(array, new GenericCallBackHandler() {

                @Override
                public void onSuccess(JSONObject response) {
                    checkListDownloadCallback.onSuccess(null);

                }

                @Override
                public void onFailed(Throwable error) {
                    // A failed download is recorded in the install log, then reported to the
                    // caller as a normal completion.
                    Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Making_req_checklist_data_failed));
                    Log.e("failed to download ChecklistTemplateData zip", error.getMessage());
                    checkListDownloadCallback.onSuccess(null);
                }
            });

        }

        /**
         * Stores the downloaded key text in the shared-preferences file named by
         * preference_file_key, under "EditorRTCSecretKey". A null or empty body, or a failed
         * request, leaves any previously stored value unchanged.
         */
        public void downloadAndSaveJWTApiSecretKey() {
            ClientService.AnyConnectService.AppzoneConnectService anyConnectService = new ClientService.AnyConnectService.AppzoneConnectService();
            anyConnectService.downloadJWTApiSecreteKey(new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.d(TAG, "Failed to download JWT Api Secrete key");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    if (responseString != null && responseString.length() > 0) {
                        String key = IQMobile.appMobile.getResources().getString(R.string.preference_file_key);
                        String jwtApiSecretKey = "EditorRTCSecretKey";
                        IQUtils.saveDataToSharedPref(key, jwtApiSecretKey, responseString);
                    }

                }
            });
        }

        public void downloadUserBadge(boolean isDefaultApiVersion) throws IOException, JSONException {
            String isRegenerateCodeNotReq = "false";
            // Builds a relative API path from the current user's id and the current zone's
            // session, with reGenerate always "false". The %d conversion needs an integral id;
            // String.format throws IllegalFormatConversionException for any other type.
            String userBadgeApi = String.format("EnterpriseDesktop/Safety/Credential.iapi/GetWorkerBadge?id=%d&reGenerate=" + isRegenerateCodeNotReq + "&sessionid=%s", AppUser.getCurrentUser().getId(), Configuration.getCurrentZoneData().getSession());
            // Sends a GET through Configuration.SyncService with no extra request parameters. The
            // handler runs when the response arrives.
            Configuration.SyncService.get(userBadgeApi, null, new JsonHttpResponseHandler() {


                @Override
                public void onSuccess(int status, Header[] headers, JSONObject data) {
                    // Handles a reply only when "success" is true and "values" is present and not
                    // JSON null; any other reply is ignored. Inside, the stored app-zone session
                    // is parsed, and a malformed or missing session is caught and logged.
                    if (data.optBoolean("success") && data.has("values") && !data.isNull("values")) {
                        try {
                            String sessionString = SmartAppStorageService.getAppZoneSession();
                            JSONObject appZoneObj = new JSONObject(sessionString);
                            JSONObject userDataObj = appZoneObj.getJSONObject("data");
                            String userBadgeUId = userDataObj.optString("userBadgeUId");
                        } catch (Exception ex) {
                            Log.d(TAG, "User Badge downloaded Error!!");
                        }
                    }

                }


                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.d(TAG, "User Badge downloaded Error!!");
                }
            });
        }

        /**
         * Does nothing below zone version 20. Otherwise it fetches every app definition in one
         * call and writes each one to its own file, whose path comes from the app key. A value
         * that is not a JSON object is skipped. A write failure is logged and the loop moves on to
         * the next app.
         */
        public void cacheAppDefinitions() {

            if (!IQUtils.isZone20AndAbove()) {
                return;
            }

            ClientService.AnyConnectService.AppzoneConnectService connectService = new ClientService.AnyConnectService.AppzoneConnectService();
            connectService.getAllAppsJSON(Configuration.getCurrentZoneData().getSession(), new GenericCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Each top-level key of the response is an app key, and its value is that
                    // app's definition.
                    Iterator<String> it = response.keys();
                    while (it.hasNext()) {
                        String appKey = it.next();
                        JSONObject appJson = response.optJSONObject(appKey);
                        if (appJson != null) {
                            try {
                                String appDefFilePath = Configuration.getAppDefinitionFilePath(appKey);
                                IQUtils.writeToFile(appJson.toString(), appDefFilePath);
                            } catch (IOException e) {
                                Log.d(TAG, "Error while caching AllAppsJSON");
                            }
                        }
                    }
                }

                @Override
                public void onFailed(Throwable error) {
                    Log.d(TAG, "Error while caching AllAppsJSON");
                }
            });
        }

        /**
         * Sends one download request per stored template image id. For each reply, the Base64
         * "templateImageStr" is decoded to a bitmap and run through the "MLKit" reader. The
         * reader's "response" object is written to a file for that template. The requests are
         * asynchronous, so the method returns before any file is written.
         */
        public void cacheTemplateJson() {
            OCRTemplateRepo ocrTemplateRepo = new OCRTemplateRepo();
            List<Long> templateIds = ocrTemplateRepo.getTemplageImageIds();
            // templateImageId is final so that the nested callbacks can use it to pick the output
            // file for their own template.
            for (final long templateImageId : templateIds) {
                ClientService.AnyConnectService.AppzoneConnectService connectService = new ClientService.AnyConnectService.AppzoneConnectService();
                connectService.downloadOCRTemplates(templateImageId, new GenericCallBackHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            String imageEncodedString = response.getString("templateImageStr");
                            byte[] imageByteArray = Base64.decode(imageEncodedString, Base64.DEFAULT);
                            // BitmapFactory.decodeByteArray returns null when the bytes are not a
                            // decodable image. That bitmap is passed to processImage as it is.
                            Bitmap imageBitMap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
                            OCRFactory.getReader("MLKit", new GenericCallBackHandler() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    try {
                                        String filePath = Configuration.getCurrentZoneOCRTemplateFile(templateImageId);
                                        // Only the nested "response" object is saved, not the
                                        // whole reader reply. A missing "response" raises
                                        // JSONException, which is logged.
                                        IQUtils.writeToFile(response.getJSONObject("response").toString(), filePath);
                                    } catch (IOException | JSONException e) {
                                        Log.d(TAG, e.getMessage());
                                    }
                                }

                                @Override
                                public void onFailed(Throwable error) {

                                }
                            }).processImage(imageBitMap);
                        } catch (JSONException | InterruptedException e) {
                            Log.d(TAG, "Error while caching OCR template JSON");
                        }
                    }

                    @Override
                    public void onFailed(Throwable error) {
                        Log.d(TAG, "Error while caching OCR template JSON");
                    }
                });
            }
        }

        /**
         * Logs the step, then has FolderRepo initialize MdSecurity. Repository exceptions
         * propagate; the file thread in updateOnInitialDbSync catches them.
         */
        public void initializeFileData() throws Exception {
            Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Initialize_MdSecurity));
            FolderRepo objRepo = new FolderRepo();
            objRepo.initializeMdSecurity();
        }



        /**
         * Both parameters are ignored. The only effect is to mark the local database as no longer
         * empty.
         */
        public void updateSyncStatus(int index, String lastSync) {
            Configuration.IsDatabaseEmpty = false;
        }



        //Syncs
        private boolean syncUpdatedData(JSONObject jObject, DefaultRootCallback act) throws Exception {

            //counters
            JSONObject counterJson = jObject.getJSONObject("counters");
            // Counters are imported first and synchronously. Smart apps come next, also
            // synchronously. All other collections are collected into taskList and handed to
            // ImportExecutor in a single call.
            CounterRunnable cObj = new CounterRunnable(counterJson);
            cObj.importUpdatedCounter();

            // The "update" object is required; getJSONObject throws JSONException if it is absent.
            JSONObject jUpdateObject = jObject.getJSONObject("update");

            Log.d("IQM-PER", new Date() + " Before updating smart apps ");
            //SmartApps
            JSONArray jSmartAppsArray = jUpdateObject.getJSONArray("smartApps");
            // Smart apps are imported directly, before the task list is built. They are therefore
            // in place before any task in the list is handed to the executor.
            SmartAppsRunnable runnable = new SmartAppsRunnable(jSmartAppsArray);
            runnable.importItemsFromJson();

            // template items =======
            List<BaseRunnable> taskList = new ArrayList<>();


            // Optional: the key is skipped when it is absent or JSON null. Its array is imported
            // by CustomPageRunnable.
            if (jUpdateObject.has("sketchRevisions") && !jUpdateObject.isNull("sketchRevisions")) {
                JSONArray jCustomPages = jUpdateObject.getJSONArray("sketchRevisions");
                taskList.add(new CustomPageRunnable(jCustomPages));
            }


            Log.d("IQM-PER", new Date() + " Before updating recent items  ");
            //Recent items
            JSONArray jRecentItems = jUpdateObject.getJSONArray("recentItems");
            // From here down to "datasources", every key is required. A missing key throws before
            // executeTasks runs, so none of the tasks queued so far are executed.
            taskList.add(new RecentItemsRunnable(jRecentItems));


            Log.d("IQM-PER", new Date() + " Before updating followed items  ");
            //Fav/ Favourite items
            JSONArray jFolloweditems = jUpdateObject.getJSONArray("followedItems");
            taskList.add(new StarredItemsRunnable(jFolloweditems));

            Log.d("IQM-PER", new Date() + " Before updating app instance items  ");
            //App Instances
            JSONArray jSmartInstanceItems = jUpdateObject.getJSONArray("smartAppInstances");
            taskList.add(new SmartAppInstancesRunnable(jSmartInstanceItems));

            Log.d("IQM-PER", new Date() + " Before updating activity items  ");
            //My Activity
            JSONArray jMyActivities = jUpdateObject.getJSONArray("myActivites");
            // "myActivites" is spelled as the server sends it. syncDeletedMyActivity reads the
            // same spelling on the delete side.
            taskList.add(new MyActivitiesRunnable(jMyActivities));

            Log.d("IQM-PER", new Date() + " Before updating workflow items  ");
            //Workflow
            JSONObject jWorkflowActivityitems = jUpdateObject.getJSONObject("workflowActivities");
            // This is the only update entry read as a JSONObject rather than a JSONArray. An array
            // here would make getJSONObject throw.
            taskList.add(new WorkflowRunnable(jWorkflowActivityitems));

            Log.d("IQM-PER", new Date() + " Before updating fav items  ");
            //Fav items
            JSONArray jFavItems = jUpdateObject.getJSONArray("favoriteApps");
            taskList.add(new FavouriteAppsRunnable(jFavItems));

            Log.d("IQM-PER", new Date() + " Before updating app groups   ");
            //AppGroups
            JSONArray jAppGroups = jUpdateObject.getJSONArray("appGroups");
            taskList.add(new AppGroupsRunnable(jAppGroups));

            Log.d("IQM-PER", new Date() + " Before updating projects   ");
            //Projects
            JSONArray jProjects = jUpdateObject.getJSONArray("projects");
            taskList.add(new ProjectsRunnable(jProjects));

            Log.d("IQM-PER", new Date() + " Before updating smart items  ");
            //SmartItems
            JSONArray jSmartItems = jUpdateObject.getJSONArray("smartItems");

            // The same runnable class is queued twice: with false for "smartItems" here, and with
            // true for "attachments" further down.
            taskList.add(new SmartItemsRunnable(jSmartItems, false));

            Log.d("IQM-PER", new Date() + " Before updating syncq items  ");
            //syncQueue
            JSONArray jSyncqueue = jUpdateObject.getJSONArray("syncQueue");
            taskList.add(new SyncqueueItemsRunnable(jSyncqueue));


            Log.d("IQM-PER", new Date() + " Before updating comments   ");
            //Comments
            JSONArray jCommentItems = jUpdateObject.getJSONArray("comments");
            taskList.add(new CommentsRunnable(jCommentItems));

            Log.d("IQM-PER", new Date() + " Before updating comment threads  ");
            //CommentThreads
            JSONArray jCommentThreadItems = jUpdateObject.getJSONArray("commentThreads");
            taskList.add(new CommentThreadsRunnable(jCommentThreadItems));

            Log.d("IQM-PER", new Date() + " Before updating attachment items  ");
            //Attachments
            JSONArray jAttachmentItems = jUpdateObject.getJSONArray("attachments");
            taskList.add(new SmartItemsRunnable(jAttachmentItems, true));


            Log.d("IQM-PER", new Date() + " Before updating wayPoints items");
            //WayPoints
            JSONArray jWayPoint = jUpdateObject.getJSONArray("wayPoints");
            taskList.add(new WayPointsRunnable(jWayPoint));


            Log.d("IQM-PER", new Date() + " Before updating wayPointSmartItems ");
            //waypointSmartItems
            JSONArray jWaypointSmartItem = jUpdateObject.getJSONArray("wayPointSmartItems");
            taskList.add(new WayPointSmartItemsRunnable(jWaypointSmartItem));

            Log.d("IQM-PER", new Date() + " Before updating waypointLinker ");
            //WaypointLinker
            JSONArray jWaypointLinker = jUpdateObject.getJSONArray("waypointLinkers");
            taskList.add(new WaypointLinkerRunnable(jWaypointLinker));

            Log.d("IQM-PER", new Date() + " Before updating waypointMarkups ");
            //WaypointMarkup
            JSONArray jWaypointMarkup = jUpdateObject.getJSONArray("waypointMarkups");
            taskList.add(new WaypointMarkupRunnable(jWaypointMarkup));

            Log.d("IQM-PER", new Date() + " Before updating symbolsTokenDataList ");
            //symbolsTokenDataList
            JSONArray jSymbolsTokenDataList = jUpdateObject.getJSONArray("symbolsTokenDataList");
            taskList.add(new SymbolsTokenDataRunnable(jSymbolsTokenDataList));

            Log.d("IQM-PER", new Date() + " Before updating datasources ");
            //Datasource
            JSONArray jDataSources = jUpdateObject.getJSONArray("datasources");
            taskList.add(new DataSourceRunnable(jDataSources));

            //pinnedItemsRunnable
            if (jUpdateObject.has("pinnedItems")) {
                // The next four optional keys are checked only with has(). A key that is present
                // with a JSON null value still reaches getJSONArray and throws JSONException. The
                // later keys also check isNull.
                JSONArray jPinnedItems = jUpdateObject.getJSONArray("pinnedItems");
                taskList.add(new PinnedItemsRunnable(jPinnedItems));
            }

            //waypointdetailsRunnable
            if (jUpdateObject.has("waypointDetails")) {
                JSONArray jWaypointDetails = jUpdateObject.getJSONArray("waypointDetails");
                taskList.add(new WaypointDetailsRunnable(jWaypointDetails));
            }
            if (jUpdateObject.has("checklistTemplateVersions")) {
                JSONArray jCheckListTemplateVersion = jUpdateObject.getJSONArray("checklistTemplateVersions");
                taskList.add(new CheckListTemplateRunnable(jCheckListTemplateVersion));
            }

            if (jUpdateObject.has("links")) {
                JSONArray jLinks = jUpdateObject.getJSONArray("links");
                taskList.add(new LinksRunnable(jLinks));
            }

            //for deleted checklist data
            if (jUpdateObject.has("deletedChecklistTemplates") && !jUpdateObject.isNull("deletedChecklistTemplates")) {
                // Deleted checklist templates arrive in the "update" section and are imported as a
                // task, not through syncDeletedData.
                JSONArray deltedChecklistTemplates = jUpdateObject.getJSONArray("deletedChecklistTemplates");
                taskList.add(new DeletedChecklistTemplateRunnable(deltedChecklistTemplates));
            }

            if (jUpdateObject.has("updateSmartAppRoleSecurities") && !jUpdateObject.isNull("updateSmartAppRoleSecurities")) {
                JSONArray jUpdateSmartAppRoleSecurities = jUpdateObject.getJSONArray("updateSmartAppRoleSecurities");
                taskList.add(new SmartAppRoleSecurityRunnable(jUpdateSmartAppRoleSecurities));
            }

            if (jUpdateObject.has("updateSmartAppTabSecurities") && !jUpdateObject.isNull("updateSmartAppTabSecurities")) {
                JSONArray jSmartAppTabsecurities = jUpdateObject.getJSONArray("updateSmartAppTabSecurities");
                taskList.add(new SmartAppTabSecurityRunnable(jSmartAppTabsecurities));
            }

            if (jUpdateObject.has("updateSmartAppTasks") && !jUpdateObject.isNull("updateSmartAppTasks")) {
                JSONArray jSmartAppTaskSecurities = jUpdateObject.getJSONArray("updateSmartAppTasks");
                taskList.add(new SmartAppTasksRunnable(jSmartAppTaskSecurities));
            }

            if (jUpdateObject.has("updateUserSmartappInstanceRoles") && !jUpdateObject.isNull("updateUserSmartappInstanceRoles")) {
                JSONArray jSmartAppInstanceRolesArray = jUpdateObject.getJSONArray("updateUserSmartappInstanceRoles");
                taskList.add(new UserSmartappInstanceRolesRunnable(jSmartAppInstanceRolesArray));
            }

            if (jUpdateObject.has("sketchReferences") && !jUpdateObject.isNull("sketchReferences")) {
                JSONArray jSketchReferecesArray = jUpdateObject.getJSONArray("sketchReferences");
                taskList.add(new SketchReferenceRunnable(jSketchReferecesArray));
            }
            Log.d("IQM-PER", new Date() + " Before spawning items  ");
            ImportExecutor exec = new ImportExecutor();
            // All queued tasks are handed over together, in the order they were added.
            exec.executeTasks(taskList);
            Log.d("IQM-PER", new Date() + " After spawning items  ");

            // Dependant-field data is synced only after executeTasks has returned.
            syncDependantFieldData(act);

            // Has no false return path; failures are reported by throwing.
            return true;
        }

        /**
         * Reads the "delete" object again and passes it to each helper in a fixed order. The
         * helpers for "myActivites", "favoriteApps" and "syncQueue" require their key. Most of the
         * others use isNull, which in org.json is true both for a missing key and for JSON null,
         * so those keys are optional.
         */
        private boolean syncDeletedData(JSONObject jObject) throws JSONException, IOException {

            JSONObject jDeleteObject = jObject.getJSONObject("delete");
            //SmartApps
            syncDeletedSmartApps(jDeleteObject);

            //Recent Items
            syncDeletedRecentItems(jDeleteObject);

            //fav
            syncDeletedFollowedItems(jDeleteObject);

            //Smart Items
            syncDeletedSmartItems(jDeleteObject);

            //BB
            BBTimedSync.delete(jDeleteObject);

            //app instance
            syncDeletedSmartAppInstances(jDeleteObject);

            //deletedCommentThread
            syncDeleteCommentThreads(jDeleteObject);

            //deletedMyActivity
            syncDeletedMyActivity(jDeleteObject);

            //deletedFavoriteApps
            syncDeletedFavoriteApps(jDeleteObject);

            //deletedWaypointsmartItem
            syncDeletedWaypointSmartItem(jDeleteObject);

            //deletedWaypointLinker
            syncDeletedWaypointLinker(jDeleteObject);

            //deletedWaypointMarkup
            syncDeletedWaypointMarkup(jDeleteObject);

            //deleted Operation Items
            syncDeletedOperations(jDeleteObject);

            //deletedSymbolTokenData
            syncDeletedSymbolTokenData(jDeleteObject);

            //Deleted PinnedItems
            syncDeletedPinnedItems(jDeleteObject);

            //deletedWaypointData
            syncDeleteWaypointDetails(jDeleteObject);

            //DeletedChecklistTemplateData
            syncDeletedCheckListTemplate(jDeleteObject);

            //Deleted App Groups
            syncDeletedAppGroups(jDeleteObject);

            //Deleted App Group Apps
            syncDeletedAppGroupsApps(jDeleteObject);

            //Deleted Projects
            syncDeletedProjects(jDeleteObject);

            //Deleted Links
            syncDeletedLinks(jDeleteObject);

            //SketchReferences
            syncDeletedSketchReferences(jDeleteObject);


            // Has no false return path; any failure ends the call by throwing.
            return true;
        }

        /**
         * Receives the "delete" object from initializeDataFromJson and reads "workflowActivities"
         * from it; the key is required.
         */
        private void syncDeletedWorkflowActivities(JSONObject jWfObject) throws JSONException, IOException {
            JSONArray jDeletedWfs = jWfObject.getJSONArray("workflowActivities");
            WorkFlowRepo repo = new WorkFlowRepo();
            repo.deleteWorkflowsFromSync(jDeletedWfs);
        }

        /**
         * "syncQueue" is required. The raw array is passed to SyncQueueRepo, which interprets the
         * entries.
         */
        private void syncDeletedOperations(JSONObject jObject) throws JSONException, IOException {
            JSONArray jDeletedOp = jObject.getJSONArray("syncQueue");
            SyncQueueRepo repo = new SyncQueueRepo();
            repo.deleteOperationsFromSync(jDeletedOp);
        }

        /**
         * Skips when "smartApps" is missing or JSON null, because isNull covers both cases.
         */
        private void syncDeletedSmartApps(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("smartApps")) {
                return;
            }
            JSONArray jDeletedItems = jDeleteObject.getJSONArray("smartApps");
            SmartAppRepo repo = new SmartAppRepo();
            repo.deleteSmartAppsFromSync(jDeletedItems);
        }

        /**
         * Deleting a favorite does not remove a row. The listed apps are instead marked as not
         * favorite with updateSmartAppAsFavorite(ids, false). Each entry needs a numeric
         * "SmartAppId", so [{"SmartAppId":5},{"SmartAppId":9}] clears the flag on apps 5 and 9.
         */
        private void syncDeletedFavoriteApps(JSONObject jDeleteObject) throws JSONException, IOException {
            JSONArray jFavoriteAppsArray = jDeleteObject.getJSONArray("favoriteApps");
            if (jFavoriteAppsArray == null) {
                return;
            }
            SmartAppRepo smartAppRepo = new SmartAppRepo();
            try {
                int length = jFavoriteAppsArray.length();
                List<Long> smartAppIds = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    JSONObject jFavoriteApp = jFavoriteAppsArray.getJSONObject(i);
                    long smartAppId = jFavoriteApp.getLong("SmartAppId");
                    smartAppIds.add(smartAppId);
                }
                smartAppRepo.updateSmartAppAsFavorite(smartAppIds, false);
            } finally {
                // The repository is closed even when reading an entry throws partway through the
                // loop.
                smartAppRepo.close();
            }

        }

        /**
         * Optional key; the raw array is handed to the repository unchanged.
         */
        private void syncDeletedRecentItems(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("recentItems")) {
                return;
            }
            JSONArray jDeletedItems = jDeleteObject.getJSONArray("recentItems");
            RecentItemRepo repo = new RecentItemRepo();
            repo.deleteRecentItemsFromSync(jDeletedItems);
        }

        /**
         * Followed items are stored by StarredRepo, so deletions for them go through that
         * repository.
         */
        private void syncDeletedFollowedItems(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("followedItems")) {
                return;
            }
            JSONArray jDeletedItems = jDeleteObject.getJSONArray("followedItems");
            StarredRepo repo = new StarredRepo();
            repo.deleteStarredItemsFromSync(jDeletedItems);
        }

        /**
         * Optional key; the deletion rules for individual items are left to SmartItemRepo.
         */
        private void syncDeletedSmartItems(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("smartItems")) {
                return;
            }
            JSONArray jDeletedItems = jDeleteObject.getJSONArray("smartItems");
            SmartItemRepo repo = new SmartItemRepo();
            repo.deleteSmartItemsFromSync(jDeletedItems);
        }

        /**
         * App-instance deletions are handled by FolderRepo, not by an instance-specific
         * repository.
         */
        private void syncDeletedSmartAppInstances(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("smartAppInstances")) {
                return;
            }
            JSONArray jDeletedItems = jDeleteObject.getJSONArray("smartAppInstances");
            FolderRepo repo = new FolderRepo();
            repo.deleteSmartItemsFromSync(jDeletedItems);
        }

        /**
         * Comment-thread ids are deleted through CommentThreadsRepo's deleteSmartItemsFromSync.
         */
        private void syncDeleteCommentThreads(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("commentThreads")) {
                return;
            }
            JSONArray jDeletedCommentThreads = jDeleteObject.getJSONArray("commentThreads");
            CommentThreadsRepo repo = new CommentThreadsRepo();
            repo.deleteSmartItemsFromSync(jDeletedCommentThreads);
        }

        /**
         * Has no null guard, unlike its neighbours: a missing "myActivites" key throws and stops
         * syncDeletedData.
         */
        private void syncDeletedMyActivity(JSONObject jDeleteObject) throws JSONException, IOException {
            JSONArray jDeletedMyActivities = jDeleteObject.getJSONArray("myActivites");
            MyActivityRepo repo = new MyActivityRepo();
            repo.deleteActivitiesFromSync(jDeletedMyActivities);
        }

        /**
         * Optional key; waypoint smart item entries go to their own repository.
         */
        private void syncDeletedWaypointSmartItem(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("wayPointSmartItems")) {
                return;
            }
            JSONArray jRetsWPSI = jDeleteObject.getJSONArray("wayPointSmartItems");
            WayPointSmartItemRepo objRepo = new WayPointSmartItemRepo();
            objRepo.deleteWayPointSmartItems(jRetsWPSI);
        }

        /**
         * Optional key; the waypoint linker repository applies the removals.
         */
        private void syncDeletedWaypointLinker(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("waypointLinkers")) {
                return;
            }
            JSONArray jWaypointLinkers = jDeleteObject.getJSONArray("waypointLinkers");
            WaypointLinkerRepo objRepo = new WaypointLinkerRepo();
            objRepo.deleteWaypointLinkers(jWaypointLinkers);
        }

        /**
         * Optional key; waypoint markups are removed through WaypointMarkupRepo.
         */
        private void syncDeletedWaypointMarkup(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("waypointMarkups")) {
                return;
            }
            JSONArray jWaypointMarkups = jDeleteObject.getJSONArray("waypointMarkups");
            WaypointMarkupRepo objRepo = new WaypointMarkupRepo();
            objRepo.deleteWaypointMarkups(jWaypointMarkups);
        }


        /**
         * The delete-side key is "deleteSymbolsTokenData", which differs from the update-side
         * "symbolsTokenDataList".
         */
        private void syncDeletedSymbolTokenData(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("deleteSymbolsTokenData")) {
                return;
            }
            JSONArray jSymbolTokenData = jDeleteObject.getJSONArray("deleteSymbolsTokenData");
            SymbolTokenDataRepo objRepo = new SymbolTokenDataRepo();
            objRepo.deleteSymbolTokenData(jSymbolTokenData);
        }


        private void syncDeletedDataSource(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("symbolsTokenDataList")) {
                return;
            }
            JSONArray jDataSources = jDeleteObject.getJSONArray("datasources");
            DataSourceRepo objRepo = new DataSourceRepo();
            objRepo.deleteDataSources(jDataSources);
        }

        /**
         * Does nothing when "deletePinnedItems" is missing or JSON null.
         */
        private void syncDeletedPinnedItems(JSONObject jDeleteObject) throws JSONException, IOException {

            if (jDeleteObject.has("deletePinnedItems")) {
                if (jDeleteObject.isNull("deletePinnedItems")) {
                    return;
                }
                JSONArray jPinned = jDeleteObject.getJSONArray("deletePinnedItems");
                PinneditemsRepo objRepo = new PinneditemsRepo();
                objRepo.deletepinnedItem(jPinned);
            }
        }

        /**
         * Does nothing when "sketchReferences" is missing or JSON null.
         */
        private void syncDeletedSketchReferences(JSONObject jDeleteObject) throws JSONException, IOException {

            if (jDeleteObject.has("sketchReferences")) {
                if (jDeleteObject.isNull("sketchReferences")) {
                    return;
                }
                JSONArray jSketchReferences = jDeleteObject.getJSONArray("sketchReferences");
                SketchReferenceRepo objRepo = new SketchReferenceRepo();
                objRepo.deleteSketchReferences(jSketchReferences);
            }
        }


        /**
         * A missing or JSON null "deleteWaypointDetails" only writes an error log line and does
         * not stop the remaining deletions.
         */
        private void syncDeleteWaypointDetails(JSONObject deleteObject) throws JSONException, IOException {
            if (deleteObject.has("deleteWaypointDetails") && !deleteObject.isNull("deleteWaypointDetails")) {
                JSONArray deletedWaypointData = deleteObject.getJSONArray("deleteWaypointDetails");
                WaypointDetailsRepo waypointDetailsRepo = new WaypointDetailsRepo();
                waypointDetailsRepo.deleteWayPointDetailsData(deletedWaypointData);
            } else {
                Log.e(TAG, "NULL: syncDeleteWaypointDetails deletedWaypointData is empty");

            }
        }


        /**
         * Note the delete-side key "deleteChecklistTemplateVersions". It is skipped when missing
         * or JSON null.
         */
        private void syncDeletedCheckListTemplate(JSONObject deleteObject) throws JSONException, IOException {
            if (deleteObject.has("deleteChecklistTemplateVersions") && !deleteObject.isNull("deleteChecklistTemplateVersions")) {
                JSONArray deletedCheckListTemplateVerison = deleteObject.getJSONArray("deleteChecklistTemplateVersions");
                CheckListTemplateRepo checkListTemplateRepo = new CheckListTemplateRepo();
                checkListTemplateRepo.deleteCheckListTemplateData(deletedCheckListTemplateVerison);
            }
        }

        /**
         * Optional key; whole app groups are removed.
         */
        private void syncDeletedAppGroups(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("appGroups")) {
                return;
            }
            JSONArray jDeletedItems = jDeleteObject.getJSONArray("appGroups");
            AppGroupRepo appGroupRepo = new AppGroupRepo();
            appGroupRepo.deleteAppGroup(jDeletedItems);
        }

        /**
         * Optional key; this removes app-to-group mappings, not the groups themselves.
         */
        private void syncDeletedAppGroupsApps(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("appGroupApps")) {
                return;
            }
            JSONArray jDeletedItems = jDeleteObject.getJSONArray("appGroupApps");
            AppGroupMappingRepo appGroupMappingRepo = new AppGroupMappingRepo();
            appGroupMappingRepo.deleteAppGroupItem(jDeletedItems);
        }

        /**
         * Optional key; ProjectRepo removes the listed projects.
         */
        private void syncDeletedProjects(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("projects")) {
                return;
            }
            JSONArray jDeletedItems = jDeleteObject.getJSONArray("projects");
            ProjectRepo projectRepo = new ProjectRepo();
            projectRepo.deleteProjectData(jDeletedItems);
        }

        /**
         * Optional key; the links repository receives the raw array.
         */
        private void syncDeletedLinks(JSONObject jDeleteObject) throws JSONException, IOException {
            if (!jDeleteObject.has("links") || jDeleteObject.isNull("links")) {
                return;
            }
            JSONArray jDeletedItems = jDeleteObject.getJSONArray("links");
            LinksRepo linksRepo = new LinksRepo();
            linksRepo.deleteLinks(jDeletedItems);
        }


        /**
         * Applies sketch updates first, then sketch deletions. "update" is required; "delete" is
         * optional.
         */
        public void initializeSketchDataFromJson(JSONObject data) throws Exception {
            //Sync Update
            syncSketchUpdatedData(data);

            //Sync Delete

            syncSketchDeletedData(data);
        }

        //Sync Updated Data
        private void syncSketchUpdatedData(JSONObject jObject) throws JSONException, IOException {
            // The "update" object is required. Its parts are applied in order: preferences,
            // palettes, symbols, then markups.
            JSONObject sketchObject = jObject.getJSONObject("update");
            //UserPreferences
            importUpdatedUserPreferencesData(sketchObject);

            //palettes
            importUpdatedPalettes(sketchObject);

            //symbols
            importUpdatedSymbols(sketchObject);

            //for markups
            importUpdatedMarkupData(sketchObject);


        }

        /**
         * Saves each preference object on its own. An IOException skips only that object and the
         * rest are still saved. Returns early on an empty array, and does nothing when the key is
         * absent.
         */
        private void importUpdatedUserPreferencesData(JSONObject objDeltaSketch) throws JSONException {

            if (objDeltaSketch.has("userPreferences")) {
                JSONArray jsonArray = objDeltaSketch.getJSONArray("userPreferences");
                if (jsonArray.length() == 0) {
                    return;
                }
                for (int index = 0; index < jsonArray.length(); index++) {

                    JSONObject object = jsonArray.getJSONObject(index);
                    try {
                        SmartAppStorageService.saveEditorUserPreferencesData(object);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        /**
         * Loads the cached palettes and user palettes, or empty arrays when the cache is blank or
         * cannot be read (IOException). Cached text that is not valid JSON throws JSONException to
         * the caller. The result is then merged with the delta.
         */
        private void importUpdatedPalettes(JSONObject objDeltaSketch) throws JSONException, IOException {
            //From Update Req
            JSONArray jPalettes = new JSONArray();
            JSONArray jUserPalettes = new JSONArray();

            try {
                //Existing palette data from the local cache
                String palettesFile = Configuration.getCurrentAppZonePalettesDataCache();
                String palettesStr = SmartAppStorageService.getSketchData(palettesFile);
                if (palettesStr != null && palettesStr.trim().length() > 0) {
                    JSONObject palettesObj = new JSONObject(palettesStr);

                    if (palettesObj.has("palettes")) {
                        jPalettes = palettesObj.getJSONArray("palettes");
                    }
                    if (palettesObj.has("userPalettes")) {
                        jUserPalettes = palettesObj.getJSONArray("userPalettes");
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
                String error = e.getMessage();
            }
            updatePalettes(jPalettes, jUserPalettes, objDeltaSketch);
        }

        /**
         * Delta palettes are appended to a non-empty cache and then reduced to one entry per id,
         * keeping the last name. With an empty cache, the delta array replaces it. User palettes
         * are appended with no de-duplication. A key absent from the delta keeps the cached array.
         * For example, cached [{1,A}] plus delta [{1,B},{2,C}] gives [{1,B},{2,C}].
         */
        private void updatePalettes(JSONArray jPalettes, JSONArray jUserPalettes, JSONObject object) throws JSONException, IOException {
            JSONArray jUpdatedPalettes = jPalettes;
            JSONArray jUpdatedUserPalettes = jUserPalettes;

            if (object.has("palettes")) {
                jUpdatedPalettes = object.getJSONArray("palettes");
                if (jPalettes.length() > 0) {
                    // The two-argument overload appends in place and returns jPalettes itself, so
                    // the cached array object is changed.
                    jUpdatedPalettes = updateSketchData(jPalettes, jUpdatedPalettes);
                    JSONObject deleteObject = new JSONObject();
                    deleteObject.put("palettes", jUpdatedPalettes);
                    // The array is wrapped under a key because removedDublicatePaletteKeyValue
                    // walks the keys of an object. Only "id" and "name" survive in the result; any
                    // other palette fields are dropped.
                    jUpdatedPalettes = removedDublicatePaletteKeyValue(deleteObject);
                }
            }

            if (object.has("userPalettes")) {
                jUpdatedUserPalettes = object.getJSONArray("userPalettes");
                if (jUserPalettes.length() > 0) {
                    jUpdatedUserPalettes = updateSketchData(jUserPalettes, jUpdatedUserPalettes);
                }
            }

            savePalettesData(jUpdatedPalettes, jUpdatedUserPalettes);
        }


        /**
         * Reads the symbols cache, or starts from five empty arrays when it is blank. Each of the
         * five arrays is merged with the delta by its own identity fields, and the rebuilt object
         * replaces the cache. An IOException is logged and swallowed, leaving the cache unchanged;
         * a JSONException propagates.
         */
        private void importUpdatedSymbols(JSONObject objDeltaSketch) throws JSONException {
            JSONObject deleteObject = new JSONObject();

            try {
                //Existing symbol data from the local cache
                String symbolFile = Configuration.getCurrentAppZoneSymbolsDataCache();
                String symbolStr = SmartAppStorageService.getSketchData(symbolFile);
                // When the cache is blank, deleteObject serves as both the empty starting document
                // and, below, the output document.
                if (symbolStr == null || symbolStr.trim().length() == 0) {
                    deleteObject.put("symbols", new JSONArray());
                    deleteObject.put("paletteSymbols", new JSONArray());
                    deleteObject.put("userSymbols", new JSONArray());
                    deleteObject.put("privateSketchSymbols", new JSONArray());
                    deleteObject.put("paletteSmartApps", new JSONArray());

                    symbolStr = deleteObject.toString();
                }
                JSONObject existingDataJObj = new JSONObject(symbolStr);
                // Symbols are identified by "id" alone; a delta entry replaces the cached entry
                // whose id matches ignoring case.
                JSONArray updatedSymbolArray = updateSketchDataForKey(existingDataJObj, objDeltaSketch, "symbols", new String[]{"id"});
                deleteObject.put("symbols", updatedSymbolArray);
                if (objDeltaSketch.has("symbols") && objDeltaSketch.getJSONArray("symbols") != null) {
                    // Only the delta's own entries are recorded in MdHash, not the merged array.
                    addSketchDataToMdHash(objDeltaSketch.getJSONArray("symbols"), "id", Md5HashItem.HashType.SYMBOLS);
                }
                // Palette symbols use the pair paletteId and symbolId as their key. Palette 4 with
                // symbol 19 becomes the key "4_19".
                JSONArray updatedPaletteSymboleArray = updateSketchDataForKey(existingDataJObj, objDeltaSketch, "paletteSymbols", new String[]{"paletteId", "symbolId"});
                deleteObject.put("paletteSymbols", updatedPaletteSymboleArray);
                JSONArray updatedUserSymboleArray = updateSketchDataForKey(existingDataJObj, objDeltaSketch, "userSymbols", new String[]{"symbolId", "smartAppId"});
                deleteObject.put("userSymbols", updatedUserSymboleArray);
                // Private symbols are keyed by "uniqueId", and their ids are also recorded in
                // MdHash under PRIVATESYMBOLS.
                JSONArray updatedPrivateSymbolsArray = updateSketchDataForKey(existingDataJObj, objDeltaSketch, "privateSketchSymbols", new String[]{"uniqueId"});
                deleteObject.put("privateSketchSymbols", updatedPrivateSymbolsArray);
                if (objDeltaSketch.has("privateSketchSymbols") && objDeltaSketch.getJSONArray("privateSketchSymbols") != null) {
                    addSketchDataToMdHash(objDeltaSketch.getJSONArray("privateSketchSymbols"), "uniqueId", Md5HashItem.HashType.PRIVATESYMBOLS);
                }
                JSONArray updatedPaletteSmartAppArray = updateSketchDataForKey(existingDataJObj, objDeltaSketch, "paletteSmartApps", new String[]{"paletteId", "smartAppUniqueId"});
                deleteObject.put("paletteSmartApps", updatedPaletteSmartAppArray);
                String symbolKey = "symbols";
                // Writes all five arrays together, replacing the whole symbols cache document.
                saveSketchDataForType(deleteObject, symbolKey);
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
                String error = e.getMessage();
            }
        }

        /**
         * Does nothing unless "sketchs" is present. Markups are imported by one SketchsRunnable
         * through a fresh executor.
         */
        private void importUpdatedMarkupData(JSONObject sketchObject) throws JSONException, IOException {
            if (!sketchObject.has("sketchs")) {
                return;
            }
            ImportExecutor exec = new ImportExecutor();
            exec.executeTask(new SketchsRunnable(sketchObject.getJSONArray("sketchs")));
        }

        /**
         * Each entry's key value is used as both identifier arguments of insertOrUpdateMdhash. The
         * finally block flushes and closes the repository even when reading an entry throws, so
         * rows queued before the failure still reach flushRows.
         */
        private void addSketchDataToMdHash(JSONArray jsonArray, String key, Md5HashItem.HashType hashType) throws JSONException, IOException {
            MdHashRepo mdHashRepo = new MdHashRepo();
            try {
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jObject = jsonArray.getJSONObject(i);
                    String uniqueId = jObject.optString(key);
                    mdHashRepo.insertOrUpdateMdhash(uniqueId, uniqueId, hashType);
                }

            } finally {
                mdHashRepo.flushRows();
                mdHashRepo.close();
            }
        }

        //Sync Deleted Data

        private void syncSketchDeletedData(JSONObject jObject) throws Exception {

            // optJSONObject returns null when "delete" is missing or is not an object, and then no
            // deletion runs. The order is symbols, then palettes, then markups.
            JSONObject deletedObject = jObject.optJSONObject("delete");

            if (deletedObject == null) {
                return;
            }

            //symbols
            syncDeletedSymbols(deletedObject);

            //palettes
            syncDeletedPalettes(deletedObject);
            syncDeletedMarkups(deletedObject);
        }

        /**
         * Does nothing when the palettes cache is blank. Palettes are removed by numeric "id",
         * user palettes by "paletteId". A side with nothing to delete keeps the cached array as it
         * is. The cache must hold both arrays, because getJSONArray throws otherwise. The result
         * overwrites the palettes cache.
         */
        private void syncDeletedPalettes(JSONObject deletedObject) throws JSONException, IOException {
            //Existing palette data from the local cache
            String palettesFile = Configuration.getCurrentAppZonePalettesDataCache();
            String palettesStr = SmartAppStorageService.getSketchData(palettesFile);
            if (palettesStr != null && palettesStr.trim().length() > 0) {
                JSONObject deletedPalatetes = new JSONObject(palettesStr);

                JSONArray extsingPalettesArr = null;
                JSONArray deletedPaletesArr = null;
                JSONArray updatedExistingPaletteArray = null;
                JSONArray existingUserPalettesArray = null;
                JSONArray deletedUserPaletesArray = null;
                JSONArray updatedUserPaletteDataArray = null;

                //Sync Delete
                if (!deletedObject.isNull("palettes")) {
                    extsingPalettesArr = deletedPalatetes.getJSONArray("palettes");
                    // Copied into a new list, so removals do not touch the parsed cache array.
                    List<JSONObject> paletteList = asList(extsingPalettesArr);
                    deletedPaletesArr = deletedObject.getJSONArray("palettes");
                    paletteList = deleteSketchData(deletedPaletesArr, paletteList, "id");
                    updatedExistingPaletteArray = new JSONArray(paletteList);

                } else {
                    updatedExistingPaletteArray = deletedPalatetes.getJSONArray("palettes");
                }
                if (!deletedObject.isNull("userPalettes")) {
                    existingUserPalettesArray = deletedPalatetes.getJSONArray("userPalettes");
                    List<JSONObject> userPaletteList = asList(existingUserPalettesArray);
                    deletedUserPaletesArray = deletedObject.getJSONArray("userPalettes");
                    userPaletteList = deleteSketchData(deletedUserPaletesArray, userPaletteList, "paletteId");
                    updatedUserPaletteDataArray = new JSONArray(userPaletteList);

                } else {
                    updatedUserPaletteDataArray = deletedPalatetes.getJSONArray("userPalettes");
                }
                savePalettesData(updatedExistingPaletteArray, updatedUserPaletteDataArray);
            }
        }

        /**
         * Builds a new symbols document from the cache, filtering each of the five arrays that has
         * deletions and copying the rest unchanged. A blank cache means nothing is written. The
         * rebuilt document replaces the symbols cache.
         */
        private void syncDeletedSymbols(JSONObject deletedObject) throws JSONException, IOException {
            JSONArray deletedSymbolsArr = null;
            JSONObject jsonObject = new JSONObject();
            String symbolFile = Configuration.getCurrentAppZoneSymbolsDataCache();
            String symbolstr = SmartAppStorageService.getSketchData(symbolFile);

            if (symbolstr != null && symbolstr.trim().length() > 0) {

                JSONObject existinSymbolDataJObj = new JSONObject(symbolstr);
                JSONArray updatedSymbolDataArray = null;
                JSONArray updatedPaletteSymboleDataArray = null;
                JSONArray updatedUserSymboleDataArray = null;


                JSONArray updatedPaletteSmartAppArray = null;
                if (!deletedObject.isNull("symbols")) {
                    List<JSONObject> symbolsList = asList(existinSymbolDataJObj.getJSONArray("symbols"));
                    deletedSymbolsArr = deletedObject.getJSONArray("symbols");
                    symbolsList = deleteSketchData(deletedSymbolsArr, symbolsList, "id");
                    updatedSymbolDataArray = new JSONArray(symbolsList);
                    jsonObject.put("symbols", updatedSymbolDataArray);

                } else {
                    updatedSymbolDataArray = existinSymbolDataJObj.getJSONArray("symbols");
                    jsonObject.put("symbols", updatedSymbolDataArray);
                }
                if (!deletedObject.isNull("userSymbols")) {

                    List<JSONObject> userSymbolsList = asList(existinSymbolDataJObj.getJSONArray("userSymbols"));
                    deletedSymbolsArr = deletedObject.getJSONArray("userSymbols");
                    for (int i = 0; i < deletedSymbolsArr.length(); i++) {
                        JSONObject jObject = deletedSymbolsArr.getJSONObject(i);
                        // User symbols are matched by the same key expression on the deleted and
                        // the cached side, and by smartAppId when the deleted entry has one,
                        // ignoring case. Only the first match is removed per deleted entry.
                        String key = !jObject.isNull("symbolId") ? jObject.getString("symbolId") : jObject.getString("smartAppId");

                        for (Iterator<JSONObject> iterator = userSymbolsList.iterator(); iterator.hasNext(); ) {
                            JSONObject currentObject = iterator.next();
                            // A cached entry with neither field gives a null key, and
                            // equalsIgnoreCase(null) is false, so that entry is never removed.
                            String currentKey = !currentObject.isNull("symbolId") ? currentObject.getString("symbolId") : currentObject.optString("smartAppId", null);

                            if (key.equalsIgnoreCase(currentKey) && (!jObject.has("smartAppId") || jObject.optString("smartAppId").equalsIgnoreCase(currentObject.optString("smartAppId")))) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                    updatedUserSymboleDataArray = new JSONArray(userSymbolsList);
                    jsonObject.put("userSymbols", updatedUserSymboleDataArray);

                } else {
                    updatedUserSymboleDataArray = existinSymbolDataJObj.getJSONArray("userSymbols");
                    jsonObject.put("userSymbols", updatedUserSymboleDataArray);
                }
                // Palette symbols are matched on both numeric symbolId and paletteId. Each deleted
                // pair removes at most the first matching cached entry.
                if (!deletedObject.isNull("paletteSymbols")) {
                    List<JSONObject> paletteSymbolsList = asList(existinSymbolDataJObj.getJSONArray("paletteSymbols"));
                    deletedSymbolsArr = deletedObject.getJSONArray("paletteSymbols");
                    for (int i = 0; i < deletedSymbolsArr.length(); i++) {
                        JSONObject paletteJObject = deletedSymbolsArr.getJSONObject(i);
                        long symbolId = paletteJObject.getLong("symbolId");
                        long paletteId = paletteJObject.getLong("paletteId");

                        for (Iterator<JSONObject> iterator = paletteSymbolsList.iterator(); iterator.hasNext(); ) {
                            JSONObject currentObject = iterator.next();
                            if (symbolId == currentObject.getLong("symbolId") && paletteId == currentObject.getLong("paletteId")) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                    updatedPaletteSymboleDataArray = new JSONArray(paletteSymbolsList);
                    jsonObject.put("paletteSymbols", updatedPaletteSymboleDataArray);

                } else {
                    updatedPaletteSymboleDataArray = existinSymbolDataJObj.getJSONArray("paletteSymbols");
                    jsonObject.put("paletteSymbols", updatedPaletteSymboleDataArray);
                }
                // Private symbols go through deleteData, which also deletes each removed symbol's
                // thumbnail file.
                if (deletedObject.has("privateSketchSymbols") && !deletedObject.isNull("privateSketchSymbols")) {
                    List<JSONObject> privateSymbolsList = asList(existinSymbolDataJObj.getJSONArray("privateSketchSymbols"));
                    deletedSymbolsArr = deletedObject.getJSONArray("privateSketchSymbols");
                    privateSymbolsList = deleteData(deletedSymbolsArr, privateSymbolsList, "uniqueId");
                    JSONArray updatedPrivateSymbolsArray = new JSONArray(privateSymbolsList);
                    jsonObject.put("privateSketchSymbols", updatedPrivateSymbolsArray);

                } else if (existinSymbolDataJObj.has("privateSketchSymbols") && !existinSymbolDataJObj.isNull("privateSketchSymbols")) {
                    // With nothing to delete, the cached private symbols are copied over only if
                    // present and non-null; otherwise the key is left out of the saved document.
                    updatedPaletteSymboleDataArray = existinSymbolDataJObj.getJSONArray("privateSketchSymbols");
                    jsonObject.put("privateSketchSymbols", updatedPaletteSymboleDataArray);
                }

                // Matched by smartAppUniqueId ignoring case, together with a numeric paletteId;
                // the first match is removed for each deleted entry.
                if (deletedObject.has("paletteSmartApps") && !deletedObject.isNull("paletteSmartApps")) {
                    List<JSONObject> paletteSmartAppsList = asList(existinSymbolDataJObj.getJSONArray("paletteSmartApps"));
                    deletedSymbolsArr = deletedObject.getJSONArray("paletteSmartApps");
                    for (int i = 0; i < deletedSymbolsArr.length(); i++) {
                        JSONObject paletteJObject = deletedSymbolsArr.getJSONObject(i);
                        String uniqueId = paletteJObject.optString("smartAppUniqueId");
                        long paletteId = paletteJObject.getLong("paletteId");
                        for (Iterator<JSONObject> iterator = paletteSmartAppsList.iterator(); iterator.hasNext(); ) {
                            JSONObject currentObject = iterator.next();
                            if (uniqueId != null && uniqueId.equalsIgnoreCase(currentObject
                                    .getString("smartAppUniqueId")) && paletteId == currentObject.getLong("paletteId")) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                    updatedPaletteSmartAppArray = new JSONArray(paletteSmartAppsList);
                    jsonObject.put("paletteSmartApps", updatedPaletteSmartAppArray);

                } else {
                    updatedPaletteSmartAppArray = existinSymbolDataJObj.getJSONArray("paletteSmartApps");
                    jsonObject.put("paletteSmartApps", updatedPaletteSmartAppArray);
                }

                // The saved document contains only the keys written above, and it fully replaces
                // the previous cache.
                saveSketchDataForType(jsonObject, "symbols");
            }
        }

        /**
         * Each entry needs "UniqueId" and "Page". The markup file for that sketch page is deleted
         * if it exists; a file that does not exist is simply skipped.
         */
        private void syncDeletedMarkups(JSONObject deletedObject) throws JSONException, IOException {
            if (deletedObject.isNull("sketchs")) {
                return;
            }
            JSONArray markupsArray = deletedObject.getJSONArray("sketchs");
            for (int i = 0; i < markupsArray.length(); i++) {
                JSONObject markupObj = markupsArray.getJSONObject(i);
                String sketchUniqueId = markupObj.getString("UniqueId");
                int pageNumber = markupObj.getInt("Page");
                if (sketchUniqueId == null) {
                    continue;
                }
                String markupFilePath = Configuration.getSketchMarkupFilePath(sketchUniqueId, null, pageNumber);
                File file = new File(markupFilePath);
                if (file.exists()) {
                    file.delete();
                }

            }
        }


        /**
         * Returns a new mutable list in the array's order, skipping elements that are not JSON
         * objects: [obj1, 3, obj2] becomes [obj1, obj2]. Callers can remove from the list without
         * changing the source array.
         */
        public static List<JSONObject> asList(final JSONArray ja) {
            final int len = ja.length();
            final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
            for (int i = 0; i < len; i++) {
                final JSONObject obj = ja.optJSONObject(i);
                if (obj != null) {
                    result.add(obj);
                }
            }
            return result;
        }

        /**
         * Returns the existing array for key (null if none) when the delta has no entry for key. When the delta holds the key but not
         * as an array, it is treated as an empty update. When the existing cache has no array for
         * the key, the delta array is returned unmerged.
         */
        private JSONArray updateSketchDataForKey(JSONObject existingData, JSONObject objDeltaSketchData, String key, String[] duplicateCheckKeys) throws JSONException {
            JSONArray updatedDataArray = existingData.optJSONArray(key);

            if (objDeltaSketchData.has(key)) {
                updatedDataArray = (objDeltaSketchData.optJSONArray(key) != null) ? objDeltaSketchData.getJSONArray(key) : new JSONArray();
                JSONArray extistingDataArray = (existingData.optJSONArray(key) != null) ? existingData.getJSONArray(key) : new JSONArray();
                if (extistingDataArray.length() > 0) {
                    // Once both sides are non-empty, the result comes out of a HashMap, so the
                    // cached order is not kept.
                    updatedDataArray = updateSketchData(extistingDataArray, updatedDataArray, duplicateCheckKeys);
                }
            }
            return updatedDataArray;
        }

        /**
         * Merges by identity: cached entries are indexed by their key, and each update replaces
         * the entry with the same key or is added as new. Keys ignore case, so an update with id
         * "B" replaces a cached "b". An empty update returns oldData itself. Duplicate keys within
         * oldData collapse to the last one.
         */
        public JSONArray updateSketchData(JSONArray oldData, JSONArray updatesObj, String[] duplicateCheckKeys) throws JSONException {
            if (updatesObj.length() == 0) {
                return oldData;
            }
            Map<String, JSONObject> oldDataMap = convertArrToMap(oldData, duplicateCheckKeys);
            for (int i = 0; i < updatesObj.length(); i++) {
                JSONObject updatedObj = updatesObj.getJSONObject(i);
                String keyForMap = getKeyForMap(updatedObj, duplicateCheckKeys);

                oldDataMap.put(keyForMap, updatedObj);
            }
            return convertMapToArr(oldDataMap);
        }

        /**
         * Every element must be an object holding the key fields. A later element with the same
         * key overwrites an earlier one.
         */
        private Map<String, JSONObject> convertArrToMap(JSONArray oldDataArr, String[] duplicateCheckKeys) throws JSONException {
            Map<String, JSONObject> oldDataMap = new HashMap<String, JSONObject>();
            if (oldDataArr == null && oldDataArr.length() == 0) {
                return oldDataMap;
            }
            for (int i = 0; i < oldDataArr.length(); i++) {
                JSONObject exisitingObj = oldDataArr.getJSONObject(i);
                String keyForMap = getKeyForMap(exisitingObj, duplicateCheckKeys);
                oldDataMap.put(keyForMap, exisitingObj);
            }
            return oldDataMap;
        }

        /**
         * Iterates map.values(), so the output order is HashMap order, not insertion order.
         */
        private JSONArray convertMapToArr(Map<String, JSONObject> map) {
            JSONArray updatedArr = new JSONArray();
            for (JSONObject jsonObject : map.values()) {
                updatedArr.put(jsonObject);
            }
            return updatedArr;
        }

        /**
         * Two key fields are joined with "_"; a single key field is used as it is. Either way the
         * result is lower-cased, so "AbC" and "abc" collide. getString throws JSONException when a
         * key field is missing.
         */
        private String getKeyForMap(JSONObject existingObject, String[] duplicateCheckKeys) throws JSONException {
            String keyForMap = "";
            if (duplicateCheckKeys.length > 1) {
                keyForMap = (existingObject.getString(duplicateCheckKeys[0]) != null && existingObject.getString(duplicateCheckKeys[1]) != null) ? existingObject.getString(duplicateCheckKeys[0]) + "_" + existingObject.getString(duplicateCheckKeys[1]) : (existingObject.getString(duplicateCheckKeys[0]) != null ? existingObject.getString(duplicateCheckKeys[0]) : existingObject.getString(duplicateCheckKeys[1]).toString());
            } else {
                keyForMap = existingObject.getString(duplicateCheckKeys[0]);
            }
            return keyForMap.toLowerCase();
        }

        /**
         * Appends every update to oldData in place, with no matching or de-duplication. The
         * returned value is the same array instance.
         */
        private JSONArray updateSketchData(JSONArray oldData, JSONArray updatesObj) throws JSONException {
            for (int i = 0; i < updatesObj.length(); i++) {
                JSONObject updatedObj = updatesObj.getJSONObject(i);

                oldData.put(updatedObj);
            }

            return oldData;
        }


        /**
         * Compares compareKey as a long. Each deleted entry removes at most the first match, so
         * old ids [3,5,5] with deleted [5] become [3,5]. An old entry without the key throws
         * JSONException.
         */
        public List<JSONObject> deleteSketchData(JSONArray deletedObj, List<JSONObject> oldDataArray, String compareKey) throws JSONException {
            for (int i = 0; i < deletedObj.length(); i++) {
                JSONObject deletedObject = deletedObj.getJSONObject(i);
                long deletedObjectId = deletedObject.getLong(compareKey);

                for (Iterator<JSONObject> iterator = oldDataArray.iterator(); iterator.hasNext(); ) {
                    JSONObject oldObj = iterator.next();
                    if (deletedObjectId == oldObj.getLong(compareKey)) {
                        iterator.remove();
                        break;
                    }
                }
            }
            return oldDataArray;
        }

        /**
         * Compares string ids ignoring case. Each match is removed from the list, its thumbnail
         * file is deleted, and the search moves on to the next deleted entry.
         */
        public List<JSONObject> deleteData(JSONArray deletedObj, List<JSONObject> oldDataArray, String compareKey) throws JSONException {
            for (int i = 0; i < deletedObj.length(); i++) {
                JSONObject deletedObject = deletedObj.getJSONObject(i);
                String deletedObjectId = deletedObject.getString(compareKey);

                for (Iterator<JSONObject> iterator = oldDataArray.iterator(); iterator.hasNext(); ) {
                    JSONObject oldObj = iterator.next();
                    String privateSketchUniqueId = oldObj.getString(compareKey);
                    if (deletedObjectId.compareToIgnoreCase(privateSketchUniqueId) == 0) {
                        iterator.remove();
                        deletPrivateSymbolImg(deletedObjectId);
                        break;
                    }
                }
            }
            return oldDataArray;
        }

        /**
         * Deletes the cached thumbnail for the given unique id if the file exists. The boolean
         * result of delete() is not checked.
         */
        public static void deletPrivateSymbolImg(String deleteSymbolUniqueId) throws JSONException {
            String fileName = Configuration.getCurrentZoneThumbnailCache(deleteSymbolUniqueId);
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }

        /**
         * Only "symbols" (any case) sets a path. Any other type passes a null path on to
         * saveSketchData.
         */
        public void saveSketchDataForType(JSONObject updatedDataObject, String type) throws IOException {
            String path = null;
            if (type.equalsIgnoreCase("symbols")) {
                path = Configuration.getCurrentAppZoneSymbolsDataCache();
            } else if (type.equalsIgnoreCase("palettes")) {
                // palettes are saved through savePalettesData
            }
            SmartAppStorageService.saveSketchData(updatedDataObject, path);
        }

        /**
         * Wraps both arrays into one object under "palettes" and "userPalettes" for the palettes
         * cache. Putting a null value in an org.json object removes that key, so a null array is
         * left out.
         */
        private void savePalettesData(JSONArray jPalettes, JSONArray jUserPalettes) throws JSONException, IOException {
            JSONObject deleteObject = new JSONObject();
            deleteObject.put("palettes", jPalettes);
            deleteObject.put("userPalettes", jUserPalettes);
            SmartAppStorageService.savePalettesCache(deleteObject);
        }


        /**
         * Applies grid view updates first, then deletions. Both "update" and "delete" are
         * required, and so is "update.gridViews".
         */
        public void initializeGridViewDataFromJson(JSONObject data) throws Exception {

            //Sync Update
            Log.d("GridView", "Sync Update");
            gridViewUpdatedData(data);

            //Sync Delete
            Log.d("GridView", "Sync Delete");
            gridViewDeletedData(data);
        }

        //Sync Updated Data
        private void gridViewUpdatedData(JSONObject jObject) throws Exception {

            JSONObject gridObject = jObject.getJSONObject("update");
            Log.d("IQM-PER", new Date() + " Before updating grid Views ");

            //GridViews
            ImportExecutor exec = new ImportExecutor();
            // Runs the grid view import as a single task through a fresh executor.
            exec.executeTask(new GridViewsRunnable(gridObject.getJSONArray("gridViews")));
        }

        //Sync Deleted Data
        private void gridViewDeletedData(JSONObject jObject) throws JSONException, IOException {

            JSONObject jDeletedObject = jObject.getJSONObject("delete");
            // Skips when "gridViews" is missing or JSON null.
            if (jDeletedObject.isNull("gridViews")) {
                return;
            }
            JSONArray jDeletedGridViews = jDeletedObject.getJSONArray("gridViews");
            GridViewRepo gRepo = new GridViewRepo();
            gRepo.deleteGridViewFromSync(jDeletedGridViews);
        }


        /**
         * Applies updates, then deletions. Within each phase the order is contacts, companies,
         * company locations, then users.
         */
        public void initializeUserAndCompaniesDataFromJson(JSONObject data) throws Exception {

            //Sync Update
            Log.i("User and Companies", "Sync Update");
            userAndCompaniesUpdatedData(data);


            //Sync Delete
            Log.i("User and Companies", "Sync Delete");
            userAndCompaniesDeletedData(data);
        }

        //user and companies SyncUpdate
        private void userAndCompaniesUpdatedData(JSONObject jObject) throws JSONException {
            // All four update arrays are required. A missing one throws, and the imports after it
            // do not run.
            JSONObject jUpdateObject = jObject.getJSONObject("update");
            Log.d("IQM-PER", new Date() + " Before updating contacts ");

            //for contacts
            ImportExecutor exec = new ImportExecutor();
            exec.executeTask(new ContactsRunnable(jUpdateObject.getJSONArray("contacts")));

            Log.d("IQM-PER", new Date() + " Before updating companies ");

            //for companies
            ImportExecutor exec1 = new ImportExecutor();
            exec1.executeTask(new CompanyRunnable(jUpdateObject.getJSONArray("companies")));


            Log.d("IQM-PER", new Date() + " Before updating companyLocations ");

            //for companyLocations
            ImportExecutor exec2 = new ImportExecutor();
            exec2.executeTask(new CompanyLocationRunnable(jUpdateObject.getJSONArray("companyLocations")));

            Log.d("IQM-PER", new Date() + " Before updating users ");

            //for users
            ImportExecutor exec3 = new ImportExecutor();
            exec3.executeTask(new UsersRunnable(jUpdateObject.getJSONArray("users")));
        }

        //user and companies SyncDeleted
        private void userAndCompaniesDeletedData(JSONObject jObject) throws JSONException, IOException {
            // The "delete" object is required; each of its four keys is optional.
            JSONObject jDeleteObject = jObject.getJSONObject("delete");
            syncDeletedContacts(jDeleteObject);
            syncDeletedCompanies(jDeleteObject);
            syncDeletedCompanyLocations(jDeleteObject);
            syncDeletedUsers(jDeleteObject);
        }

        private void syncDeletedContacts(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("contacts")) {
                return;
            }
            JSONArray jDeletedContacts = jDeleteObject.getJSONArray("contacts");
            ContactsRepo contactsRepo = new ContactsRepo();
            contactsRepo.deleteContact(jDeletedContacts);
        }

        private void syncDeletedCompanies(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("companies")) {
                return;
            }
            JSONArray jDeletedComapnies = jDeleteObject.getJSONArray("companies");
            CompanyRepo companyRepo = new CompanyRepo();
            companyRepo.deleteCompany(jDeletedComapnies);
        }

        private void syncDeletedCompanyLocations(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("companyLocations")) {
                return;
            }
            JSONArray jDeletedCompanyLocations = jDeleteObject.getJSONArray("companyLocations");
            CompanyLocationsRepo companyLocationsRepo = new CompanyLocationsRepo();
            companyLocationsRepo.deleteCompanyLocation(jDeletedCompanyLocations);
        }

        private void syncDeletedUsers(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("users")) {
                return;
            }
            JSONArray jDeletedUsers = jDeleteObject.getJSONArray("users");
            UserRepo userRepo = new UserRepo();
            userRepo.deleteUser(jDeletedUsers);
        }


        /**
         * Applies team member and calendar event updates first, then their deletions.
         */
        public void initializeProjectEventsAndMembersDataFromJson(JSONObject data) throws Exception {

            //Sync Update
            Log.i("ProjectEvents and members", "Sync Update");
            projectEventsAndMembersUpdatedData(data);


            //Sync Delete
            Log.i("ProjectEvents and members", "Sync Delete");
            projectEventsAndMembersDeletedData(data);
        }

        //project events and members SyncUpdate
        private void projectEventsAndMembersUpdatedData(JSONObject jObject) throws JSONException {
            // Both "projectTeamMembers" and "projectCalendarEvents" are required in "update".
            JSONObject jUpdateObject = jObject.getJSONObject("update");
            Log.d("IQM-PER", new Date() + " Before updating projectTeamMembers ");

            //for projectTeamMembers
            ImportExecutor exec = new ImportExecutor();
            exec.executeTask(new ProjectTeamMembersRunnable(jUpdateObject.getJSONArray("projectTeamMembers")));

            Log.d("IQM-PER", new Date() + " Before updating ProjectCalendarEvents ");

            //for ProjectCalendarEvents
            ImportExecutor exec1 = new ImportExecutor();
            exec1.executeTask(new ProjectCalendarEventsRunnable(jUpdateObject.getJSONArray("projectCalendarEvents")));
        }

        //project events and members SyncDeleted
        private void projectEventsAndMembersDeletedData(JSONObject jObject) throws JSONException, IOException {
            // Both deletion keys are optional, because the helpers use isNull.
            JSONObject jDeleteObject = jObject.getJSONObject("delete");
            syncDeletedProjectTeamMembers(jDeleteObject);
            syncDeletedProjectCalendarEvents(jDeleteObject);
        }

        private void syncDeletedProjectTeamMembers(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("projectTeamMembers")) {
                return;
            }
            JSONArray jDeletedProjectTeamMembers = jDeleteObject.getJSONArray("projectTeamMembers");
            ProjectTeamMembersRepo projectTeamMembersRepo = new ProjectTeamMembersRepo();
            projectTeamMembersRepo.deleteProjectTeamMember(jDeletedProjectTeamMembers);
        }

        private void syncDeletedProjectCalendarEvents(JSONObject jDeleteObject) throws JSONException, IOException {
            if (jDeleteObject.isNull("projectCalendarEvents")) {
                return;
            }
            JSONArray jDeletedPrjCalendarEvent = jDeleteObject.getJSONArray("projectCalendarEvents");
            ProjectCalendarEventRepo pCalendarEventRepo = new ProjectCalendarEventRepo();
            pCalendarEventRepo.deleteProjectCalendarEvent(jDeletedPrjCalendarEvent);
        }

        /**
         * Builds an id-to-name map from each array, so a later entry with the same id overwrites
         * the earlier name. It then rebuilds the array as {id, name} objects in HashMap order. Ids
         * must parse as int, otherwise NumberFormatException propagates. An element without id or
         * name is skipped after its stack trace is printed. The array is rebuilt for each key and
         * only the last one built is returned; with no keys the result is null.
         */
        public JSONArray removedDublicatePaletteKeyValue(JSONObject jsonObj) {
            Map<String, String> map = new HashMap<>();
            Iterator<?> keys = jsonObj.keys();
            JSONArray jArray = null;
            while (keys.hasNext()) {
                map.clear();
                String key = (String) keys.next();
                JSONArray paletteArray = null;
                try {
                    paletteArray = jsonObj.getJSONArray(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                for (int i = 0; i < paletteArray.length(); i++) {
                    JSONObject jaOb = null;
                    try {
                        jaOb = new JSONObject(paletteArray.get(i).toString());

                        map.put(jaOb.getString("id"), jaOb.getString("name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                JSONObject jsonObj1 = new JSONObject(map);


                Iterator hmIterator = map.keySet().iterator();
                jArray = new JSONArray();
                while (hmIterator.hasNext()) {
                    String k = hmIterator.next().toString();
                    String v = map.get(k);

                    JSONObject jb = new JSONObject();
                    try {
                        jb.put("id", Integer.parseInt(k));
                        jb.put("name", v);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    jArray.put(jb);
                }
            }
            return jArray;
        }


        private JSONArray updatePaletteSymboleData(JSONArray oldData, JSONArray updatesObj) throws JSONException {
            if (updatesObj.length() == 0) {
                return oldData;
            }

            for (int j = oldData.length() - 1; j >= 0; j--) {
                JSONObject currentObj = oldData.getJSONObject(j);
                for (int i = 0; i < updatesObj.length(); i++) {
                    JSONObject updatedObj = updatesObj.getJSONObject(i);

                    if (currentObj.getInt("paletteId") == updatedObj.getInt("paletteId")) {
                        oldData.remove(j);
                        break;
                    }
                }
            }
            for (int i = 0; i < updatesObj.length(); i++) {
                JSONObject updatedObj = updatesObj.getJSONObject(i);
                oldData.put(updatedObj);
            }

            return oldData;
        }
    }
}
