/*
 * Pages through the local media list one item at a time, starting at the position given to
 * newInstance. onResume starts loader 0, whose result lands in mItems; setupAdapter binds it to a
 * new PlaybackPagerAdapter and jumps to position. The adapter builds an audio, video or photo
 * playback fragment for each page and gives it a delete listener. Deleting the current page hands
 * the item to LocalMediaFileHelper, then either reloads at the same position or pops back when too
 * few items remain.
 */
package com.weltavia.media;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;

import java.util.ArrayList;
import java.util.List;

public class QuickViewFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<GalleryItem>> {
    private static final String TAG = "LoaderExample";
    private static final String ARG_POSITION_NUMBER = "POSITION";

    List<GalleryItem> mItems;
    ViewPager viewPager;

    /**
     * Page shown after each bind; deleteCurrentItem sets it to the deleted page's index, so the
     * reload reopens at the same place.
     */
    private int position = 0;

    public static QuickViewFragment newInstance(int position) {
        QuickViewFragment fragment = new QuickViewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION_NUMBER, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so a list loaded earlier can be bound as soon as
        // onCreateView runs again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Requires creation through newInstance; without arguments getArguments returns null here.
        position = getArguments().getInt(ARG_POSITION_NUMBER);
        View view = inflater.inflate(R.layout.ac_quickview_mainlayout, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.ac_quickview_pager);

        // Binds whatever list is already held; before the first load mItems is null and the pager
        // is cleared.
        setupAdapter();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getLoaderManager().initLoader(0, null, this);
    }

    void setupAdapter() {
        if (getActivity() == null || viewPager == null)
            return;

        if (mItems != null) {

            viewPager.setAdapter(new PlaybackPagerAdapter(getChildFragmentManager(), mItems));
            // ViewPager clamps the index to the pages it has, so after a delete at the end the
            // pager lands on the new last page: position 4 in a reloaded list of 4 shows page 3.
            viewPager.setCurrentItem(position, true);
        } else {
            viewPager.setAdapter(null);
        }
    }

    @Override
    public Loader<List<GalleryItem>> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "LoaderManager callback: onCreateLoader");
        return new GalleryItemLoader(getActivity());
    }

    @Override
    public void onLoadFinished(
            Loader<List<GalleryItem>> loader,
            List<GalleryItem> items)
    {
        Log.d(TAG, "LoaderManager callback: onLoadFinished");
        mItems = items;
        // Called directly here, since setupAdapter in this class performs no fragment transaction.
        setupAdapter();
    }

    @Override
    public void onLoaderReset(Loader<List<GalleryItem>> loader) {
        Log.d(TAG, "LoaderManager callback: onLoaderReset");
    }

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
            return mediaFileHelper.fetchItems();
        }
    }

    public class PlaybackPagerAdapter extends SmartFragmentStatePagerAdapter {

        private Context context;
        private List<GalleryItem> data = new ArrayList<GalleryItem>();

        public PlaybackPagerAdapter(FragmentManager fragmentManager, List<GalleryItem> data) {
            super(fragmentManager);
            this.data = data;
        }

        @Override
        public Fragment getItem(int position) {
            GalleryItem item = this.data.get(position);
            PlaybackBaseFragment f = null;

            // Audio and video get their own players; any other type is treated as a photo.
            if (item.getMediaType() == ACMediaType.AUDIO) {
                f = AudioPlaybackFragment.newInstance(item);
            }
            else if (item.getMediaType() == ACMediaType.VIDEO) {
                f = VideoPlaybackFragment.newInstance(item);
            }
            else {
                f = PhotoPlaybackFragment.newInstance(item);
            }

            // Set before the page's view exists, so setupBottomToolbar finds the listener when it
            // wires the delete button.
            f.setOnDelete(onDeleteItemClicked());

            return f;
        }

        @Override
        public int getCount() {
            return this.data.size();
        }

        public void deleteItem(int position) {
            LocalMediaFileHelper.deleteItem(this.data.get(position));
        }
    }

    private View.OnClickListener onDeleteItemClicked() {

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCurrentItem();
            }
        };

        return listener;
    }

    /**
     * Deletes the page on screen. The count is read after deleteItem. With more than one item the
     * position is kept and the loader restarted, so the rebuilt pager reopens at that index;
     * otherwise the quick view is popped off the back stack.
     */
    private void deleteCurrentItem() {

        int currentPosition = viewPager.getCurrentItem();

        PlaybackPagerAdapter adapter = ((PlaybackPagerAdapter)viewPager.getAdapter());
        adapter.deleteItem(currentPosition);
        if(adapter.getCount() > 1)
        {
            Toast.makeText(getActivity(), "Deleted successfully!", Toast.LENGTH_SHORT).show();

            position = currentPosition;
            // The restarted load ends in onLoadFinished, which calls setupAdapter to build a fresh
            // adapter and move to position.
            getLoaderManager().restartLoader(0, null, QuickViewFragment.this);
            adapter.notifyDataSetChanged();
            viewPager.invalidate();
        }
        else {
            getFragmentManager().popBackStackImmediate();
        }

    }
}
