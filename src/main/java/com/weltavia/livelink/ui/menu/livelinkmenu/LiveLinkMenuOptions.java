/*
 * Builds and holds one shared list of six menu entries, each pairing a LiveLinkOptions value with
 * an icon drawable and an enabled flag. getInstance creates the holder on first use from
 * LiveLink.liveLinkCtx, and the constructor fills the list right away, so that context must
 * already be set before the first call. getLiveLinkMenuOptions returns the current list itself.
 * reset rebuilds the list as a fresh one, which puts every entry back to its starting state.
 */
package com.weltavia.livelink.ui.menu.livelinkmenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.R;

import java.util.ArrayList;
import java.util.List;

public class LiveLinkMenuOptions {

    /**
     * Created lazily by getInstance and then reused; reset refreshes its contents rather than
     * replacing the holder.
     */
    private static LiveLinkMenuOptions liveLinkMenuOptionsInstance;
    /**
     * Used only to look up the icon drawables while the list is built.
     */
    private Context ctx;
    /**
     * Replaced by a new list on every rebuild, so a list fetched before reset keeps the old
     * entries and their flags.
     */
    private List<LiveLinkMenuEntity> liveLinkMenuOptions;

    public static LiveLinkMenuOptions getInstance() {
        if (liveLinkMenuOptionsInstance == null)
            liveLinkMenuOptionsInstance = new LiveLinkMenuOptions(LiveLink.liveLinkCtx);
        return liveLinkMenuOptionsInstance;
    }

    private LiveLinkMenuOptions(Context ctx) {
        this.ctx = ctx;
        buildLiveLinkOptions();
    }

    public List<LiveLinkMenuEntity> getLiveLinkMenuOptions() {
        return liveLinkMenuOptions;
    }

    public void reset() {
        buildLiveLinkOptions();
    }

    /**
     * Entries are added in a fixed order (screen share, video, chat, audio mute, screen capture,
     * disconnect), and callers receive them in that order. Only video starts enabled; disconnect's
     * flag is never set, so it stays at the boolean default of false.
     */
    private void buildLiveLinkOptions() {

        liveLinkMenuOptions = new ArrayList<>();

        LiveLinkMenuEntity screenShareEntity = new LiveLinkMenuEntity();
        screenShareEntity.setOption(LiveLinkOptions.SCREEN_SHARE);
        screenShareEntity.setEnabled(false);
        screenShareEntity.setMenuIcon(ctx.getResources().getDrawable(R.drawable.menu_screen_share));
        liveLinkMenuOptions.add(screenShareEntity);

        LiveLinkMenuEntity videoEntity = new LiveLinkMenuEntity();
        videoEntity.setOption(LiveLinkOptions.VIDEO);
        videoEntity.setEnabled(true);
        videoEntity.setMenuIcon(ctx.getResources().getDrawable(R.drawable.menu_video));
        liveLinkMenuOptions.add(videoEntity);

        LiveLinkMenuEntity chatEntity = new LiveLinkMenuEntity();
        chatEntity.setOption(LiveLinkOptions.CHAT);
        chatEntity.setEnabled(false);
        chatEntity.setMenuIcon(ctx.getResources().getDrawable(R.drawable.livelink_streams));
        liveLinkMenuOptions.add(chatEntity);

        LiveLinkMenuEntity audioEntity = new LiveLinkMenuEntity();
        audioEntity.setOption(LiveLinkOptions.AUDIO_MUTE);
        audioEntity.setEnabled(false);
        audioEntity.setMenuIcon(ctx.getResources().getDrawable(R.drawable.menu_audio));
        liveLinkMenuOptions.add(audioEntity);

        LiveLinkMenuEntity screenCaptureEntity = new LiveLinkMenuEntity();
        screenCaptureEntity.setOption(LiveLinkOptions.SCREEN_CAPTURE);
        screenCaptureEntity.setEnabled(false);
        screenCaptureEntity.setMenuIcon(ctx.getResources().getDrawable(R.drawable.menu_screen_shot));
        liveLinkMenuOptions.add(screenCaptureEntity);

        LiveLinkMenuEntity disconnectEntity = new LiveLinkMenuEntity();
        disconnectEntity.setOption(LiveLinkOptions.DISCONNECT);
        disconnectEntity.setMenuIcon(ctx.getResources().getDrawable(R.drawable.menu_disconnect));
        liveLinkMenuOptions.add(disconnectEntity);

    }

    /**
     * An inner rather than static class, so each entry keeps a reference to the holder that built
     * it, and outside code needs a holder instance to create one.
     */
    public class LiveLinkMenuEntity {
        private Drawable menuIcon;
        private LiveLinkOptions option;
        private boolean isEnabled;

        public Drawable getMenuIcon() {
            return menuIcon;
        }

        public void setMenuIcon(Drawable menuIcon) {
            this.menuIcon = menuIcon;
        }

        public LiveLinkOptions getOption() {
            return option;
        }

        public void setOption(LiveLinkOptions option) {
            this.option = option;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        public void setEnabled(final boolean enabled) {
            isEnabled = enabled;
        }
    }
}
