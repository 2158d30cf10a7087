/*
 * Shows a selectable grid of 360 pictures or videos and passes the chosen ones on to the live
 * preview screen. The session and camera JSON arguments decide the media source, the media type
 * and the camera id. setUpGridView builds a fresh adapter and starts a GalleryItemsLoader, which
 * asks IQ360Process for gallery files and adds the resulting GalleryItems to the adapter. The
 * adapter and the fragment share one item list through the galleryItemList field. Tapping items
 * changes selectedCount, and the upload button sends each selected item's capture response to
 * IQ360Process before swapping in IQ360LivePreviewFragment.
 */
package com.weltavia.iq3dviewer.iq360.ui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iq3dviewer.iq360.IQ360Process;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.media.ACMediaType;
import com.weltavia.media.GalleryItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IQ360GalleryViewFragment extends Fragment {

    /**
     * Bundle keys under which newInstance stores the raw session and camera JSON strings.
     * onCreateView parses them back into JSONObjects.
     */
    public static final String ARG_SESSION_INFO = "sessionInfo";
    public static final String ARG_CAMERA_INFO = "cameraInfo";

    private static final String TAG = IQ360GalleryViewFragment.class.getSimpleName();
    /**
     * Fixed at EXTERNAL. It is only passed to GalleryItem when formatting each cell's date and
     * file size.
     */
    private Constants.Source source = Constants.Source.EXTERNAL;
    private GalleryAdapter galleryAdapter;
    private RecyclerView galleryRecyclerView;
    private ProgressBar gallery_progress;
    private LinearLayout ac_gallery_upload_btn;
    private ImageButton iv_gallery_view_close_btn;
    private TextView tv_gallery_type;
    private JSONObject sessionInfo;
    private JSONObject cameraInfo;
    private Constants.MediaSource mediaSource;
    private Constants.MediaType mediaType;
    /**
     * Shared with GalleryAdapter. The adapter's constructor replaces this list, so after each
     * setUpGridView it points at the new adapter's empty list, which is then filled by addItems.
     */
    private List<GalleryItem> galleryItemList = new ArrayList<>();
    private TextView selected_items_count_tv;
    /**
     * Running count of selected items. It is reset to zero whenever the grid is rebuilt, because
     * the reloaded items start unselected.
     */
    private int selectedCount;
    private String cameraId;
    private IQ360Process iq360Process;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public IQ360GalleryViewFragment() {
    }

    @SuppressWarnings("unused")
    public static IQ360GalleryViewFragment newInstance(String sessionInfo, String cameraInfo) {
        IQ360GalleryViewFragment fragment = new IQ360GalleryViewFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_SESSION_INFO, sessionInfo);
        arguments.putString(ARG_CAMERA_INFO, cameraInfo);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iq360Process = IQ360Process.getInstance(IQMobile.appMobile);
        // Keeps this instance across configuration changes. The grid is rebuilt in
        // onConfigurationChanged rather than by recreating the fragment.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.iq360_gallery_view_mainlayout, container, false);
        if (getArguments() != null) {
            // Any JSONException stops parsing at that point and is only logged. Fields after the
            // failing key stay null, so the title falls back to an empty string and mediaSource is
            // null.
            try {
                cameraInfo = new JSONObject(getArguments().getString(ARG_CAMERA_INFO));
                sessionInfo = new JSONObject(getArguments().getString(ARG_SESSION_INFO));
                // srcType selects GALLERY or CAMERA, which drives the title text and the close
                // behaviour. mediatype selects images or recordings for loading and labelling.
                mediaSource = Constants.MediaSource.fromInt(sessionInfo.getInt("srcType"));
                mediaType = Constants.MediaType.fromInt(sessionInfo.getInt("mediatype"));
                cameraId = cameraInfo.getString("serialNumber");
            } catch (JSONException e) {
                com.weltavia.InquestLogcatHandler.Log.d(TAG, e.getMessage());
            }
        }
        ac_gallery_upload_btn = (LinearLayout) view.findViewById(R.id.ac_gallery_upload_btn);
        ac_gallery_upload_btn.setOnClickListener(uploadListener);
        selected_items_count_tv = (TextView) view.findViewById(R.id.selected_items_count_tv);
        iv_gallery_view_close_btn = (ImageButton) view.findViewById(R.id.iv_gallery_view_close_btn);
        iv_gallery_view_close_btn.setOnClickListener(closeGalleryViewListener);
        tv_gallery_type = (TextView) view.findViewById(R.id.tv_gallery_type);
        tv_gallery_type.setText(getGalleryViewType());
        gallery_progress = (ProgressBar) view.findViewById(R.id.gallery_progressbar);
        galleryRecyclerView = (RecyclerView) view.findViewById(R.id.rv_gallery_view);
        // Must run after the views above are bound, because setUpGridView writes to the count
        // label, the upload button and the RecyclerView.
        setUpGridView();
        // Hide the parent view appbar layout
        getActivity().findViewById(R.id.ac_appbar_layout).setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * When opened for the GALLERY source the whole activity is finished. Otherwise the fragment
     * back stack is popped, and nothing happens if the back stack is empty.
     */
    View.OnClickListener closeGalleryViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaSource == Constants.MediaSource.GALLERY && getActivity() != null)
                getActivity().finish();
            else {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the adapter with the span count for the new orientation. This also clears the
        // current selection and reloads the items.
        setUpGridView();
    }

    /**
     * Loads one batch of gallery items off the UI thread and hands them to the adapter that
     * existed when the task was created.
     */
    private class GalleryItemsLoader extends AsyncTask<Void, Void, List<GalleryItem>> {
        private List<GalleryItem> galleryItemList = new ArrayList<>();
        private int startIndex;
        private Constants.MediaSource mediaSource;
        /**
         * Captured at construction so onPostExecute can tell whether setUpGridView has since
         * replaced the adapter.
         */
        private final GalleryAdapter targetAdapter = galleryAdapter;

        public GalleryItemsLoader(Constants.MediaSource mediaSource, int startIndex) {
            this.mediaSource = mediaSource;
            this.startIndex = startIndex;
        }

        @Override
        protected void onPreExecute() {
            gallery_progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<GalleryItem> doInBackground(Void... voids) {
            List<JSONObject> selectedCameraList = iq360Process.get360FilesInfo();
            // The callback converts each JSON entry into a GalleryItem tagged IQ360_PHOTO for
            // images and IQ360_VIDEO otherwise. Entries that fail to parse are logged and skipped,
            // so a bad entry drops only itself.
            iq360Process.getGalleryFiles(mediaType, selectedCameraList, 1, 25, new IQ360Process.IQ360ProcessHandler<JSONArray>() {
                @Override
                public void completionInfo(JSONArray items) {
                    for (int ind = 0; ind < items.length(); ind++) {
                        try {
                            galleryItemList.add(GalleryItem.getGalleryItem(items.getJSONObject(ind), mediaType == Constants.MediaType.IMAGE ? ACMediaType.IQ360_PHOTO : ACMediaType.IQ360_VIDEO, mediaSource));
                        } catch (JSONException e) {
                            Log.d(TAG, e.getMessage());
                        }
                    }
                }
            });
            // Returns whatever the callback has appended to this task's own list by the time
            // getGalleryFiles returns.
            return galleryItemList;
        }

        @Override
        protected void onPostExecute(List<GalleryItem> itemList) {
            super.onPostExecute(itemList);
            // A stale result is discarded when a rotation has built a new adapter in the meantime.
            // The progress bar is then left to the newer loader.
            if (targetAdapter != galleryAdapter)
                return;
            gallery_progress.setVisibility(View.INVISIBLE);
            galleryAdapter.addItems(itemList);
        }
    }

    private void setUpGridView() {
        // The constructor swaps the fragment's shared list for this new empty one, so earlier
        // items and selections are dropped.
        galleryAdapter = new GalleryAdapter(new ArrayList<GalleryItem>(), this);
        selectedCount = 0;
        selected_items_count_tv.setText(String.format("Selected %s ", selectedCount));
        // Half opacity marks the upload button as idle. It stays clickable, and the click handler
        // checks the selection itself.
        ac_gallery_upload_btn.setAlpha(0.5f);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getSpanCount());
        galleryRecyclerView.setHasFixedSize(true);
        galleryRecyclerView.setLayoutManager(layoutManager);
        galleryRecyclerView.setAdapter(galleryAdapter);
        // PAGE_START is 1, so each rebuild loads from the first page again.
        new GalleryItemsLoader(mediaSource, PaginationListener.PAGE_START).execute();
    }

    /**
     * Must be called after the item's selected flag has been toggled, because the count moves in
     * the direction of the new state. For example, selecting two items and deselecting one gives
     * Selected 1 and a fully opaque button.
     */
    private void updateOnGalleryItemSelected(GalleryItem galleryItem) {
        if (galleryItem.isSelected())
            selectedCount++;
        else selectedCount--;
        // Update selected count text and upload button state
        String selectedItemsCount = String.format("Selected %s ", selectedCount);
        selected_items_count_tv.setText(selectedItemsCount);
        if (selectedCount >= 1)
            ac_gallery_upload_btn.setAlpha(1);
        else
            ac_gallery_upload_btn.setAlpha(0.5f);
    }

    /**
     * Registers every selected item with IQ360Process under its "id" key, then replaces the
     * navigation container with the live preview. The trailing true argument is passed to that
     * screen's factory.
     */
    View.OnClickListener uploadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                List<JSONObject> selectedItems = getSelectedGalleryItemList();
                // With no selection the user only sees a toast and the screen stays as it is.
                if (selectedItems.size() > 0) {
                    for (JSONObject itemJson : selectedItems) {
                        iq360Process.add360FileInfo(itemJson.getString("id"), itemJson);
                    }
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    IQ360LivePreviewFragment liveFragment = IQ360LivePreviewFragment.newInstance(sessionInfo.toString(), cameraInfo.toString(), true);
                    fragmentManager.beginTransaction().replace(R.id.ac_navigation_container, liveFragment).commit();
                } else {
                    IQUtils.showToast("Please select items to upload!!!");
                }
            } catch (Exception e) {
                Log.e("IQ360-GalleryView", "IOException", e);
            }
        }
    };

    /**
     * Reads and writes the outer fragment's galleryItemList rather than keeping its own list. It
     * serves two row types: real items and an optional trailing loading placeholder.
     */
    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VIEW_TYPE_LOADING = 0;
        private static final int VIEW_TYPE_LOADED = 1;
        private boolean isLoading = false;

        public GalleryAdapter(List<GalleryItem> galleryItemList, IQ360GalleryViewFragment fragment) {
            // The passed list becomes the fragment's list, which is why creating an adapter resets
            // the data the adapter shows.
            fragment.galleryItemList = galleryItemList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than the two constants leaves viewHolder null.
            RecyclerView.ViewHolder viewHolder = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case VIEW_TYPE_LOADED:
                    View viewItem = inflater.inflate(R.layout.iq360_gallery_view_grid_item_view, parent, false);
                    viewHolder = new GalleryItemViewHolder(viewItem);
                    break;
                case VIEW_TYPE_LOADING:
                    View viewLoading = inflater.inflate(R.layout.progress, parent, false);
                    viewHolder = new GalleryProgressHolder(viewLoading);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof GalleryItemViewHolder) {
                GalleryItem item = galleryItemList.get(position);
                // The thumbnail field holds Base64 image bytes, not a link, and is decoded
                // straight into a Bitmap for every bind.
                byte[] imageAsBytes = Base64.decode(item.getThumbnailUrl(), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                GalleryItemViewHolder itemViewHolder = (GalleryItemViewHolder) viewHolder;
                itemViewHolder.imageView.setImageBitmap(bitmap);
                itemViewHolder.tv_gallery_item_name.setText(item.getName());
                itemViewHolder.tv_gallery_item_captured_date.setText(item.getDateTime(mediaType, source));
                itemViewHolder.tv_gallery_item_size.setText(item.getFileSize(source));
                // A null duration hides the duration label, since duration text is set only when
                // present.
                if (item.getDuration() == null)
                    itemViewHolder.tv_gallery_item_duration.setVisibility(View.INVISIBLE);
                else
                    itemViewHolder.tv_gallery_item_duration.setText(item.getDuration());

                // The background and check mark are reapplied on every bind so that recycled cells
                // match the item's current selection state.
                if (item.isSelected()) {
                    itemViewHolder.ac_gallery_grid_item_view.setBackground(getResources().getDrawable(R.drawable.photo_gallery_item_background_selector));
                    itemViewHolder.ac_gallery_itemimagecheck.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.ac_gallery_grid_item_view.setBackground(getResources().getDrawable(R.drawable.iq360_gallery_view_item_grey_border));
                    itemViewHolder.ac_gallery_itemimagecheck.setVisibility(View.INVISIBLE);
                }

                itemViewHolder.ac_gallery_grid_item_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flips the flag first, then updates the counter, then restyles this cell
                        // in place instead of asking the adapter to rebind.
                        item.setSelected(!item.isSelected());
                        updateOnGalleryItemSelected(item);
                        if (item.isSelected()) {
                            ((GalleryItemViewHolder) viewHolder).ac_gallery_grid_item_view.setBackground(getResources().getDrawable(R.drawable.photo_gallery_item_background_selector));
                            ((GalleryItemViewHolder) viewHolder).ac_gallery_itemimagecheck.setVisibility(View.VISIBLE);
                        } else {
                            ((GalleryItemViewHolder) viewHolder).ac_gallery_grid_item_view.setBackground(getResources().getDrawable(R.drawable.iq360_gallery_view_item_grey_border));
                            ((GalleryItemViewHolder) viewHolder).ac_gallery_itemimagecheck.setVisibility(View.INVISIBLE);
                        }
                    }
                });

            }
        }

        @Override
        public int getItemCount() {
            // Also counts the loading placeholder while one is present, because it is stored in
            // the same list.
            return galleryItemList == null ? 0 : galleryItemList.size();
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position can be the loading row, and only while isLoading is set by
            // addLoading. For example, with 5 entries and isLoading true, position 4 uses the
            // progress layout.
            return (isLoading && position == galleryItemList.size() - 1) ? VIEW_TYPE_LOADING : VIEW_TYPE_LOADED;
        }

        private GalleryItem getItem(int pos) {
            return galleryItemList.get(pos);
        }

        public void addItems(List<GalleryItem> postItems) {
            // Appends the items and redraws the whole grid rather than notifying only the new
            // range.
            galleryItemList.addAll(postItems);
            notifyDataSetChanged();
        }

        public void addLoading() {
            isLoading = true;
            // Adds an empty GalleryItem as a placeholder. It is counted in the list until
            // removeLoading takes it out.
            galleryItemList.add(new GalleryItem());
            notifyItemInserted(galleryItemList.size() - 1);
        }

        public void removeLoading() {
            isLoading = false;
            // Assumes the placeholder is the last entry. On an empty list, index -1 makes get
            // throw.
            int position = galleryItemList.size() - 1;
            GalleryItem item = getItem(position);
            if (item != null) {
                galleryItemList.remove(position);
                notifyItemRemoved(position);
            }
        }

        /**
         * Holds the views of one grid cell, looked up once per created view so binds can reuse
         * them.
         */
        private class GalleryItemViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout ac_gallery_grid_item_view;
            ImageView ac_gallery_itemimagecheck;
            ImageView imageView;
            TextView tv_gallery_item_name;
            TextView tv_gallery_item_captured_date;
            TextView tv_gallery_item_size;
            TextView tv_gallery_item_duration;

            public GalleryItemViewHolder(View itemView) {
                super(itemView);
                ac_gallery_grid_item_view = (RelativeLayout) itemView.findViewById(R.id.ac_gallery_grid_item_view);
                ac_gallery_itemimagecheck = (ImageView) itemView.findViewById(R.id.ac_gallery_itemimagecheck);
                imageView = (ImageView) itemView.findViewById(R.id.ac_gallery_itemimage);
                tv_gallery_item_name = (TextView) itemView.findViewById(R.id.tv_gallery_item_name);
                tv_gallery_item_captured_date = (TextView) itemView.findViewById(R.id.tv_gallery_item_captured_date);
                tv_gallery_item_size = (TextView) itemView.findViewById(R.id.tv_gallery_item_size);
                tv_gallery_item_duration = (TextView) itemView.findViewById(R.id.tv_gallery_item_duration);
            }
        }

        public class GalleryProgressHolder extends RecyclerView.ViewHolder {
            GalleryProgressHolder(View view) {
                super(view);
            }
        }
    }

    /**
     * Scroll listener that asks for another page once the grid is scrolled to its end. Subclasses
     * supply the loading and last-page state and the actual page load.
     */
    public abstract class PaginationListener extends RecyclerView.OnScrollListener {

        public static final int PAGE_START = 1;
        /**
         * Minimum item count before paging starts, so short lists never trigger loadMoreItems.
         */
        private static final int PAGE_SIZE = 10;

        private GridLayoutManager layoutManager;

        public PaginationListener(GridLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

            if (!isLoading() && !isLastPage()) {
                // Fires when the visible window reaches the end. For example, with 4 visible
                // cells, the first at position 6 and 10 items in total, 4 + 6 >= 10, and 10 >=
                // PAGE_SIZE also holds. A first position of -1 (no visible item) is excluded.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                        && firstVisibleItemPosition >= 0
                        && totalItemCount >= PAGE_SIZE) {
                    loadMoreItems();
                }
            }
        }

        protected abstract void loadMoreItems();

        public abstract boolean isLoading();

        public abstract boolean isLastPage();

    }

    /**
     * Column count: tablets get 4 columns in portrait and 5 in landscape, phones get 2 and 3.
     */
    private int getSpanCount() {
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        int orientation = getResources().getConfiguration().orientation;
        if (isTablet)
            return (orientation == Configuration.ORIENTATION_PORTRAIT) ? 4 : 5;
        else
            return (orientation == Configuration.ORIENTATION_PORTRAIT) ? 2 : 3;
    }

    private String getGalleryViewType() {
        // A leading space is part of each title string. An unknown or null source yields an empty
        // title.
        if (mediaSource == Constants.MediaSource.GALLERY)
            return mediaType == Constants.MediaType.IMAGE ? " Browse 360 Pictures" : " Browse 360 Videos";
        else if (mediaSource == Constants.MediaSource.CAMERA)
            return mediaType == Constants.MediaType.IMAGE ? " Captured Pictures" : " Captured Videos";
        else return "";
    }

    /**
     * Builds one capture response JSON per selected item and keeps only its first element. Photos
     * map to IMAGE and everything else to RECORDING, and every response carries this fragment's
     * cameraId.
     */
    private List<JSONObject> getSelectedGalleryItemList() {
        List<JSONObject> galleryItemJsonList = new ArrayList<>();
        for (GalleryItem item : galleryItemList) {
            if (item.isSelected()) {
                JSONObject itemJson;
                try {
                    itemJson = iq360Process.buildCaptureResponse(item.getId(), item.getMediaType() == ACMediaType.IQ360_PHOTO ? Constants.MediaType.IMAGE : Constants.MediaType.RECORDING, item.getUrl(), cameraId).getJSONObject(0);
                    galleryItemJsonList.add(itemJson);
                } catch (JSONException e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        }
        return galleryItemJsonList;
    }
}
