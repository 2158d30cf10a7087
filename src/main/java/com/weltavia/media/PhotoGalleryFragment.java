/*
 * Shows the locally stored media as a grid with a multi-select mode. A background loader fetches
 * GalleryItem objects, onLoadFinished keeps them in mItems and posts MSG_SETUP_ADAPTER to the
 * handler, and setupAdapter then binds them through GridViewAdapter. Selection lives in two places
 * that must agree: each item's selected flag, which getView renders, and the fragment's
 * isItemChecked mode. The mode sets the select/deselect label and the floating button's upload or
 * delete icon, and decides whether a tap toggles an item or opens QuickViewFragment. Deleting
 * sends the selected items to LocalMediaFileHelper and restarts the loader, so the grid is rebuilt
 * from a fresh fetch.
 */
package com.weltavia.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.media.imageutil.RecyclingImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PhotoGalleryFragment  extends Fragment
        implements LoaderManager.LoaderCallbacks<List<GalleryItem>> {

    private static final String TAG = "PhotoGalleryFragment";

    /**
     * Message code for the handler; onLoadFinished sends it so that setupAdapter runs from the
     * handler rather than inside the loader callback.
     */
    public static final int MSG_SETUP_ADAPTER = 0;

    GridView mGridView;
    /**
     * Latest list delivered by the loader. It stays null until the first load finishes, and
     * setupAdapter then clears the grid; an empty list makes setupAdapter leave the gallery
     * instead.
     */
    List<GalleryItem> mItems;
    TextView checkAll;
    /**
     * Selection mode. resetCheckState sets it true when at least one item is selected, and
     * checkAllItemsInGrid sets it directly. While it is true the floating button deletes and a tap
     * toggles instead of opening the quick view.
     */
    boolean isItemChecked = false;
    FloatingActionButton uploadGalleryFiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so mItems and isItemChecked outlive
        // the view that onCreateView rebuilds.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ac_gallery_gridview_mainlayout, container, false);

        mGridView = (GridView) view.findViewById(R.id.ac_gallery_gridView);
        // What a short tap does depends on the mode, while a long press toggles an item in either
        // mode, which is how selection mode is entered.
        mGridView.setOnItemClickListener(createGridItemClickListener());
        mGridView.setLongClickable(true);
        mGridView.setOnItemLongClickListener(createItemLongClickListener());

        checkAll = (TextView) view.findViewById(R.id.ac_action_checkall);
        checkAll.setOnClickListener(checkAllListener);
        checkAll.setText(R.string.select);

        uploadGalleryFiles = (FloatingActionButton) view.findViewById(R.id.ac_gallery_fabbutton);
        uploadGalleryFiles.setOnClickListener(uploadListener);
        // Runs after both checkAll and uploadGalleryFiles are assigned because it writes to both;
        // for a retained instance it restores the label and icon of a selection mode that was
        // active before the view was rebuilt.
        updateCheckAllIcon();

        return view;
    }

    View.OnClickListener checkAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In selection mode this clears the items, otherwise it selects them, across all
            // adapter positions.
            checkAllItemsInGrid(!isItemChecked);
        }
    };

    View.OnClickListener uploadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The one floating button acts by mode: with items selected it asks to delete
                // them, otherwise it starts an upload from local storage.
                if(isItemChecked) {
                    confirmDeleteAction();
                }
                else {
                    // Upload item
                    AnyConnectMediaActivityMaterial ac = (AnyConnectMediaActivityMaterial) getActivity();
                    // Hands the upload to the host activity, which the preceding cast requires to
                    // be AnyConnectMediaActivityMaterial; any other host throws
                    // ClassCastException.
                    ac.onUpload(Constants.Source.LOCAL);
                }
            } catch (JSONException je) {
                // Checked exceptions from onUpload are logged and swallowed, so the click then has
                // no further effect.
                Log.e(TAG, "IOException", je);
            } catch (IOException ie) {
                Log.e(TAG, "IOException", ie);
            }
        }
    };

    /**
     * Recomputes the mode from the model rather than from views, scanning adapter positions and
     * stopping at the first selected item. For example, with five items where only position 3 is
     * selected, the loop breaks at 3 and the mode becomes true; with no adapter the count is 0 and
     * the mode becomes false.
     */
    void resetCheckState() {

        View v;

        int itemCount = mGridView.getCount();
        isItemChecked = false;
        for (int i = 0; i < itemCount; i++) {
            GalleryItem item = getGalleryItem(i);
            v = mGridView.getChildAt(i);

            if (item.isSelected()) {
                isItemChecked = true;
                break;
            }
        }
        updateCheckAllIcon();

    }

    /**
     * Renders the mode: the deselect label and delete icon while items are selected, and the
     * select label and upload icon otherwise, matching the branches in checkAllListener and
     * uploadListener.
     */
    private void updateCheckAllIcon() {

        if (isItemChecked) {
            checkAll.setText(R.string.deselect);
        }
        else {
            checkAll.setText(R.string.select);
        }

        uploadGalleryFiles.setImageResource(isItemChecked ? R.drawable.ic_delete_white_48dp : R.drawable.ic_file_upload_white_48dp);

    }

    /**
     * Applies one state to every position and then stores it as the mode. Positions without a
     * child view change only in the model; see checkItemAtPosition.
     */
    private void checkAllItemsInGrid(boolean isItemChecked) {
        // getCount counts adapter items, not on-screen children, so positions scrolled out of view
        // are reached too.
        int itemCount = mGridView.getCount();
        for(int i = 0; i < itemCount; i++)
            checkItemAtPosition(isItemChecked, i);

        this.isItemChecked = isItemChecked;
        updateCheckAllIcon();
    }

    private void checkItemAtPosition(boolean isItemChecked, int position) {

        // Child indexes are relative to the first visible position. With position 12 first on
        // screen, position 15 is child 3, while a position outside the visible range gives an
        // index with no child, and getChildAt returns null.
        View view = mGridView.getChildAt(position - mGridView.getFirstVisiblePosition());
        // Items without a child view get only the model flag; getView shows it when bound
        if (view == null) {
            getGalleryItem(position).setSelected(isItemChecked);
            return;
        }
        ImageView itemImageCheck = (ImageView) view.findViewById(R.id.ac_gallery_itemimagecheck);
        RecyclingImageView itemImage = (RecyclingImageView) view.findViewById(R.id.ac_gallery_itemimage);
        GalleryItem item = getGalleryItem(position);

        // If the bound layout has no check image, neither the view nor the item's flag changes.
        if(itemImageCheck != null) {
            view.setTag(isItemChecked);
            item.setSelected(isItemChecked);
            itemImageCheck.setVisibility(isItemChecked ? View.VISIBLE : View.GONE);
            if(isItemChecked) {
                // Selected items get the bordered background; unselected ones fall back to the
                // borderless drawable.
                itemImage.setBackground(getResources().getDrawable(R.drawable.edittext_background_selector_rect));
            }
            else {
                itemImage.setBackground(getResources().getDrawable(R.drawable.borderless));
            }

        }
    }

    /**
     * Flips one item, then keeps the mode consistent. The new state comes from the overlay's
     * visibility, not the model. checkAllIsChecked starts as the mode and takes the item's new
     * state, and resetCheckState runs only when the two differ. Example: with the mode false,
     * selecting an item gives true, and the rescan turns the mode on. With the mode true and two
     * items selected, clearing one gives false, the rescan finds the other, and the mode stays on.
     */
    private void toggleItemAtPosition(int position) {
        // Child views are indexed relative to the first visible item
        View view = mGridView.getChildAt(position - mGridView.getFirstVisiblePosition());
        ImageView itemImageCheck = (ImageView) view.findViewById(R.id.ac_gallery_itemimagecheck);
        RecyclingImageView itemImage = (RecyclingImageView) view.findViewById(R.id.ac_gallery_itemimage);

        boolean checkAllIsChecked = this.isItemChecked;

        GalleryItem item = getGalleryItem(position);

        if(itemImageCheck != null) {
            if(itemImageCheck.getVisibility() != View.VISIBLE) {
                view.setTag(true);
                item.setSelected(true);
                itemImageCheck.setVisibility(View.VISIBLE);
                checkAllIsChecked = true;
                itemImage.setBackground(getResources().getDrawable(R.drawable.edittext_background_selector_rect));
            }
            else {
                view.setTag(false);
                item.setSelected(false);
                itemImageCheck.setVisibility(View.GONE);
                checkAllIsChecked = false;
                itemImage.setBackground(getResources().getDrawable(R.drawable.borderless));
            }
        }

        if(checkAllIsChecked != this.isItemChecked)
        {
            resetCheckState();
        }
    }


    /**
     * Deletion happens only through the Delete button; the Cancel listener does nothing, so the
     * dialog just closes and the selection stays.
     */
    private void confirmDeleteAction() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage("Are you sure you want to delete the selected item(s) ?");
        alertDialog.setPositiveButton("Delete",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        deleteSelectedItems();
                    }
                });

        alertDialog.setNeutralButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    /**
     * Walks all adapter positions and passes each selected item to the adapter's deleteItem, then
     * leaves selection mode and reloads; the grid is rebuilt from the new fetch rather than edited
     * in place.
     */
    private void deleteSelectedItems() {
        int itemCount = mGridView.getCount();
        GridViewAdapter gridAdapter = ((GridViewAdapter)mGridView.getAdapter());
        for(int i = 0; i < itemCount; i++) {
            GalleryItem item = getGalleryItem(i);
            if(item != null) {
                if(item.isSelected())
                    gridAdapter.deleteItem(i);
            }
        }

        isItemChecked = false;
        updateCheckAllIcon();
        // Restarting loader 0 starts a new fetch whose onLoadFinished rebinds the grid; if that
        // result is empty, setupAdapter pops the gallery off the back stack.
        getLoaderManager().restartLoader(0, null, PhotoGalleryFragment.this);

    }

    private GalleryItem getGalleryItem(int index) {
        GalleryItem item = null;
        if (mGridView.getAdapter() == null)
            return item;

        item = (GalleryItem)((GridViewAdapter)mGridView.getAdapter()).getItem(index);
        return item;
    }

    private AdapterView.OnItemLongClickListener createItemLongClickListener() {
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                toggleItemAtPosition(position);
                // Returning true consumes the long press, so the item click listener does not also
                // fire for the same touch.
                return true;
            }
        };
    }

    private AdapterView.OnItemClickListener createGridItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // In selection mode a tap toggles like a long press; otherwise it opens the quick
                // view at the tapped position.
                if (isItemChecked) {
                    toggleItemAtPosition(position);
                } else {
                    QuickViewFragment fragment = QuickViewFragment.newInstance(position);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // Replacing the navigation container and adding a back stack entry lets Back
                    // return to this grid.
                    transaction.replace(R.id.ac_navigation_container, fragment).addToBackStack("quickview").commit();
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loader 0 is started only when LocalMediaFileHelper reports files; initLoader reuses it
        // if it exists, otherwise creates it through onCreateLoader.
        if(LocalMediaFileHelper.getMediaFilesCount() > 0) {
            getLoaderManager().initLoader(0, null, this);
        }
        else {
            // With no files, the fragment registered under the tag GALLERY_FRAGMENT has its view
            // hidden if it is currently visible, and the loader is not started.
            PhotoGalleryFragment pgf = (PhotoGalleryFragment)getFragmentManager().findFragmentByTag("GALLERY_FRAGMENT");
            if(pgf != null)
                if(pgf.isVisible()) {
                    pgf.getView().setVisibility(View.GONE);
                }
        }
    }

    /**
     * Handles MSG_SETUP_ADAPTER by binding the grid; other message codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SETUP_ADAPTER:
                    setupAdapter();
                    break;
            }
        }
    };

    /**
     * Binds GalleryItems to the grid and picks a layout by media type; the three view types keep
     * recycled views matched to the layout they were inflated from.
     */
    public class GridViewAdapter extends ArrayAdapter {
        private Context context;
        private List<GalleryItem> data = new ArrayList<GalleryItem>();

        public GridViewAdapter(Context context, int resource, List<GalleryItem> data) {
            super(context, resource, data);
            this.context = context;
            this.data = data;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            ACMediaType type = this.data.get(position).getMediaType();
            // Audio maps to 0, video to 1 and anything else to 2, the same three cases getView
            // uses to pick a layout, so a convertView handed back for a position already has the
            // right layout.
            return type == ACMediaType.AUDIO ? 0 : type == ACMediaType.VIDEO ? 1 : 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GalleryItem item = this.data.get(position);
            int layout = item.getMediaType() == ACMediaType.AUDIO ? R.layout.ac_gallery_gridview_audioitem
                    : item.getMediaType() == ACMediaType.VIDEO ? R.layout.ac_gallery_gridview_videoitem : R.layout.ac_gallery_gridview_photoitem;

            // A recycled view is reused and rebound below; a new one is inflated only when none is
            // passed in.
            if(convertView == null) {
                // The context is cast to Activity to get its inflater, so the adapter must be
                // built with an activity, as setupAdapter does.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layout, parent, false);
            }

            // Audio rows show no thumbnail; video and photo rows load the thumbnail path as a file
            // URI.
            if(item.getMediaType() != ACMediaType.AUDIO) {
                RecyclingImageView image = (RecyclingImageView) convertView.findViewById(R.id.ac_gallery_itemimage);

                if(item.getMediaType() != ACMediaType.AUDIO) {
                    File f = new File(item.getThumbnailUrl());
                    image.setImageURI(Uri.fromFile(f));
                }
            }
            // The tag, check overlay and border follow the model's selected flag on every bind.
            convertView.setTag(item.isSelected());
            ImageView itemImageCheck = (ImageView) convertView.findViewById(R.id.ac_gallery_itemimagecheck);
            if(itemImageCheck != null) {
                itemImageCheck.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
                RecyclingImageView itemImage = (RecyclingImageView) convertView.findViewById(R.id.ac_gallery_itemimage);
                itemImage.setBackground(getResources().getDrawable(item.isSelected()
                        ? R.drawable.edittext_background_selector_rect : R.drawable.borderless));
            }

            return convertView;
        }

        /**
         * Removal is delegated to LocalMediaFileHelper with the item at position; callers reload
         * the list afterwards instead of relying on this adapter's data.
         */
        public void deleteItem(int position) {
            LocalMediaFileHelper.deleteItem(this.data.get(position));
        }

        class ViewHolder {
            ImageView image;
        }
    }

    /**
     * Returns early while detached or before onCreateView. Otherwise a null list clears the grid,
     * and an empty list pops the back stack at once, so the gallery is left instead of showing
     * nothing.
     */
    void setupAdapter() {
        if (getActivity() == null || mGridView == null)
            return;

        if (mItems != null) {
            if(mItems.size() <= 0) {
                getFragmentManager().popBackStackImmediate();
            }
            else {
                mGridView.setAdapter(new GridViewAdapter(getActivity(),
                        R.layout.ac_gallery_gridview_mainlayout,
                        mItems));
            }
        } else {
            mGridView.setAdapter(null);
        }
    }

    @Override
    public Loader<List<GalleryItem>> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "LoaderManager callback: onCreateLoader");
        // The id and args are not used; the nested loader class is static, so it keeps no
        // reference to this fragment.
        return new GalleryItemLoader(getActivity());
    }

    @Override
    public void onLoadFinished(
            Loader<List<GalleryItem>> loader,
            List<GalleryItem> items)
    {
        Log.d(TAG, "LoaderManager callback: onLoadFinished");
        mItems = items;
        // Binding is posted rather than done here because setupAdapter may call
        // popBackStackImmediate, and fragment transactions are not allowed inside onLoadFinished.
        handler.sendEmptyMessage(MSG_SETUP_ADAPTER);
    }

    @Override
    public void onLoaderReset(Loader<List<GalleryItem>> loader) {
        Log.d(TAG, "LoaderManager callback: onLoaderReset");
    }

    /**
     * Loads the media list off the main thread. onStartLoading forces a load each time the loader
     * starts, so the list is fetched again rather than reused.
     */
    private static class GalleryItemLoader extends AsyncTaskLoader<List<GalleryItem>> {
        public GalleryItemLoader(Context ctx) {
            super(ctx);
            Log.d(TAG, "GalleryItemLoader: constructor");
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            Log.d(TAG, "GalleryItemLoader: onStartLoader");
            forceLoad();
        }

        @Override
        public List<GalleryItem> loadInBackground() {
            Log.d(TAG, "GalleryItemLoader: loadInBackground");
            LocalMediaFileHelper mediaFileHelper = new LocalMediaFileHelper();
            // Runs on the loader's background thread, so fetchItems does not run on the main
            // thread.
            return mediaFileHelper.fetchItems();
        }
    }
}
