/*
 * Wraps a list row that must be a MessageView and forwards each call to it, so one holder drives
 * sent, received and notification rows alike. The row's subclass decides what each call does, and
 * some subclasses ignore a call or return null.
 */
package com.weltavia.livelink.ui.menu.chatView.viewholders;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.weltavia.livelink.ui.menu.chatView.views.MessageView;
import com.weltavia.livelink.utils.imageutils.AvatarView;

public class MessageViewHolder {
    View row;
    private MessageView messageView;

    int viewPos;
    Context context;

    public MessageViewHolder(View view, int viewPosition) {
        row = view;
        context = view.getContext();
        viewPos = viewPosition;
        // The cast throws ClassCastException when the row is not a MessageView, so a wrong row
        // fails when the holder is built rather than on the first setter.
        messageView = (MessageView) view;
    }

    public void sentImage(Bitmap bitmap) {
        messageView.sentImage(bitmap);
    }

    public void setMessage(String message) {
        messageView.setMessage(message);
    }

    public void setMessageVisibility(int visibility) {
        messageView.setMessageVisibility(visibility);
    }

    public void setTimestamp(String timestamp) {
        messageView.setTimestamp(timestamp);
    }

    /**
     * Returns whatever the row returns; ChatNotificationView gives null here, so callers need a
     * null check for notification rows.
     */
    public AvatarView getImageView() {
        return  messageView.getImage();
    }

    public void setAvtName(String avt_name_str) {
        messageView.setAvtName(avt_name_str);
    }

    public void setStreamVisibility(int streamShow) {
        messageView.setVisibilityStreamView(streamShow);
    }

    public void setStreamName(String streamName , boolean streamImgEnabled) {
        messageView.setStreamName(streamName,streamImgEnabled);
    }

    public void setStreamType(String streamType) {
        messageView.setStreamType(streamType );
    }

    public void setNotificationIcon(int chat_iconVisiblity) {
        messageView.setNotificationIcon(chat_iconVisiblity);
    }

    public void setBackground(int color) {
    }

    public void setCaptureViewVisibility(int captureViewVisiblity) {
        messageView.setVisibilityCaptureScreenView(captureViewVisiblity);
    }

    public void setProgressBarVisibility(int progressBarVisibility) {
        messageView.setVisibilityProgressBar(progressBarVisibility);
    }

    /**
     * As with getImageView, a ChatNotificationView row returns null here.
     */
    public ImageView getCaptureImageObject() {
        return  messageView.getCaptureImageObject();
    }

    public void setCaptureImgeName(String captureScreenName) {
        messageView.setCaptureScreenName(captureScreenName);
    }
}
