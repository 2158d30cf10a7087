/*
 * Shows the current user's bottom action bar, with audio, camera and screen-share buttons plus a
 * panel-menu button on tablets. Each click is passed to the presenter as a menu option. The
 * buttons are then redrawn from the presenter's isLocalMediaEnabled answers: blue tints when a
 * media is on, black and white when it is off. setData must supply the presenter before the view
 * is created, because onCreateView redraws at once and that redraw calls the presenter without a
 * null check.
 */
package com.weltavia.livelink.ui.followedviewplayer;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.R;
import com.weltavia.livelink.utils.Utils;

public class UserOptionsViewFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = UserOptionsViewFragment.class.getSimpleName();

    private FollowedViewPlayerContract.Presenter mPresenter;
    /**
     * Assigned only when Utils.isTablet() is true and stays null otherwise. Its id can still reach
     * onClick only through that tablet setup.
     */
    private ImageButton ib_show_right_panel_menu;
    private ImageButton ib_option_audio;
    private ImageButton ib_option_camera;
    private ImageButton ib_option_screen;

    public static String getTAG() {
        return TAG;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves attaching the view to the fragment manager, as
        // Fragment.onCreateView expects.
        View rootView = inflater.inflate(R.layout.current_user_bottom_action_bar, container, false);

        ib_option_audio = (rootView.findViewById(R.id.ib_option_audio));
        ib_option_camera = (rootView.findViewById(R.id.ib_option_camera));
        ib_option_screen = (rootView.findViewById(R.id.ib_option_screen));

        ib_option_audio.setOnClickListener(this);
        ib_option_camera.setOnClickListener(this);
        ib_option_screen.setOnClickListener(this);
        // The panel-menu button is wired and shown only on tablets. On other devices it keeps
        // whatever visibility the layout gives it.
        if (Utils.isTablet()) {
            ib_show_right_panel_menu = (rootView.findViewById(R.id.ib_show_right_panel_menu));
            ib_show_right_panel_menu.setOnClickListener(this);
            ib_show_right_panel_menu.setVisibility(View.VISIBLE);
        }

        // Draws the starting state so the buttons match the presenter's media state before any
        // click. This is the call that needs the presenter set first.
        updateCurrentUserOptionsView();

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void setData(FollowedViewPlayerContract.Presenter presenter) {
        this.mPresenter = presenter;
    }

    @Override
    public void onClick(View view) {
        // Clicks that come before setData are dropped. The early return also skips the redraw
        // below, which would otherwise call the null presenter.
        if (mPresenter == null)
            return;

        if (view.getId() == R.id.ib_option_audio) {
            mPresenter.onCurrentUserMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.AUDIO_MUTE);
        } else if (view.getId() == R.id.ib_option_camera) {
            mPresenter.onCurrentUserMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.VIDEO);
        } else if (view.getId() == R.id.ib_option_screen) {
            mPresenter.onCurrentUserMenuOptionSelected(LiveLinkConstants.LiveLinkMenuOptions.SCREEN_SHARE);
        } else if (view.getId() == R.id.ib_show_right_panel_menu) {
            // Only asks the presenter to open its menu. The redraw below still runs, which does no
            // harm because it rereads the same media state.
            mPresenter.showMenu();
        }

        // Redraws from the presenter's state after the click, not from a local flag. If the
        // presenter switches a media on at once, the button turns blue in this same call. If it
        // switches later, the button waits for the next redraw.
        updateCurrentUserOptionsView();
    }

    public void updateCurrentUserOptionsView() {
        // Audio passes a null stream type. Video is queried twice, once for CAMERA and once for
        // SCREEN, so one media type drives two separate buttons.
        boolean audioState = mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.AUDIO, null);
        boolean videoState = mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.CAMERA);
        boolean screenShareState = mPresenter.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.SCREEN);

        if (audioState) {
            ib_option_audio.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.sky_light_blue)));
            ib_option_audio.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio_enabled));
            ib_option_audio.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
        } else {
            ib_option_audio.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.black)));
            ib_option_audio.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio_disabled));
            ib_option_audio.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
        }
        if (videoState) {
            ib_option_camera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.sky_light_blue)));
            ib_option_camera.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_enabled));
            ib_option_camera.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
        } else {
            ib_option_camera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.black)));
            ib_option_camera.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_disabled));
            ib_option_camera.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
        }

        if (screenShareState) {
            ib_option_screen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.sky_light_blue)));
            ib_option_screen.setImageDrawable(getResources().getDrawable(R.drawable.ic_screen_share));
            ib_option_screen.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
        } else {
            ib_option_screen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.black)));
            ib_option_screen.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
        }

    }

    /**
     * Sets the screen-share button straight from the given flag without asking the presenter. This
     * lets a caller reflect a sharing change that did not come from a click here. It needs the
     * view to exist, because it uses ib_option_screen without a null check.
     */
    public void updateScreenShareOptionView(boolean isScreenShareEnabled) {
        if (isScreenShareEnabled) {
            ib_option_screen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.sky_light_blue)));
            ib_option_screen.setImageDrawable(getResources().getDrawable(R.drawable.ic_screen_share));
            ib_option_screen.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.cyan_light_blue)));
        } else {
            ib_option_screen.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.black)));
            ib_option_screen.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
        }
    }
}
