/*
 * Base for the playback pages. It holds the argument keys, a delete click listener supplied from
 * outside, and the bottom toolbar wiring that subclasses call from onCreateView. setOnDelete has
 * to run before setupBottomToolbar, because the listener is read once, when the delete button is
 * wired.
 */
package com.weltavia.media;

import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.weltavia.R;

public class PlaybackBaseFragment extends Fragment {
    public static final String ARG_FILE_NAME = "ARG_FILE_NAME";
    public static final String ARG_FILE_THUMBNAILNAME = "ARG_FILE_THUMBNAILNAME";

    public PlaybackBaseFragment() {
        // Required empty public constructor
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
        void onFragmentInteraction(String iteminfo);
        void onFragmentInteraction(int postion);
    }

    /**
     * Null until setOnDelete is called; wiring with null leaves the delete button without a click
     * handler.
     */
    View.OnClickListener onDelete = null;

    public void setOnDelete(View.OnClickListener listener) {
        onDelete = listener;
    }

    protected void setupBottomToolbar(View toolBase) {
        Toolbar toolbar = (Toolbar)toolBase.findViewById(R.id.ac_playback_bottomtoolbar);
        toolbar.setOnMenuItemClickListener(createBottomToolMenuListener());
        ImageButton deleteButton = (ImageButton)toolBase.findViewById(R.id.ac_action_delete);
        deleteButton.setOnClickListener(onDelete);
    }

    protected Toolbar.OnMenuItemClickListener createBottomToolMenuListener() {
        Toolbar.OnMenuItemClickListener listener = new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning false for every item leaves menu clicks unhandled by this fragment.
                return false;
            }
        };

        return listener;
    }
}
