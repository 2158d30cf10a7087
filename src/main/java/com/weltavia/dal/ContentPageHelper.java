/*
 * Routes page operations for one content item to the page-mapper or sketch-revision repositories,
 * depending on which of their tables exists. The mapper table is checked first in most methods,
 * and the sketch-revision path is the fallback. `execute` applies a single insert, update, delete
 * or create to local storage, and the query methods return page ids, numbers, counts, lists and
 * image paths. `mergePendingChanges` replays queued offline page actions on an in-memory copy of a
 * page list, renumbering `contentPageNumber` values and the total without writing anything back.
 * Each method builds its own repository objects, so calls share no state beyond the table checks
 * inherited from `SyncBaseRepo`.
 */
package com.weltavia.dal;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientContentPageDetails;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.ContentPage;
import com.weltavia.service.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentPageHelper extends SyncBaseRepo {
    private static final String TAG  = ContentPageHelper.class.getSimpleName();

    /**
     * The presence of this table selects the mapper path; when it is absent, most queries fall
     * back to the sketch-revisions repository.
     */
    public static final String TABLE_CONTENT_PAGE_MAPPER = "contentpages";
    public static final String TABLE_SKETCH_REVISIONS = "sketchrevisions";

    /**
     * The integer values are what offline task actions carry in their "action" field; `fromInt`
     * turns them back into constants.
     */
    public enum ContentPageAction {
        UNDEFINED(0),
        INSERT(1),
        UPDATE(2),
        DELETE(3),
        CREATE(4);

        private int value;

        ContentPageAction(int type) {
            this.value = type;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Any value outside 1 to 4, such as 0 or 7, yields `UNDEFINED`, which `execute` only logs
         * and `mergePendingChanges` skips.
         */
        public static ContentPageAction fromInt(int value) {
            switch (value) {
                case 1:
                    return INSERT;
                case 2:
                    return UPDATE;
                case 3:
                    return DELETE;
                case 4:
                    return CREATE;
                default:
                    return UNDEFINED;
            }
        }
    }

    /**
     * Passes a null root parent, so a CREATE sent through this overload stores no parent id for
     * the new page.
     */
    public void execute(ContentPageAction action, String contentId, JSONObject page) throws JSONException {
        execute(action, contentId, null, page);
    }

    /**
     * Each action reads its own keys from `page`: INSERT needs "pagePosition", UPDATE needs
     * "pageId" and "pagePositionId", and DELETE needs "pageId". A missing key throws
     * `JSONException` before the repository is touched. CREATE ignores the given page and builds
     * its own.
     */
    public void execute(ContentPageAction action, String contentId, String rootParentId, JSONObject page) throws JSONException {
        ContentPagesRepo repo = new ContentPagesRepo();

        switch (action) {
            case INSERT:
                // The position is recorded through `insertContentPage` before `addOrUpdate` stores
                // the whole page object under the content id.
                repo.insertContentPage(contentId, page.getInt("pagePosition"));
                repo.addOrUpdate(contentId, page);
                break;
            case UPDATE:
                // Passes the moved page id together with the id of the page whose position it
                // takes, the same pair that `mergePendingChanges` replays in memory.
                repo.updateContentPage(contentId, page.getString("pageId"), page.getString("pagePositionId"));
                break;
            case DELETE:
                String pageId = page.getString("pageId");
                repo.deleteContentPage(contentId, pageId);

                // After the row is deleted, the page's pinned entry, cached thumbnail and sketch
                // markup file at index 0 are removed too; only the markup path uses the
                // upper-cased content id.
                PinneditemsRepo pinRepo = new PinneditemsRepo();
                pinRepo.deleteItem(contentId, pageId);

                IQUtils.deleteFile(Configuration.getCurrentZoneContentPageThumbnailCache(contentId, pageId));
                IQUtils.deleteFile(Configuration.getSketchMarkupFilePath(contentId.toUpperCase(), pageId, 0));
                break;
            case CREATE:
                // Without the mapper table, CREATE does nothing at all.
                if (this.checkIfTableExists(TABLE_CONTENT_PAGE_MAPPER)) {
                    page = new JSONObject();
                    // The new page gets a random UUID and sits at position 1, both as content and
                    // as actual position. The content-level thumbnail is then copied into this
                    // page's thumbnail cache slot.
                    pageId = UUID.randomUUID().toString();
                    page.put("pageId", pageId);
                    page.put("pagePosition", 1);
                    page.put("actualPagePosition", 1);
                    page.put("parentId", rootParentId);

                    repo.addOrUpdate(contentId, page);

                    IQUtils.copyFile(Configuration.getCurrentZoneThumbnailCache(contentId), Configuration.getCurrentZoneContentPageThumbnailCache(contentId, pageId));
                }
                break;
            default:
                Log.d(TAG, "Content action not handled");
                break;
        }
    }

    /**
     * Stores the pages in array order, one `addOrUpdate` per element; a `JSONException` on element
     * i leaves the earlier elements already stored.
     */
    public void addOrUpdate(String contentId, JSONArray pages) throws JSONException {
        ContentPagesRepo repo = new ContentPagesRepo();
        for(int i=0; i<pages.length(); i++) {
            repo.addOrUpdate(contentId, pages.getJSONObject(i));
        }
    }

    @Override
    public String getTableName() {
        // This helper has no table of its own and works only through the other repositories it
        // creates.
        return null;
    }

    public boolean hasChanges(List<ContentPage> pagesFromServer, List<ClientContentPageDetails> pagesFromLocal) {
        // Returns true whatever the lists hold, so callers always treat server and local pages as
        // differing.
        return true;
    }

    /**
     * Builds "<tiles folder><separator>_P<key>.png", using the page id when present and the page
     * number otherwise; for example, a null id and page 3 give "_P3.png".
     */
    public String getConvertedContentPath(String contentId, String pageID, int pageNumber) {
        if (pageID != null) {
            return Configuration.getCurrentZoneImageTilesFolder(contentId) + File.separator + String.format("_P%s.png", pageID);
        }

        return Configuration.getCurrentZoneImageTilesFolder(contentId) + File.separator + String.format("_P%s.png", pageNumber);
    }

    public Map<String, String> getContentPageUniqueIds(String contentId, int startPage, int endPage) {
        if (this.checkIfTableExists(TABLE_CONTENT_PAGE_MAPPER)) {
            ContentPagesRepo pagesMapperRepo = new ContentPagesRepo();
            return pagesMapperRepo.getContentPageUniqueIds(contentId, startPage, endPage);
        }

        // Returns null when the mapper table is missing, so callers must handle a null map.
        return null;
    }

    /**
     * With the mapper table, an actual page number of 0 marks a custom page. Without it, the
     * revisions repository decides from the page number alone.
     */
    public boolean isCustomContentPage(String contentId, String pageId, int pageNumber) {
        ContentPage details;
        if (this.checkIfTableExists(TABLE_CONTENT_PAGE_MAPPER)) {
            ContentPagesRepo pagesMapperRepo = new ContentPagesRepo();
            details = pagesMapperRepo.getContentPageDetails(contentId, pageId, pageNumber, false);

            return details.getActualPageNumber() == 0;
        } else {
            SketchRevisionsRepo revisionsRepo = new SketchRevisionsRepo();
            return revisionsRepo.isCustomPage(contentId, pageNumber);
        }
    }

    public int getActualPageNumber(String contentId, String pageId, int currentPageNumber) {
        if (this.checkIfTableExists(TABLE_CONTENT_PAGE_MAPPER)) {
            // The mapper is looked up by page id; without one the current page number stands.
            if (pageId != null) {
                ContentPagesRepo pagesMapperRepo = new ContentPagesRepo();
                return pagesMapperRepo.getActualContentPageNumber(contentId, pageId);
            }
        } else if (this.checkIfTableExists(TABLE_SKETCH_REVISIONS)) {
            SketchRevisionsRepo revisionsRepo = new SketchRevisionsRepo();
            return revisionsRepo.getActualPageNumber(contentId, currentPageNumber);
        }

        return currentPageNumber;
    }

    public int getTotalDeletedPages(String contentId) {
        // Queries the mapper repository directly, without checking first that its table exists.
        ContentPagesRepo pagesMapperRepo = new ContentPagesRepo();
        return pagesMapperRepo.getTotalDeletedPagesForContent(contentId);
    }

    /**
     * For PDF content the result is the document's page count plus the mapper's pages counted with
     * the flag forced to true, so `includeDeleteMarkedPages` is ignored there; for example, a
     * 10-page PDF with 2 mapper pages gives 12. Non-PDF content uses the mapper count with the
     * caller's flag, and without the mapper table the revisions repository's custom page count is
     * used.
     */
    public int getTotalContentPages(String contentId, boolean includeDeleteMarkedPages) {
        if(this.checkIfTableExists(TABLE_CONTENT_PAGE_MAPPER)) {

            ContentPagesRepo pagesMapperRepo = new ContentPagesRepo();

            SmartItemRepo itemRepo = new SmartItemRepo();
            String contentType = itemRepo.getFileType(contentId);
            String filePath = Configuration.getFileStream(contentId);

            if(filePath != null && contentType != null && IQUtils.isFileTypePDf(contentType)) {
                // The whole file is read into memory with `available()` as its size. The count is
                // only computed when that size is positive.
                try (InputStream in = new FileInputStream(filePath)) {
                    int size = in.available();

                    if (size > 0) {
                        byte[] file = new byte[size];
                        in.read(file);

                        // PDF pages plus the custom pages added to the content
                        PDFDocument pdfDocument = new PDFDocument(file, size, "");
                        int pdfPageCount = pdfDocument.getPageCount();
                        // The native document is released as soon as its page count is read,
                        // before the mapper count is added.
                        pdfDocument.release();
                        return pdfPageCount + pagesMapperRepo.getTotalPagesForContent(contentId, true);
                    }
                } catch (Exception e) {

                }

                // Reached when the file is empty or when opening, reading or parsing it threw,
                // since the catch swallows every exception.
                return 0;
            } else {
                return pagesMapperRepo.getTotalPagesForContent(contentId, includeDeleteMarkedPages);
            }
        } else {
            SketchRevisionsRepo revisionsRepo = new SketchRevisionsRepo();
            return revisionsRepo.getTotalCustomPagesCount(contentId);
        }
    }

    /**
     * Returns null when neither table exists; otherwise the page window starting at `currentPage`
     * with `numPagesToLoad` pages comes from whichever repository applies.
     */
    public JSONArray getContentPages(String contentId, boolean includeDeleteMarkedPages, int currentPage, int numPagesToLoad) throws JSONException {
        JSONArray mergedPages;
        if (this.checkIfTableExists(TABLE_CONTENT_PAGE_MAPPER)) {
            ContentPagesRepo pagesMapperRepo = new ContentPagesRepo();
            mergedPages = pagesMapperRepo.getAllSketchPages(contentId, includeDeleteMarkedPages, false, currentPage, numPagesToLoad);
            return mergedPages;
        } else if (this.checkIfTableExists(TABLE_SKETCH_REVISIONS)) {
            SketchRevisionsRepo revisionsRepo = new SketchRevisionsRepo();
            mergedPages = revisionsRepo.getAllSketchPages(contentId, currentPage, numPagesToLoad);
            return mergedPages;
        }

        return null;
    }

    public List<ClientContentPageDetails> getCustomPages(String contentId, int currentPage, int limit) throws JSONException {
        List<ClientContentPageDetails> pages;
        if (this.checkIfTableExists(TABLE_CONTENT_PAGE_MAPPER)) {
            ContentPagesRepo pagesMapperRepo = new ContentPagesRepo();
            pages = pagesMapperRepo.getContentPagesDetails(contentId, true, true, currentPage, limit);
            return pages;
        } else {
            SketchRevisionsRepo revisionsRepo = new SketchRevisionsRepo();
            pages = revisionsRepo.getCustomPagesDetails(contentId, currentPage, limit);
            return pages;
        }
    }

    /**
     * Returns -1 unless a rotation angle is found. A null `markupId` is first looked up by page
     * number, and an empty id is treated like a missing one.
     */
    public int getRotationAngleForImage(String contentId, String markupId, int pageNumber) {
        int rotationAngle = -1;

        if (markupId == null) {
            SketchRevisionsRepo revisionsRepo = new SketchRevisionsRepo();
            markupId = revisionsRepo.getMarkupId(contentId, pageNumber);
        }

        if (markupId != null && markupId.length() > 0) {
            // Reads "<markups cache folder>/<markupId>.json" and takes Data.config.rotationAngle.
            // A missing file, an absent or null key, or any parse or read error leaves -1.
            String path = String.format("%s%s%s%s", Configuration.getCurrentAppZoneMarkupsCacheFolder(), "/", markupId, ".json");
            File markupsFile = new File(path);

            try {
                if (markupsFile.exists()) {
                    JSONObject sketch = new JSONObject(IQUtils.readFile(markupsFile));
                    JSONObject sketchData = sketch.getJSONObject("Data").getJSONObject("config");
                    if (sketchData.has("rotationAngle") && !sketchData.isNull("rotationAngle")) {
                        rotationAngle = sketchData.getInt("rotationAngle");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "IOException", e);
            }
        }

        return rotationAngle;
    }

    /**
     * Produces one object per page holding "PageUniqueID", "PageNumber" (actual page number) and
     * "ContentPageNumber". It returns null when the mapper table is missing or a `JSONException`
     * occurs.
     */
    public JSONArray buildContentPagesOperationData(String smartItemId) {
        if (this.checkIfTableExists(TABLE_CONTENT_PAGE_MAPPER)) {
            ContentPagesRepo pagesMapperRepo = new ContentPagesRepo();
            try {
                List<ClientContentPageDetails> list = pagesMapperRepo.getContentPagesDetails(smartItemId, false, false, 1, 1);
                JSONArray data = new JSONArray();
                for (int i = 0; i < list.size(); i++) {
                    ClientContentPageDetails clientContentPageDetails = list.get(i);

                    JSONObject page = new JSONObject();
                    page.put("PageUniqueID", clientContentPageDetails.getPageId());
                    page.put("PageNumber", clientContentPageDetails.getActualPageNumber());
                    page.put("ContentPageNumber", clientContentPageDetails.getContentPageNumber());

                    data.put(page);
                }

                return data;
            } catch (JSONException e) {

            }
        }

        return null;
    }

    /**
     * Only tasks whose "Data.contentId" matches `smartItemId` ignoring case are applied, action by
     * action, in list order. With no tasks at all, the given pages and total are returned as they
     * are. The result is {"data": pages, "total": count}.
     */
    public JSONObject mergePendingChanges(JSONArray pages, List<JSONObject> offlineTasks, int total, String smartItemId) throws JSONException {
        boolean hasChanges = offlineTasks.size() > 0;
        ContentPagesRepo pagesRepo = null;
        HashMap<String, JSONObject> arrPages = null;

        if (hasChanges) {
            pagesRepo = new ContentPagesRepo();
            // Keyed by "pageId" in array order, so lookups by id and renumbering work on the same
            // objects that end up in "data".
            arrPages = toMap(pages, "pageId");
        }

        for (JSONObject tasks : offlineTasks) {
            JSONObject taskData = tasks.getJSONObject("Data");
            String contentId = taskData.getString("contentId");

            if (contentId.equalsIgnoreCase(smartItemId)) {
                JSONArray actions = taskData.getJSONArray("actions");

                for (int i=0; i<actions.length(); i++) {
                    JSONObject contentPageAction = actions.getJSONObject(i);
                    String pageId = contentPageAction.getString("pageId");
                    ContentPageAction action = ContentPageAction.fromInt(contentPageAction.getInt("action"));

                    switch (action) {
                        case INSERT:
                            // Every page at or after the insert position moves up one. For
                            // example, positions 1, 2 and 3 with an insert at 2 become 1, 3 and 4,
                            // and the new page takes 2. The total grows by one.
                            int pagePosition = contentPageAction.getInt("pagePosition");

                            JSONObject newPage = new JSONObject();
                            newPage.put("contentId", contentId);
                            newPage.put("pageId", pageId);
                            newPage.put("thumbnailPath", Configuration.getCurrentZoneContentPageThumbnailCache(contentId, pageId));

                            ContentPage details = pagesRepo.getContentPageDetails(contentId, pageId, 0, true);
                            // The actual page number comes from stored page details, because
                            // offline actions carry only the content position.
                            newPage.put("actualPageNumber", details.getActualPageNumber());
                            newPage.put("contentPageNumber", pagePosition);

                            for (Map.Entry<String, JSONObject> entry : arrPages.entrySet()) {
                                JSONObject page = entry.getValue();
                                if (page.getInt("contentPageNumber") >= pagePosition) {
                                    page.put("contentPageNumber", page.getInt("contentPageNumber") + 1);
                                }
                            }

                            arrPages.put(pageId, newPage);
                            total++;
                            break;
                        case UPDATE:
                            // Moving down, as from 2 to 5, shifts the pages at 3 to 5 down to 2 to
                            // 4. Moving up, as from 5 to 2, shifts the pages at 2 to 4 up to 3 to
                            // 5. The moved page itself falls outside both ranges, so it keeps its
                            // old number until it is set below.
                            String oldId = contentPageAction.getString("pageId");
                            JSONObject oldPage = arrPages.get(oldId);
                            int oldPosition = oldPage.getInt("contentPageNumber");

                            String newId = contentPageAction.getString("pagePositionId");
                            JSONObject newPositionPage = arrPages.get(newId);
                            int newPagePosition = newPositionPage.getInt("contentPageNumber");

                            for (Map.Entry<String, JSONObject> entry : arrPages.entrySet()) {
                                JSONObject page = entry.getValue();
                                if (newPagePosition > oldPosition) {
                                    if (page.getInt("contentPageNumber") > oldPosition
                                            && page.getInt("contentPageNumber") <= newPagePosition) {
                                        page.put("contentPageNumber", page.getInt("contentPageNumber") - 1);
                                    }
                                } else {
                                    if (page.getInt("contentPageNumber") >= newPagePosition
                                            && page.getInt("contentPageNumber") < oldPosition) {
                                        page.put("contentPageNumber", page.getInt("contentPageNumber") + 1);
                                    }
                                }
                            }

                            oldPage.put("contentPageNumber", newPagePosition);
                            break;
                        case DELETE:
                            // The deleted page stays in the map marked "isDeleted" = 1 and keeps
                            // its own number, so it still appears in "data". Only later pages
                            // shift down one, and the total drops by one.
                            pageId = contentPageAction.getString("pageId");
                            JSONObject deletePage = arrPages.get(pageId);
                            int deletePagePosition = deletePage.getInt("contentPageNumber");

                            for (Map.Entry<String, JSONObject> entry : arrPages.entrySet()) {
                                JSONObject page = entry.getValue();

                                if(page.getString("pageId").equalsIgnoreCase(pageId)) {
                                    page.put("isDeleted", 1);
                                }

                                if (page.getInt("contentPageNumber") > deletePagePosition) {
                                    page.put("contentPageNumber", page.getInt("contentPageNumber") - 1);
                                }
                            }

                            total--;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Rebuilt from the map in insertion order, so inserted pages come after the original ones,
        // whatever their "contentPageNumber".
        if (arrPages != null && arrPages.size() > 0) {
            pages = new JSONArray(new ArrayList<>(arrPages.values()));
        }

        JSONObject pagesMap = new JSONObject();
        pagesMap.put("data", pages);
        pagesMap.put("total", total);

        return pagesMap;
    }

    /**
     * Uses a `LinkedHashMap` so iteration follows array order. With duplicate keys, the later
     * object replaces the earlier one but keeps its first position.
     */
    private HashMap<String, JSONObject> toMap(JSONArray pages, String field) throws JSONException {
        HashMap<String, JSONObject> empMap = new LinkedHashMap<String, JSONObject>();

        for(int i = 0; i <pages.length(); i++) {
            JSONObject obj = pages.getJSONObject(i);
           empMap.put(obj.getString(field), obj);
        }

        return empMap;
    }
}
