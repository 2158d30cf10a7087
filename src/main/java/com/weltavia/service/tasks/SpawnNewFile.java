/*
 * Creates a new image file in the queued-files location and registers a content page for it, using
 * the first object of the request data. The source depends on which keys are set, checked in this
 * order. With a metadata field name, the zone's default metadata file is copied, or a blank sketch
 * is made if that file does not exist. With a Base64 "stream", the image is decoded and saved.
 * With captureAndSaveScreen, the screen is captured after permission is granted and the result is
 * reported later through the callback. In every other case a blank sketch is made. After the
 * branch, a content page is created for the returned id, except in the capture branch, which
 * creates its own page once the capture has been saved.
 */
package com.weltavia.service.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.weltavia.R;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ContentPageHelper;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQScreenCapture;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.livelink.ui.menu.livelinkmenu.LiveLinkMenuPresenter;
import com.weltavia.service.Configuration;
import com.weltavia.service.ImageService;
import com.loopj.android.http.Base64;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpawnNewFile extends BaseTask{

    /**
     * Template image that blankSketchImage resolves through
     * Configuration.getMobileClientImgFolder, then resizes and saves under a fresh id.
     */
    private static final String IMAGE_NAME = "empty_sketch.png";
    /**
     * Returns FAIL unless one of the branches below sets SUCCESS. The capture branch returns
     * SUCCESS at once, before any capture exists, and reports the real outcome through param's
     * callback context.
     */
    @Override
    protected ExecutionResult<JSONObject> executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult<JSONObject> result = new ExecutionResult<JSONObject>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (data != null) {
            // org.json's getJSONObject throws a JSONException instead of returning null when
            // element 0 is missing or is not an object, and executeCommand passes that exception
            // on to its caller.
            JSONObject messageData = data.getJSONObject(0);
             if (messageData != null) {

                    // This id is made before the branch is chosen. It names the queued file and
                    // the thumbnail, and it is the "id" of obj. Both blank-sketch branches discard
                    // it, because blankSketchImage creates and returns its own id.
                    final UUID desicionPanelImageFileId = UUID.randomUUID();
                    final String stream_new_file_path = com.weltavia.service.Configuration.getQueuedFilePath(desicionPanelImageFileId.toString());
                    JSONObject obj=new JSONObject();
                    obj.put("id",desicionPanelImageFileId.toString());
                 // Missing keys become null here, and width and height become 0. Because of this,
                 // each branch test below checks for null or empty.
                 String metadataFieldName = messageData.has("metadataFieldName") ? messageData.getString("metadataFieldName") : null ;
                 String msgData = messageData.has("stream") ? messageData.getString("stream") : null ;
                 int width = messageData.has("width") ? messageData.getInt("width") : 0 ;
                 int height = messageData.has("height") ? messageData.getInt("height") : 0 ;
                 String desicionPanelUniqueId = messageData.has("id") ? messageData.getString("id") : null ;
                 // optBoolean gives false when the key is missing, so the boxed value is never
                 // null when it is unboxed at the capture test.
                 Boolean captureAndSaveScreen = messageData.optBoolean("captureAndSaveScreen");
                 // optString gives "" when the key is missing. An empty or blank parentId makes
                 // the new page its own parent when the page is created.
                 String parentId = messageData.optString("parentId");
                 boolean pageAfterCapture = false;

                 // The metadata field name takes priority over both stream and
                 // captureAndSaveScreen.
                 if (metadataFieldName!=null && !metadataFieldName.isEmpty()) {
                     // The path is keyed by the request's "id" value, which is null when the key
                     // is absent.
                     String metadataFile = Configuration.getCurrentZoneDefaultMdFile(desicionPanelUniqueId);
                     File file = new File(metadataFile);
                     if(file.exists()){
                         // Unlike the stream and capture branches, this branch writes only to the
                         // queued path and the thumbnail. Nothing is copied into the zone's
                         // streams folder.
                         IQUtils.copyFile(file.getAbsolutePath(),stream_new_file_path);
                         IQUtils.saveThumbnail(stream_new_file_path, desicionPanelImageFileId.toString());
                         result.setStatus(ExecutionStatus.SUCCESS);
                         result.setData(obj);
                         result.setMessage("Unknown");
                     }else{
                         //create empty Desicion panel
                         result.setStatus(ExecutionStatus.SUCCESS);
                         // The page created below uses the id inside this object, which is not
                         // desicionPanelImageFileId.
                         result.setData(blankSketchImage(width,height));
                     }
                 }  else if (msgData != null && !messageData.getString("stream").isEmpty()) {

                        // The "stream" value is read again here, even though msgData already holds
                        // the same string.
                        final byte[] imageByteArray = Base64.decode(messageData.getString("stream"), Base64.DEFAULT);
                        Bitmap bitmapStream = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
                        // run() is called directly, so the bitmap is written before the copy and
                        // the thumbnail step read the file.
                        new ImageService.SaveBitmapToFile(bitmapStream, stream_new_file_path).run();
                        // The target has no extension: it is the streams folder, "/", and the id,
                        // for example ".../streams/<uuid>".
                        final String stream_new_image_target_path = String.format("%s/%s", Configuration.getCurrentZoneSmartItemStreamsFolder(), desicionPanelImageFileId.toString());
                        IQUtils.copyFile(stream_new_file_path,stream_new_image_target_path);
                        IQUtils.saveThumbnail(stream_new_file_path, desicionPanelImageFileId.toString());
                        result.setData(obj);
                        result.setStatus(ExecutionStatus.SUCCESS);
                        result.setMessage("Unknown");
                    } else if (captureAndSaveScreen) {
                     // Its content page is made once the capture and its thumbnail are saved.
                     pageAfterCapture = true;
                     // SUCCESS and obj are set before permission is even asked for, so the caller
                     // receives the id at once.
                     result.setStatus(ExecutionStatus.SUCCESS);
                     result.setData(obj);
                     result.setMessage("Unknown");
                     // Only one of the two callbacks answers the request: onFailure reports a
                     // denied permission, and onSuccess starts the capture.
                     IQMobile.appMobile.getPermissionForScreenCapture(new LiveLinkMenuPresenter.MediaProjectionCallback() {
                         @Override
                         public void onSuccess(Intent intent) {
                             MediaProjectionManager mediaProjectionManager = 
                                     (MediaProjectionManager) IQMobile.appMobile.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

                             // Builds the projection from the permission intent, passing RESULT_OK
                             // as the result code that the projection manager expects.
                             final MediaProjection mediaProjection =
                                     mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, intent);

                             // Captures the view R.id.mainView of the app's main activity. Its
                             // handler does the saving.
                             IQScreenCapture screenCapture = new IQScreenCapture(IQMobile.appMobile,IQMobile.appMobile.findViewById(R.id.mainView),
                                     mediaProjection, new IQScreenCapture.CaptureHandler() {
                                 @Override
                                 public void onSuccess(Bitmap bitmap) {
                                     // The saving steps are the same as in the stream branch: save
                                     // to the queued path, copy to the streams folder, then save a
                                     // thumbnail.
                                     new ImageService.SaveBitmapToFile(bitmap, stream_new_file_path).run();
                                     final String stream_new_image_target_path = String.format("%s/%s", 
                                             Configuration.getCurrentZoneSmartItemStreamsFolder(), desicionPanelImageFileId.toString());
                                     IQUtils.copyFile(stream_new_file_path,stream_new_image_target_path);
                                     // If the thumbnail cannot be saved, the error is ignored so
                                     // that the success message and page creation still happen.
                                     try {
                                         IQUtils.saveThumbnail(stream_new_file_path, desicionPanelImageFileId.toString());
                                     } catch (IOException e) {
                                     }

                                     try {
                                         JSONObject jsonObj = new JSONObject();
                                         // The id object is wrapped under "data" with the action
                                         // "ARScreenCaptureTaken". The same message goes to the
                                         // plugin callback and to the web view.
                                         jsonObj.put("data", obj);
                                         jsonObj.put("action", "ARScreenCaptureTaken");

                                         param.getCallbackContext().success(jsonObj);

                                         ContentPageHelper contentPageHelper = new ContentPageHelper();
                                         // The page is created here because pageAfterCapture stops
                                         // it from being created after the branch.
                                         contentPageHelper.execute(ContentPageHelper.ContentPageAction.CREATE, obj.getString("id"),
                                                 parentId.trim().length()==0? obj.optString("id"): parentId,null);
   
                                         IQMobile.appMobile.callbackWebView(jsonObj);
                                     } catch (Exception e) {
                                     }

                                 }

                                 @Override
                                 public void onError(Throwable e) {
                                     param.getCallbackContext().error("Error capturing image");
                                 }
                             });
                             screenCapture.startCapture();
                         }

                         @Override
                         public void onFailure() {
                             param.getCallbackContext().error("Permission denied to capture screen shot");
                         }
                     });
                    } else {
                        //create empty Desicion panel
                        result.setStatus(ExecutionStatus.SUCCESS);
                        result.setData(blankSketchImage(width,height));
                    }

                    // Runs after every branch but the capture. A null result, which blankSketchImage
                    // returns when the image path is null, creates no content page.
                    JSONObject contentObj=result.getData();
                    // Needs a non-null result that has an "id". The capture branch is excluded by
                    // pageAfterCapture.
                    if(contentObj!=null && contentObj.has("id") && !pageAfterCapture) {
                        ContentPageHelper contentPageHelper = new ContentPageHelper();
                        contentPageHelper.execute(ContentPageHelper.ContentPageAction.CREATE, contentObj.getString("id"),
                                parentId.trim().length()==0? contentObj.optString("id"): parentId,null);

                    }
             }
        }

        return result;
    }


    /**
     * Returns null when the template path is null. Otherwise it decodes the template, resizes it,
     * saves it under a new UUID in the queued path, copies it to the streams folder, and returns
     * that UUID as both "id" and "itemId" with "success" set to true.
     */
    private JSONObject blankSketchImage(int width, int height) throws JSONException {
        JSONObject obj=null;
        String imagePath = Configuration.getMobileClientImgFolder(IMAGE_NAME);
        if(imagePath != null){
            final String messageId = UUID.randomUUID().toString();
           final String newFilePath = com.weltavia.service.Configuration.getQueuedFilePath(messageId);
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // Any positive dimension passes the requested size through. Only when both are 0 or
            // less is a fixed 125×125 used, for example width 0 and height 0 give 125×125.
            if (width > 0 || height > 0) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);
                bitmap = ImageService.getResizedBitmap(bitmap, width, height);
                new ImageService.SaveBitmapToFile(bitmap, newFilePath).run();
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);
                bitmap = ImageService.getResizedBitmap(bitmap, 125, 125);
                new ImageService.SaveBitmapToFile(bitmap, newFilePath).run();
            }
            // The copy target is named by messageId with no extension, in the same way as in
            // executeCommand.
            final String stream_new_image_target_path = String.format("%s/%s", Configuration.getCurrentZoneSmartItemStreamsFolder(), messageId);
            IQUtils.copyFile(newFilePath, stream_new_image_target_path);
            obj= new JSONObject();
            obj.put("id",messageId);
            obj.put("itemId",messageId);
            obj.put("success",true);
        }
        return  obj;
    }
}
