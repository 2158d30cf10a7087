/*
 * Runs queued background jobs that pull pending downloads recorded in the local hash repository.
 * These are item streams and thumbnails in parallel batches, one BIM file at a time, and offline
 * map tiles fetched chunk by chunk. onHandleWork dispatches on the intent action. On servers at
 * 17.3 or above, the stream path first hands over to tile downloading while tiles are pending or
 * missing. Completion callbacks update notifications and the repository, then re-enqueue the job
 * or start the next tile item. This repeats until nothing remains or the static canRun flag is
 * cleared.
 */
package com.weltavia.iqmobile.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.weltavia.BackgroundTask.BackgroundDeviceEventService;
import com.weltavia.HelperClass.AppNotificationHelper;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.SmartItemRepo;
import com.weltavia.iq3dviewer.IQ3DViewerCallback;
import com.weltavia.iq3dviewer.iqbim.service.IQBIMOnlineService;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.Md5HashItem;
import com.weltavia.service.ClientService;
import com.weltavia.service.Configuration;
import com.weltavia.service.ImportServices.ImportExecutor;
import com.weltavia.service.tasks.SetAppState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PullServiceDownloadStreams extends JobIntentService {
    /**
     * Progress record for the current map-tile item. downloadMbTiles builds it from the item's
     * stream id, and it is passed along with each chunk request. isDownloadStarted limits the
     * DownloadStarted event to one send per record.
     */
    public class MapTileStatus{
        public String mTileKey;
        public String requestId;
        public long fileSize;
        public int totalNoOfChunks;
        public boolean isDownloadStarted;
    }

    // Actions to be done...
    private static final String ACTION_DOWNLOAD_STREAMS = "com.weltavia.iqmobile.core.PullServiceDownloadStreams";
    /**
     * Action routed to downloadMbTiles, which takes its work from the repository rather than from
     * the intent's id extra.
     */
    private static final String ACTION_DOWNLOAD_MBTILES = "com.weltavia.iqmobile.core.action.downloadmbtiles";

    // Parameters to be passed into the service...
    private static final String EXTRA_PARAM_IDS = "com.weltavia.iqmobile.core.extra.ids";

    /**
     * Single notification slot shared by the stream, thumbnail and BIM messages, so each update
     * replaces the previous one.
     */
    public static final int MY_NOTIFICATION_ID = 2;
    /**
     * Separate slot for the offline map cache start and completion messages.
     */
    public static final int OFFLINE_MAP_NOTIFICATION = 101;

    /**
     * Config string of the latest stream job, kept so callbacks can re-enqueue the next round with
     * the same configuration.
     */
    private String _configString = null;
    /**
     * Replaced each time downloadMbTiles finds a pending item; otherwise it keeps the previous
     * item's record.
     */
    private MapTileStatus mMapTileStatus;
    /**
     * Limit on default-tile polls that return a status. Once it is reached, tiles are treated as
     * downloaded and streams proceed.
     */
    private final int MBTILES_POLLING_COUNT = 10;
    private final int FIFTEEN_SECONDS = 1000 * 15;
    /**
     * Static and volatile so a stop request from another thread is seen by batch callbacks
     * deciding whether to queue another round.
     */
    private static volatile boolean canRun = true;

    public static final String TAG = "PullServiceDownloadStreams";

    /**
     * Argument to IQUtils.split for breaking a bucket of stream items into lists, each run as its
     * own DownloadIconsThread.
     */
    final int NoOfThreadsToSpawn = 5; //default no of threads to spawn.
    /**
     * Value returned by downloadDefaultMbTilesForIds. Callbacks set it false on success and true
     * when polling gives up, and it keeps its last value between calls.
     */
    boolean statusFlag = true;
    /**
     * Static count of default-tile polls answered with a status instead of success. It resets on
     * success or when the callback's app-state check matches.
     */
    public static int mPollingCount = 0;

    public PullServiceDownloadStreams() {
        super();
    }

    /**
     * Starts this service to perform action Download Streams
     *
     * @see JobIntentService
     */
    public static void startActionStreamDownload(Context context, String param) {
        Intent intent = new Intent(context, PullServiceDownloadStreams.class);
        intent.setAction(PullServiceDownloadStreams.ACTION_DOWNLOAD_STREAMS);
        intent.putExtra(PullServiceDownloadStreams.EXTRA_PARAM_IDS, param);
        // Uses the same job id as the map-tile starter, so both actions are queued to this service
        // under one id.
        enqueueWork(context, PullServiceDownloadStreams.class, Constants.JOB_ID_PULL_STREAMS, intent);
    }

    /**
     * Starts this service to perform action Download MbTiles
     *
     * @see JobIntentService
     */
    public static void startActionMbTilesDownload(Context context, String param) {
        Intent intent = new Intent(context, PullServiceDownloadStreams.class);
        intent.setAction(PullServiceDownloadStreams.ACTION_DOWNLOAD_MBTILES);
        intent.putExtra(PullServiceDownloadStreams.EXTRA_PARAM_IDS, param);
        enqueueWork(context, PullServiceDownloadStreams.class, Constants.JOB_ID_PULL_STREAMS, intent);
    }

    public static void stopActionStreamDownload(Context context) {
        // Only clears the flag. Batches already running still finish, but a round whose last batch
        // completes afterwards queues no further job.
        canRun = false; //Signal to stop downloading...
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Null intents and unrecognised actions fall through and do nothing.
        if (intent != null) {
            final String action = intent.getAction();
            Log.d("pull service ++++ ", action);
            if (ACTION_DOWNLOAD_STREAMS.equals(action)) {
                // Re-armed for every new stream job, so an earlier stop does not suppress the
                // rounds this job queues.
                canRun = true;
                final String param = intent.getStringExtra(EXTRA_PARAM_IDS);
                handleActionDownloadStreams(param);
                return;
            }

            if (ACTION_DOWNLOAD_MBTILES.equals(action)) {
                downloadMbTiles();
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handle action Download Streams in the provided background thread with the provided
     * parameters.
     */
    private void handleActionDownloadStreams(String configString) {
        // Stored before loading so later rounds reuse it. A load failure is only logged, and
        // downloading still proceeds.
        _configString = configString;
        try {
            Log.d("Download+++CFG", configString);
            Configuration.loadFromConfigString(getApplicationContext(), _configString);
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
        downloadStreamForIds();
    }

    private void downloadMbTiles(){
        // When pulling is not allowed, the tiles are flagged as downloaded, so the stream path no
        // longer waits on them.
        if(!Configuration.canPullData()){
            Configuration.setIsMbTilesDownloaded(true);
            return;
        }
        SmartItemRepo itemRepo = new SmartItemRepo();
        // Fetches at most one pending MB-tiles item; its stream id names the first chunk to
        // request.
        List<Md5HashItem> mbtilesRecordToDownload = itemRepo.getNextBucketOfItemsToDownload(1, Md5HashItem.HashType.HASH_MB_TILES.ordinal());
        final List<String> icons = new ArrayList<String>();
        // Starts empty here; the chunk callback later fills this same list with the next chunk
        // key.
        final List<String> mbtiles = new ArrayList<String>();
        for (Md5HashItem item : mbtilesRecordToDownload) {
            if(item != null) {
                icons.add(item.getStreamId());
            }
        }

        if(icons.size() > 0 || mbtiles.size() > 0){
            mMapTileStatus = new MapTileStatus();
            // A stream id such as "area_3.zip" splits at its last underscore: the key becomes
            // "area" and the text before the first dot gives totalNoOfChunks 3. An id without an
            // underscore is used as the key, and the chunk count stays 0.
            if (icons.get(0).lastIndexOf("_") >= 0) {
                mMapTileStatus.mTileKey = icons.get(0).substring(0, icons.get(0).lastIndexOf("_"));
                String chunk = icons.get(0).substring(icons.get(0).lastIndexOf("_")+1);
                mMapTileStatus.totalNoOfChunks = Integer.parseInt(chunk.split("\\.")[0]);
            } else {
                mMapTileStatus.mTileKey = icons.get(0);
            }
            // A fresh request id per item ties the DownloadStarted event to this download.
            mMapTileStatus.requestId = UUID.randomUUID().toString();
        }

        // Called even when nothing is pending. The empty lists then make downloadMbTilesForIds
        // post the completion notice and set the downloaded flag.
        downloadMbTilesForIds(icons, mbtiles);
    }

    private void downloadStreamForIds() {
        try {
            SmartItemRepo itemRepo = new SmartItemRepo();

            // For servers at 17.3 or above, streams wait until tile downloading is flagged
            // complete.
            if (IQUtils.GetServerVersionAsDouble() >= 17.3f) {
                if (!Configuration.isMbTilesDownloaded()) {
                    //Wait till Mb.tiles get Downloaded
                    return;
                }
                else
                {
                    // Pending tile items take priority: the completion flag is cleared and the
                    // tile download starts instead of streams, ending this job.
                    int noOfItemsToBeDownloaded = itemRepo.getTotalMBTilesItemsToDownload();
                    boolean mbFileExists = new File(Configuration.getCurrentZoneDefaultRegionTilesPath()).exists();
                    if(noOfItemsToBeDownloaded > 0){
                        Configuration.setIsMbTilesDownloaded(false);
                        downloadMbTiles();
                        return;
                    }
                    else{
                        // With no pending tile items but no default region tiles file on disk, the
                        // default tiles are requested. Streams continue only if that call returns
                        // false.
                        if(!mbFileExists){
                            //Download Default MbTiles
                            if (downloadDefaultMbTilesForIds())
                                return;
                        }
                    }
                }
            }
            // Captured for the callbacks, which re-enqueue this service after a round finishes.
            final Context context = getBaseContext();
            // Each round takes up to 25 items of hash type 0 plus at most one BIM file; the BIM
            // file is handled only when no stream items are returned.
            List<Md5HashItem> streamIdsToDownload = itemRepo.getNextBucketOfItemsToDownload(25, 0);
            List<Md5HashItem> bimFileStreamIds = itemRepo.getNextBucketOfItemsToDownload(1, Md5HashItem.HashType.BIM_FILES.ordinal());
            if (streamIdsToDownload.size() > 0) {
                final List<List<Md5HashItem>> batchLists = IQUtils.split(streamIdsToDownload, NoOfThreadsToSpawn);

                TaskExecutionCallback callBack = new TaskExecutionCallback() {
                    // Starts at the number of batch lists and drops only on successful callbacks.
                    // A failed or offline batch leaves it above zero, so that round queues no
                    // follow-up job.
                    int callBackCounter = batchLists.size();

                    @Override
                    public void onCompleted(boolean success, JSONObject downloadResponse, int tag, Throwable ex) {
                        try {
                            // The remaining count is re-read on every callback so the notification
                            // shows current progress.
                            int noOfItemsToBeDownloaded = itemRepo.getNoOfItemsToBeDownloaded(-1);
                            if (!success || !NetworkUtils.isConnected()) {
                                buildNotification(String.format(" %s Stream/Thumbnail to be downloaded",
                                        noOfItemsToBeDownloaded), "Item Streams/Thumbnails", false, 0, 0, true, MY_NOTIFICATION_ID);
                            }
                            else {
                                callBackCounter--;
                                buildNotification(String.format("Download in progress, %s remaining...",
                                        noOfItemsToBeDownloaded), "Item Streams/Thumbnails", false, 20,
                                        noOfItemsToBeDownloaded, true, MY_NOTIFICATION_ID);
                                // All batches done: queue the next round
                                if (callBackCounter <= 0 && canRun)
                                    startActionStreamDownload(context, _configString);
                            }
                        } catch (Exception e) {
                            Log.e("dowload strms inner***", e.getMessage(), e);
                            Log.e(TAG, "Exception", e);
                        }
                    }
                };
                ImportExecutor executor = new ImportExecutor();
                for (List<Md5HashItem> batchList : batchLists) {
                    // An offline check runs per batch; offline batches are reported as failures at
                    // once instead of being started.
                    if (!NetworkUtils.isConnected()) {
                        callBack.onCompleted(false, null, 100, null);
                    } else {
                        executor.executeTask(new DownloadIconsThread(batchList, "All files", callBack));
                    }
                }
            } else if (bimFileStreamIds.size() > 0) {
                IQ3DViewerCallback.TaskExecutionCallback callBack = new IQ3DViewerCallback.TaskExecutionCallback() {
                    @Override
                    public void onCompleted(boolean success, JSONObject downloadResponse, Throwable ex) {
                        // Marks the BIM item as success or failure by the result, then queues
                        // another round in either case, so the loop moves on.
                        new SmartItemRepo().updateSyncStatusForMdHashSuccessfullyDownloaded(bimFileStreamIds,
                                null,
                                (success ? Md5HashItem.DownloadStatus.SUCCESS.ordinal() : Md5HashItem.DownloadStatus.FAILURE.ordinal()));
                        int noOfItemsToBeDownloaded = itemRepo.getNoOfItemsToBeDownloaded(Md5HashItem.HashType.BIM_FILES.ordinal());
                        if (success)
                            buildNotification(String.format("Download in progress, %s remaining...",
                                    noOfItemsToBeDownloaded), "BIM Files", false, 20,
                                    noOfItemsToBeDownloaded, true, MY_NOTIFICATION_ID);
                        else
                            buildNotification(String.format(" %s Stream/Thumbnail to be downloaded",
                                    noOfItemsToBeDownloaded), "BIM Files", false, 0, 0, true, MY_NOTIFICATION_ID);
                        startActionStreamDownload(context, _configString);
                    }
                };
                IQBIMOnlineService onlineService = IQBIMOnlineService.getOnlineService();
                onlineService.downloadBIMFilesForId(false, bimFileStreamIds.get(0).getStreamId(), callBack);

            } else {
                // Nothing of either kind remains: a final notice is posted and no further job is
                // queued.
                buildNotification("Download complete", "Item Streams/Thumbnails", false, 0, 0, true, MY_NOTIFICATION_ID);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

    /**
     * Requests one tile chunk. A key in hashMbTiles, set by the chunk callback, takes priority
     * over the item id in hashIcons.
     */
    private void downloadMbTilesForIds(List<String> hashIcons, List<String> hashMbTiles) {
        try {
            JSONObject data = new JSONObject();
            // Both lists empty means no tile item was pending. Completion is reported and the
            // stream path is released, and data stays empty so no request is sent.
            if (hashIcons.size() <= 0 && hashMbTiles.size() <= 0 ) {
                buildNotification("", "Offline Map Cache completed", false, 0, 0, false,
                        OFFLINE_MAP_NOTIFICATION);
                Configuration.setIsMbTilesDownloaded(true);
            }
            else {
                buildNotification("", "Offline Map Cache started", false, 0, 0, false,
                        OFFLINE_MAP_NOTIFICATION);
                if(hashMbTiles.size() > 0)
                    data.put("key", hashMbTiles.get(0));
                else
                    data.put("key", hashIcons.get(0));
                // Sends DownloadStarted once per MapTileStatus, on its first chunk request.
                if (mMapTileStatus != null && !mMapTileStatus.isDownloadStarted) {
                    mMapTileStatus.isDownloadStarted = true;
                    BackgroundDeviceEventService.sendTimeSyncEvent(10, "DownloadStarted", mMapTileStatus.requestId, mMapTileStatus.mTileKey, 0);
                }
            }

            TaskExecutionCallback callBack = new TaskExecutionCallback() {
                @Override
                public void onCompleted(boolean success, JSONObject downloadResponse, int tag, Throwable ex) {
                    try {
                        String[] splitter;
                        String pattern = "_"; //Separator to split the chunk key set
                        String separatorForZipExt = ".";
                        // The response's key field gives the chunk that was requested and drives
                        // the next step.
                        String key = downloadResponse.getString("key");
                        // Keys with an underscore after the first character are handled as
                        // chunked; other keys finish the item directly.
                        if (key.indexOf("_") > 0 ) {
                            String mapTilesKey = key.substring(0, key.lastIndexOf("_"));
                            String chunkNo = key.substring(key.lastIndexOf("_") + 1);
                            splitter = chunkNo.split("\\" + separatorForZipExt); //Split to get actual chunk no sans extension .zip
                            int index = Integer.parseInt(splitter[0]);
                            // After "area_3.zip" succeeds, index 3 becomes 2 and "area_2.zip" is
                            // requested next, with the chunk count dropping by one each step. This
                            // repeats until chunk 0.
                            if (index > 0 & success) {
                                // Chunks are fetched in descending order; request the previous one
                                String nextChunk = String.format("%s%s%s%s", mapTilesKey, pattern, --index, separatorForZipExt + "zip");
                                hashMbTiles.clear();
                                hashMbTiles.add(nextChunk);
                                if(mMapTileStatus != null)
                                    mMapTileStatus.totalNoOfChunks = mMapTileStatus.totalNoOfChunks - 1;
                                downloadMbTilesForIds(hashIcons, hashMbTiles);
                            }
                            else {
                                // Chunk 0 or a failure ends this item. Its status is stored by the
                                // result, and downloadMbTiles picks the next pending item.
                                SmartItemRepo itemRepo = new SmartItemRepo();
                                itemRepo.updateSyncStatusForMdHashSuccessfullyDownloaded(null, hashIcons,
                                        (success ? Md5HashItem.DownloadStatus.SUCCESS.ordinal() : Md5HashItem.DownloadStatus.FAILURE.ordinal()));
                                downloadMbTiles();
                            }
                        } else {
                            SmartItemRepo itemRepo = new SmartItemRepo();
                            itemRepo.updateSyncStatusForMdHashSuccessfullyDownloaded(null, hashIcons,
                                    (success ? Md5HashItem.DownloadStatus.SUCCESS.ordinal() : Md5HashItem.DownloadStatus.FAILURE.ordinal()));
                            downloadMbTiles();
                        }
                    } catch (JSONException e) { e.getMessage();}
                }
            };

            // A request is sent only when a key was put in data, meaning a tile item was pending.
            if(data.length() > 0)
                new ClientService.AnyConnectService.AppzoneConnectService().downloadMbTiles(data, "mbtiles", false, mMapTileStatus, callBack);
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

    /**
     * Requests the default tile set and returns statusFlag. The stream path uses it to decide
     * whether to stop before downloading streams.
     */
    private boolean downloadDefaultMbTilesForIds() {

            // At the poll limit, no request is made: tiles are flagged done and false lets streams
            // continue.
            if(mPollingCount >= MBTILES_POLLING_COUNT) {
                Configuration.setIsMbTilesDownloaded(true);
                return false;
            }
            try {
                TaskExecutionCallback callBack = new TaskExecutionCallback() {
                    @Override
                    public void onCompleted(boolean success, JSONObject downloadResponse, int tag, Throwable ex) {
                        // When installation is complete and the app state is ZONECENTRAL, or after
                        // a database refresh, the result is ignored and the poll count resets.
                        if ((Configuration.getAppInstallState() == Constants.AppInstallState.INSTALL_STATE_COMPLETE.ordinal() &&
                                SetAppState.APP_STATE == Constants.AppState.ZONECENTRAL.getValue()) ||
                                Configuration.isDatabaseRefreshed()) {
                            mPollingCount = 0;
                            return;
                        }
                        if (success) {
                            mPollingCount = 0;
                            Configuration.setIsMbTilesDownloaded(true);
                            statusFlag = false;
                        }
                        else if(downloadResponse != null && downloadResponse.has("status")){
                            try {
                                downloadResponse.getString("status");
                                mPollingCount++;
                                if(mPollingCount >= MBTILES_POLLING_COUNT) {
                                    statusFlag = true;
                                    Configuration.setIsMbTilesDownloaded(true);
                                }
                                else{
                                    // Poll again after a delay
                                    Thread.sleep(FIFTEEN_SECONDS);
                                    // Runs after a 15-second sleep on the thread that delivered
                                    // the callback, issuing a new request with a new callback.
                                    downloadDefaultMbTilesForIds();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Exception", e);
                            }
                        }
                    }
                };
                new ClientService.AnyConnectService.AppzoneConnectService().downloadDefaultMbTiles(false, callBack);
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
            }
        // Read right after the request is issued, so it reflects what the callbacks had set by
        // then, or the value left by an earlier call.
        return statusFlag;
    }

    /**
     * Building Notification
     *
     * @param message message displayed in the notification bar
     * @param title title of the notification
     * @param ongoing not used
     * @param progress progress status of the async task
     * @param max maximum length of progress bar
     * @param showProgress indeterminate state of progress bar
     * @param notificationId instance identifier for notification
     **/
    private void buildNotification(String message, String title, boolean ongoing, int progress, int max, boolean showProgress, int notificationId) {
        AppNotificationHelper notificationHelper =
                AppNotificationHelper.getInstance(getApplicationContext());
        notificationHelper.notify(notificationId,
                notificationHelper.getNotificationStream(title, message, progress, max, showProgress));
        // In ZONECENTRAL state the stream slot is cancelled right after posting, whichever
        // notification id was just used.
        if(SetAppState.APP_STATE == Constants.AppState.ZONECENTRAL.getValue())
            IQUtils.cancelNotification(MY_NOTIFICATION_ID);
    }



    NotificationManager notificationManager;
    Notification myNotification;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
