/*
 * Produces an image by cropping a source image (a stored file, or the rendered page tile of a PDF)
 * and drawing a markup overlay on top, then stores it according to a crop mode. executeCommand
 * validates the request and records the crop box in the shared fields. It then picks the source
 * path and calls CropAndMergeMarkupsFromPath. The merged image either goes to the photo album, or
 * is saved as a PNG via getCroppedImageFilePath and saveBitmap, gets a thumbnail and a queued
 * copy, and may be uploaded. The field cropImageGuid carries the saved image's id from
 * getCroppedImageFilePath to the thumbnail, queued copy, result payload and upload, so those steps
 * must come after the save.
 */
package com.weltavia.service.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.cloud.CloudConfig;
import com.weltavia.cloud.ICloudStorage;
import com.weltavia.cloud.StorageService;
import com.weltavia.dal.ContentPageHelper;
import com.weltavia.dal.SmartItemRepo;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MergeFileAndMarkup extends BaseTask {

    /**
     * Values of mergeData.cropMode: 0 saves a new item under a fresh id, 1 replaces imageOne's
     * file, 2 writes to the file for streamId, 3 sends the image to the photo album only.
     */
    private static final int CROP_MODE_SAVE = 0;
    private static final int CROP_MODE_OVERWRITE = 1;
    private static final int CROP_MODE_CLIPPED = 2;
    private static final int CROP_MODE_SAVE_PHOTOGALLERY = 3;

    /**
     * Set by setCropSize; right and bottom hold the crop width and height rather than edge
     * coordinates, and they also size the blank markup and the output image.
     */
    private int top, left, bottom, right;

    /**
     * Id of the saved crop; assigned by getCroppedImageFilePath (and again for mode 2) and read by
     * getResultData, the thumbnail and queued-copy steps and the upload.
     */
    private String cropImageGuid;

    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray rawData = param.getData();
        // The result starts as FAIL with message "Unknown", so every early return, and any path
        // that never reaches the success step, reports failure.
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if (rawData != null) {
            JSONObject firstParam = rawData.getJSONObject(0);
            if (firstParam != null) {
                // getJSONObject and getString throw JSONException when a key is missing, so absent
                // required keys surface as an exception from executeCommand rather than as the
                // FAIL result.
                JSONObject data = firstParam.getJSONObject("Data");

                if (data != null) {
                    String imageOne = data.getString("imageOne");
                    String imageTwo = data.getString("imageTwo");

                    int page = data.optInt("page");
                    String pageId = data.getString("pageId");
                    String streamId = null;
                    if (data.has("streamId")) {
                        streamId = data.getString("streamId");
                    }

                    // Each id is joined into a file path below, so one containing a separator or
                    // equal to "." or ".." is refused; e.g. imageOne "../x" returns FAIL.
                    if (!isPathSegment(imageOne) || !isPathSegment(imageTwo) || !isPathSegment(pageId)
                            || (streamId != null && !isPathSegment(streamId))) {
                        return result;
                    }

                    boolean saveOnS3 = data.optBoolean("saveToS3");

                    JSONObject mergeData = data.getJSONObject("mergeData");
                    int cropMode = mergeData.getInt("cropMode");
                    String mergeMode = mergeData.getString("mergeMode");

                    // cropSize may be neither absent nor JSON null; either case returns FAIL
                    // before any file is touched.
                    if (!mergeData.has("cropSize") || mergeData.isNull("cropSize")) {
                        return result;
                    }

                    setCropSize(mergeData.getJSONObject("cropSize"));

                    SmartItemRepo smartItemRepo = new SmartItemRepo();
                    // The file type decides below whether imageOne is read from its PDF page tile
                    // instead of its file stream.
                    String imageFormat = smartItemRepo.getFileType(imageOne);

                    // The literal text "null" means no markup was supplied: a fresh id is made,
                    // and a fully transparent ARGB_8888 bitmap of the crop width and height is
                    // written as its markup file if none exists, so the merge always has an
                    // overlay to decode.
                    if (imageTwo.equals("null")) {
                        imageTwo = UUID.randomUUID().toString();

                        Bitmap bitmap = Bitmap.createBitmap(right, bottom, Bitmap.Config.ARGB_8888);
                        String s = Configuration.getMarkUpFilePath(imageTwo);
                        File markupIdFile = new File(s);
                        if(!markupIdFile.exists()) {
                            saveBitmap(bitmap,s);
                        }
                    }

                    //crop between file one and file two && return new image
                    if (mergeMode.equals("CROP")) {
                        // Both the rectangle and the point carry width and height in the right and
                        // bottom slots; CropAndMergeMarkupsFromPath reads them that way.
                        Rect cropRect = new Rect(left, top, right, bottom);
                        Point newSize = new Point(right, bottom);

                        // PDF pages are read from the rendered page tile instead of the file stream
                        String imageOnePath = Configuration.getFileStream(imageOne);
                        // "pdf" and ".pdf" are both accepted in any case; for those the source is
                        // the PNG tile named _P<pageId>.png in imageOne's tiles folder.
                        if (imageFormat != null && (imageFormat.equalsIgnoreCase("pdf") || imageFormat.equalsIgnoreCase(".pdf"))) {
                            imageOnePath = Configuration.getCurrentZoneImageTilesFolder(imageOne) + File.separator + String.format("_P%s.png", pageId);
                        }

                        Bitmap mergedImage = CropAndMergeMarkupsFromPath(imageOnePath, Configuration.getMarkUpFilePath(imageTwo), cropRect, newSize);

                        if (mergedImage != null) {
                            boolean isSavedPhotoGallery = false;

                            if (cropMode == CROP_MODE_SAVE_PHOTOGALLERY) {
                                // Mode 3 stores the merged image in the photo album under a random
                                // name and skips the file save, thumbnail, queued copy and upload.
                                IQUtils.saveBitmapToPhotoAlbum(mergedImage, UUID.randomUUID().toString(), param.getPlugin().cordova.getContext(), new File(imageOnePath));
                                isSavedPhotoGallery = true;
                            } else {

                                // Any crop mode other than 0, 1 or 2 gets a null path here.
                                String fullPath = getCroppedImageFilePath(cropMode, imageOne, streamId);

                                saveBitmap(mergedImage, fullPath);
                                // saveBitmap logs write errors instead of throwing, so the file's
                                // existence is the only sign that the save worked; a missing file
                                // returns FAIL.
                                if (!new File(fullPath).exists()) {
                                    return result;
                                }

                                // For mode 2 the stored id becomes the stream id, so the
                                // thumbnail, queued copy and result refer to the stream rather
                                // than to imageOne.
                                if (cropMode == CROP_MODE_CLIPPED && streamId != null) {
                                    cropImageGuid = streamId;
                                    imageOne = cropImageGuid;
                                }

                                // Only a newly saved crop (mode 0) gets a content page record.
                                if (cropMode == CROP_MODE_SAVE) {
                                    new ContentPageHelper().execute(ContentPageHelper.ContentPageAction.CREATE, cropImageGuid, null);
                                }
                                //create thumb
                                IQUtils.saveThumbnail(fullPath, cropImageGuid);
                                //copy full image to queued folder, should be uploaded to S3
                                File queuedFile = new File(Configuration.getQueuedFilePath(cropImageGuid));
                                // The queued copy is made only when nothing is already at the
                                // queued path, so an existing queued file is left unchanged.
                                if (!queuedFile.exists()) {
                                    IQUtils.copyFile(fullPath, queuedFile.getAbsolutePath());
                                }
                            }
                            // The markup file is removed after any successful merge, whether it
                            // was supplied or generated above; for mode 1 the block below also
                            // empties imageOne's tiles folder, since its source file was deleted
                            // in getCroppedImageFilePath.
                            deleteMarkUpImage(new File(Configuration.getMarkUpFilePath(imageTwo))); //Delete markup image
                            //Check for crop mode replace, and delete image
                            if (cropMode == CROP_MODE_OVERWRITE) {
                                //delete the content of the source image tiles folder
                                IQUtils.deleteFolderContent(new File(Configuration.getCurrentZoneImageTilesFolder(imageOne)));
                            }

                            // Payload is {"id": cropImageGuid, "success": true}; e.g. mode 0
                            // yields the new random id.
                            JSONObject resultData = getResultData();

                            // Upload happens only when saveToS3 is true and the image did not go
                            // to the gallery; the queued file for the id is uploaded, and "path"
                            // is set to the storage path, a slash and the id.
                            if (saveOnS3 && !isSavedPhotoGallery) {
                                String guid = getResultData().getString("id");
                                uploadFileToStorage(guid);
                                //add path to result
                                String path;
                                path = String.format("%s/%s", CloudConfig.getStoragePath(),guid);

                                resultData.put("path", path);
                            }

                            // Gallery saves return only {"success": true}, since no id was stored
                            // for them.
                            if (!isSavedPhotoGallery) {
                                result.setData(resultData);
                            } else {
                                JSONObject instance = new JSONObject();
                                instance.put("success", true);
                                result.setData(instance);
                            }

                            result.setStatus(ExecutionStatus.SUCCESS);
                        }

                    }
                    else if (mergeMode.equals("BASIC")) {
                    }
                }
            }


        }

        return result;
    }

    /**
     * Reads top, left, width and height; width lands in right and height in bottom.
     */
    private void setCropSize(JSONObject jsonObject) throws JSONException {
        this.top = jsonObject.getInt("top");
        this.left = jsonObject.getInt("left");
        this.right = jsonObject.getInt("width");
        this.bottom = jsonObject.getInt("height");
    }

    /**
     * True only for a non-null name with no '/' or platform separator that is not "." or "..";
     * e.g. "abc" passes, while "a/b" and ".." fail.
     */
    private static boolean isPathSegment(String name) {
        return name != null
                && name.indexOf('/') < 0
                && name.indexOf(File.separatorChar) < 0
                && !name.equals(".")
                && !name.equals("..");
    }

    /**
     * The return value of delete is not checked, so a failed deletion passes silently.
     */
    private void deleteMarkUpImage(File markUpFile) {
        if (markUpFile.exists()) {
            markUpFile.delete();
        }
    }

    /**
     * Picks where the crop is written and sets cropImageGuid as a side effect. Mode 0 uses a new
     * random id in the streams folder, mode 2 the existing file for streamId, and mode 1 imageOne
     * in the queued folder after deleting imageOne's current file stream. Other modes return null
     * and leave cropImageGuid as it was.
     */
    private String getCroppedImageFilePath(int cropMode, String imageOne, String streamId) {
        String filePath = null;

        switch (cropMode) {
            case CROP_MODE_SAVE:
                this.cropImageGuid = UUID.randomUUID().toString();
                filePath = String.format("%s%s%s", Configuration.getCurrentZoneSmartItemStreamsFolder(), File.separator, cropImageGuid);
                break;

            case CROP_MODE_CLIPPED:
                filePath = getSavePathDirectoryForFile(streamId);
                cropImageGuid = streamId;
                break;

            case CROP_MODE_OVERWRITE:
                this.cropImageGuid = imageOne;
                File delFile = new File(Configuration.getFileStream(imageOne));
                delFile.delete();               // Warning, be careful if we use local files in future

                filePath = String.format("%s%s%s", Configuration.getQueuedFilesFolder(), File.separator, imageOne);
                break;
        }

        return filePath;

    }


    /**
     * Errors are logged and a partly written file is deleted. The bitmap is recycled only after a successful write, so callers
     * must not use it afterwards.
     */
    private static void saveBitmap(Bitmap bitmap, String filePath ) {
        File fileCache = new File(filePath);

        try {
            FileOutputStream out = new FileOutputStream(fileCache);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            releaseBitmap(bitmap);
        } catch (FileNotFoundException e) {
            // The stream never opened in this case, so there is no partial file to delete.
            Log.e("GREC", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("GREC", e.getMessage(), e);
            fileCache.delete();
        }
    }

    /**
     * Built fresh on each call from cropImageGuid, so calling it twice gives equal contents.
     */
    private JSONObject getResultData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("id", cropImageGuid);
        data.put("success", true);
        return data;
    }

    /**
     * Returns a newsize.x by newsize.y image: a white background, the part of the source inside
     * the crop box placed at its position in that box, and the markup scaled to full size drawn
     * over it. cropRect.right and cropRect.bottom are a width and a height. Both paths must
     * decode, because BitmapFactory.decodeFile returns null for an unreadable file and the size
     * reads below would then throw.
     */
    public Bitmap CropAndMergeMarkupsFromPath(String imagePath, String markupPath, Rect cropRect, Point newsize) {
        Bitmap originalImage = BitmapFactory.decodeFile(imagePath);
        Bitmap cropedBitmap=null;

        //Adjust source and destination rectangles based on crop rectangle
        Rect SOURCE_RECT=new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);

        // A negative left means the box starts left of the image: the width shrinks by that
        // overhang and cropping starts at 0; e.g. left -20 with width 100 becomes left 0 with
        // width 80. Top is handled the same way below.
        if(SOURCE_RECT.left<0){
            SOURCE_RECT.right=SOURCE_RECT.left + SOURCE_RECT.right;
            SOURCE_RECT.left=0;
        }

        if(SOURCE_RECT.top<0){
            SOURCE_RECT.bottom=SOURCE_RECT.top + SOURCE_RECT.bottom;
            SOURCE_RECT.top=0;
        }
        // The width is cut so the crop ends at the image's right edge; e.g. an image 500 wide with
        // left 450 and width 100 gives width 50. The height is treated the same way below.
        if((SOURCE_RECT.right + SOURCE_RECT.left)> originalImage.getWidth()){
            SOURCE_RECT.right=originalImage.getWidth() - SOURCE_RECT.left;
        }

        if((SOURCE_RECT.bottom + SOURCE_RECT.top)> originalImage.getHeight()){
            SOURCE_RECT.bottom=originalImage.getHeight() - SOURCE_RECT.top;
        }
        // A box wholly outside the image ends with a negative size, clamped to 0 here; then no
        // crop bitmap is made and only white shows under the markup.
        if(SOURCE_RECT.right<0)
            SOURCE_RECT.right=0;

        if(SOURCE_RECT.bottom<0)
            SOURCE_RECT.bottom=0;

        if(SOURCE_RECT.right>0 && SOURCE_RECT.bottom>0)
            cropedBitmap= Bitmap.createBitmap(originalImage, SOURCE_RECT.left, SOURCE_RECT.top, SOURCE_RECT.right, SOURCE_RECT.bottom);

        Bitmap markupImage = BitmapFactory.decodeFile(markupPath);
        Bitmap updatedImage = Bitmap.createBitmap(newsize.x, newsize.y, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(updatedImage);
        c.drawColor(Color.WHITE);

        if(cropedBitmap!=null) {
            // The crop is drawn offset by any negative left or top, so with left -20 it starts at
            // x 20 and the overhang stays white.
            Rect DEST_RECT=new Rect(cropRect.left < 0 ? cropRect.left * -1 : 0, cropRect.top < 0 ? cropRect.top * -1 : 0, cropedBitmap.getWidth(), cropedBitmap.getHeight());
            c.drawBitmap(cropedBitmap, DEST_RECT.left, DEST_RECT.top, null);
        }

        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // Scaling here uses no filtering; the paint's filter flag applies only to the draw below.
        Bitmap temp = Bitmap.createScaledBitmap(markupImage, newsize.x, newsize.y, false);

        // The decoded markup and source are recycled only when the markup needed resizing; temp,
        // the scaled copy, is what gets drawn afterwards.
        if(markupImage.getHeight() != newsize.y || markupImage.getWidth() != newsize.x){
            releaseBitmap(markupImage);
            releaseBitmap(originalImage);
        }

        // TODO: cropRect needs scaling if original image not exact same size as markup image
        c.drawBitmap(temp, null, new Rect(0, 0, newsize.x, newsize.y), paint);
        c.save();

        return updatedImage;
    }

    /**
     * Tolerates null; once recycled, a bitmap can no longer be drawn or saved.
     */
    private static void releaseBitmap(Bitmap bitmap ) {
        if(bitmap!=null)
            bitmap.recycle();
    }

    /**
     * Prefers an existing file in the queued folder, then an existing one in the streams folder
     * under the smart-app images folder, and otherwise returns the queued path. A clipped crop
     * therefore overwrites whichever copy already exists.
     */
    String getSavePathDirectoryForFile(String id){
        File queuedFile= new File(String.format("%s/%s",Configuration.getQueuedFilesFolder(),id));
        if(queuedFile.exists()){
            return queuedFile.getAbsolutePath();
        }

        File smartItemFile= new File(String.format("%s/streams/%s",Configuration.getCurrentZoneSmartAppImagesFolder(),id));
        if(smartItemFile.exists()){
            return smartItemFile.getAbsolutePath();
        }

        return new File(String.format("%s/%s",Configuration.getQueuedFilesFolder(),id)).getAbsolutePath();
    }

    /**
     * Uploads the queued file for id under that id. The success and error callbacks only log, and
     * exceptions from setting up or starting the upload are logged too, so the caller learns no
     * outcome.
     */
    public void uploadFileToStorage(String id){
        ICloudStorage cloudStorage = StorageService.getUploadService(IQMobile.appMobile);
        File file = new File(Configuration.getQueuedFilePath(id));
        try {
            cloudStorage.setStorageCallBack(new ICloudStorage.StorageCallBack() {
                @Override
                public void onSuccess(String fileName) {
                    Log.i("BaseTask", "posted successfuly fileId : "+ fileName);
                }

                @Override
                public void onError(String fileName, String description) {
                    Log.i("BaseTask", "error while posting fileId : "+ fileName);
                }
            });

            cloudStorage.uploadStream(file,id);
        }catch (Exception ex){
            Log.d("BaseTask",ex.getMessage());
        }
    }
}
