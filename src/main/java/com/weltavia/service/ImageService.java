/*
 * Turns a page image, or one page of a PDF, into a pyramid of PNG tiles on disk and returns a JSON
 * description of that pyramid. For a PDF, createDeepZoomTiles opens the document to read the page
 * count and choose a DPI. It has the converter render pages into the zone's tile folder when the
 * page image is not already there. It then hands that image to createDeepZoomTilesForImage with a
 * tile length and scale factor derived from the DPI. createDeepZoomTilesForImage decodes and
 * optionally rotates the bitmap, then repeatedly halves it, cutting each level into tiles that
 * SaveBitmapToFile writes in parallel.
 */
package com.weltavia.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.ContentPageHelper;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.pdftoimagelibrary.DpiHelper;
import com.weltavia.pdftoimagelibrary.PlugPdfConverter;
import com.weltavia.service.ImportServices.BaseRunnable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageService {

    public static final String TAG = "ImageService";

    public static JSONObject createDeepZoomTiles(String filePath, String zoneId, String tilePrefix, int tileSize, String imageId, int currentPageNumber, String zoneFileTypeExID, int rotationAngle) throws Exception {
        //If imageid is not present generate from pagenumber
        String pageNumber = imageId;
        // Tile names use imageId when it is given, otherwise the page number as text.
        if (imageId == null) {
            pageNumber = String.valueOf(currentPageNumber);
        }
        if (zoneFileTypeExID != null && IQUtils.isFileTypePDf(zoneFileTypeExID)) {
            ContentPageHelper contentPageHelper = new ContentPageHelper();
            String contentpagefilePath = contentPageHelper.getConvertedContentPath(zoneId, imageId, currentPageNumber);
            // The document is opened with an empty password and released before any conversion,
            // once the page count and the size of the first page in range have been read.
            PDFDocument document = new PDFDocument(filePath, "");
            int pageCount = document.getPageCount();
            int endPageNumber = pageCount;
            int actualEndPageNumber = 5;
            // The range starts at the zero-based index of the current page and spans at most five
            // pages; page 3 of a 20-page file gives 2 to 7, and page 3 of a 4-page file gives 2 to
            // 6.
            int sPageNumber = currentPageNumber - 1;
            int ePageNumber = sPageNumber + (endPageNumber > actualEndPageNumber ? actualEndPageNumber : endPageNumber);
            //Determine DPI from page size
            int serverResolution = Configuration.getImageSererResolution();
            int dpi = DpiHelper.getDPI(document.getPageSize(sPageNumber), serverResolution);
            document.release();
            //Pages rendered at 75 dpi use smaller tiles
            int tileLen = dpi == 75 ? 256 : 512;
            // Rendered pixels are upscaled back to server resolution; a server resolution of 300
            // and a 75 dpi page give a factor of 4, so the reported tile size becomes 256 × 4 =
            // 1024.
            int scaleFactor = getScaleFactor(dpi, serverResolution);
            File file = new File(contentpagefilePath);
            // Pages are converted only when the page image is missing, so a repeat call reuses the
            // earlier rendering; with stored unique ids the converter is given those ids,
            // otherwise the page range.
            if (!file.exists()) {
                Map<String, String> imageIds = contentPageHelper.getContentPageUniqueIds(zoneId, sPageNumber, ePageNumber);
                PlugPdfConverter plugPdfConverter = new PlugPdfConverter();
                if (imageIds != null) {
                    plugPdfConverter.convertPages(filePath, Configuration.getCurrentZoneImageTilesFolder(zoneId), serverResolution, sPageNumber, imageIds);
                } else {
                    plugPdfConverter.convertPages(filePath, Configuration.getCurrentZoneImageTilesFolder(zoneId), serverResolution, sPageNumber, ePageNumber);
                }
            }
            return createDeepZoomTilesForImage(contentpagefilePath, zoneId, tilePrefix, tileLen, scaleFactor, pageNumber, false, rotationAngle);
        } else {
            // Plain images are tiled at their own size with the caller's tile size and no
            // upscaling.
            return createDeepZoomTilesForImage(filePath, zoneId, tilePrefix, tileSize, 1, pageNumber, true, rotationAngle);
        }
    }

    /**
     * The result is computed from the integer quotient of the larger side by 512; for example,
     * 2048 gives sqrt(4) = 2.
     */
    private static int getMaximumLevel(int widht, int height) {
        int largerE = Math.max(widht, height);
        double maxlevel = Math.ceil(Math.sqrt(largerE / 512));
        return (int) maxlevel;
    }

    /**
     * Returns null when the source file is missing. Any exception is logged and null is returned.
     */
    static JSONObject createDeepZoomTilesForImage(String filePath, String zoneId, String tilePrefix, int tileSize, int scaleFactor, String pageNumber, boolean isImageType, int rotationAngle) {
        JSONObject json = new JSONObject();

        try {
            json.put("hasTiles", true);
            json.put("version", "1");
            json.put("files", new JSONArray());
            json.put("isImageType", isImageType);

            String folderPattern = Configuration.getCurrentZoneImageTilesFolder(zoneId) + File.separator + "_%s_%s_Z%s_C%s_R%s_P%s";
            File testFile = new File(filePath);
            if (testFile.exists() == false) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel, half of ARGB_8888, which lowers memory for large
            // pages but drops the alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
            Bitmap newbitmap = null;
            // A negative angle means no rotation; a null result from the rotation keeps the
            // decoded bitmap.
            if (rotationAngle >= 0) {
                newbitmap = IQUtils.rotateBitmap(bitmap, rotationAngle);
            }

            if (newbitmap != null) {
                bitmap = newbitmap;
            }

            int currentImageWidth = bitmap.getWidth();
            int currentImageHeight = bitmap.getHeight();
            // Width, height and tile size are reported in upscaled pixels, while tiles are cut
            // from the bitmap in unscaled pixels using originalTileSize.
            json.put("width", currentImageWidth * scaleFactor);
            json.put("height", currentImageHeight * scaleFactor);
            tileSize = tileSize * scaleFactor;
            json.put("tileSize", tileSize);

            JSONObject extraData = new JSONObject();
            extraData.put("Extension", "png");
            extraData.put("RotationAngle", rotationAngle >= 0 ? rotationAngle : JSONObject.NULL);
            json.put("extraData", extraData);
            int originalTileSize = tileSize / scaleFactor;
            // The quotient is an integer division, so a partial column or row is added only when
            // the remainder beyond full tiles is at least 10 pixels; with 512-pixel tiles a width
            // of 1100 gives (1100 + 502) / 512 = 3.
            int columns = (int) Math.ceil((currentImageWidth + originalTileSize - 10) / originalTileSize);
            int rows = (int) Math.ceil((currentImageHeight + originalTileSize - 10) / originalTileSize);

            getMaximumLevel(currentImageWidth, currentImageHeight);
            int maxlevel = 100;
            // Level 0 is the full-size bitmap and each later level halves it; the loop ends once
            // both sides are below one tile or a side reaches zero.
            for (int level = 0; level <= maxlevel && bitmap != null; level++) {
                // Each level rescales the previous level's bitmap to the current dimensions; at
                // level 0 these equal its own size.
                bitmap = getResizedBitmap(bitmap, currentImageWidth, currentImageHeight);
                columns = (int) Math.ceil((currentImageWidth + originalTileSize - 10) / originalTileSize);
                rows = (int) Math.ceil((currentImageHeight + originalTileSize - 10) / originalTileSize);

                for (int c = 0; c < columns; c++) {
                    int posX = c * originalTileSize;
                    int tileWidth = originalTileSize;

                    // The last column is trimmed to the image edge; a width of 1100 with 512-pixel
                    // tiles gives a third column 76 pixels wide.
                    if (posX + tileWidth > currentImageWidth) {
                        tileWidth = currentImageWidth - posX;
                    }

                    //Assign tile creation to threads
                    List tList = new ArrayList<>();
                    for (int r = 0; r < rows; r++) {
                        int posY = r * originalTileSize;
                        int tileHeight = originalTileSize;

                        if (posY + tileHeight > currentImageHeight) {
                            tileHeight = currentImageHeight - posY;
                        }

                        // The name is the pattern filled with the scaled tile size, prefix, level,
                        // column, row and page, plus _A and the angle when rotation applies, then
                        // .png.
                        String filename = String.format(folderPattern, tileSize, tilePrefix, level, c, r, pageNumber);
                        if (rotationAngle >= 0) {
                            filename = String.format("%s%s%d%s", filename, "_A", rotationAngle, ".png");
                        } else {
                            filename = String.format("%s%s", filename, ".png");
                        }
                        File file = new File(filename);
                        // Tiles already on disk are skipped, so a repeat call writes only the
                        // missing ones.
                        if (file.exists() == false) {
                            Rect src = new Rect(posX, posY, posX + tileWidth, posY + tileHeight);
                            Rect dst = new Rect(0, 0, tileWidth, tileHeight);
                            Bitmap tileBitmap = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(tileBitmap);
                            canvas.drawBitmap(bitmap, src, dst, null);
                            canvas.save();
                            // Upscaled tiles keep their proportions: a full tile comes out tileSize
                            // by tileSize, and a narrower edge tile scaleFactor times its size.
                            if (scaleFactor > 1) {
                                tileBitmap = getResizedBitmap(tileBitmap, tileWidth * scaleFactor, tileHeight * scaleFactor);
                            }
                            tList.add(new SaveBitmapToFile(tileBitmap, filename));
                        }
                    }
                    // invokeAll blocks until every tile of this column has been handled, so
                    // columns are saved one after another while their rows are saved in parallel.
                    ExecutorService executor = Executors.newCachedThreadPool();
                    executor.invokeAll(tList);
                    executor.shutdown();
                }

                if (currentImageWidth < originalTileSize && currentImageHeight < originalTileSize) {
                    break;
                }

                // The integer division rounds halves down, so 1001 pixels become 500 at the next
                // level.
                currentImageWidth = (int) Math.ceil(currentImageWidth / 2);
                currentImageHeight = (int) Math.ceil(currentImageHeight / 2);

                if (currentImageWidth == 0 || currentImageHeight == 0) {
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure while decoding, building the JSON or tiling yields null instead of a
            // partial description.
            Log.e(TAG,"Exception",e);
            e.getMessage();
            return null;
        }

        return json;
    }

    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    /**
     * This is integer division: 300 / 75 = 4 and 300 / 200 = 1, while a dpi above the server
     * resolution gives 0, which is raised to 1; dpi must be nonzero.
     */
    public static int getScaleFactor(int dpi, int serverResolution) {
        int sf = serverResolution / dpi;
        return sf > 1 ? sf : 1;
    }

    /**
     * Writes a single tile on one of the executor's threads, holding the tile bitmap and writing
     * it as a PNG to the given path.
     */
    public static class SaveBitmapToFile extends BaseRunnable {
        Bitmap bmp;
        String filename;

        public SaveBitmapToFile(Bitmap bmp, String filename) {
            this.bmp = bmp;
            this.filename = filename;
        }

        @Override
        public void run() {
            FileOutputStream fileOutputStream = null;

            try {
                fileOutputStream = new FileOutputStream(filename);
                BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
                // PNG is lossless, so the quality value 100 does not change the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
                bos.close();
            } catch (Exception e) {
                // Errors are only logged, so one failed tile does not stop the other tiles in the
                // batch.
                Log.e("BaseRunnable","Exception",e);
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        Log.e("BaseRunnable","IOException",e);
                    }
                }
            }
        }
    }
}
