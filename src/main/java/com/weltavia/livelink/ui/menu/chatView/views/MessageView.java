/*
 * Abstract FrameLayout that sets out the operations a chat list calls to fill one message row,
 * whatever kind of row it is. Subclasses inflate their own layout and decide which setters have an
 * effect. A subclass may leave a setter empty or return null from a getter, so callers should not
 * assume every operation is visible. Visibility arguments take the View.VISIBLE, INVISIBLE and
 * GONE constants.
 */
package com.weltavia.livelink.ui.menu.chatView.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltavia.livelink.utils.imageutils.AvatarView;

/**
 * Template for message views.
 */
public abstract class MessageView extends FrameLayout {

    private TextView senderTextView;

    public MessageView(Context context) {
        super(context);
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing by default; subclasses override it only if they show a sender.
     */
    public void setSender(String senderId) {
    }

    public abstract void setAvtName(String name);

    public abstract void setMessage(String text);

    public abstract void setMessageVisibility(int visibility);

    public abstract void setTimestamp(String text);

    /**
     * Redeclares View.setElevation as abstract, so each subclass must choose how it handles
     * elevation.
     */
    @Override
    public abstract void setElevation(float pixels);

    public abstract void setNotificationIcon(int id);

    /**
     * Expects a colour int, as the sent row passes it straight to setBackgroundColor.
     */
    public abstract void setBackground(int rid);

    public abstract AvatarView getImage();

    public abstract void setProfileImage(Bitmap bitmap);

    public abstract void sentImage(Bitmap bitmap);

    public abstract void setVisibilityStreamView(int visiblity);

    /**
     * isFailed travels with the name so a subclass can style a failed upload.
     */
    public abstract void setStreamName(String name, boolean isFailed);

    public abstract void setStreamType(String name);

    public abstract void setVisibilityProgressBar(int visibility);

    public abstract void setVisibilityCaptureScreenView(int visibility);

    public abstract void setCaptureScreenName(String name);

    /**
     * Gives callers the ImageView directly so they can load the capture bitmap into it.
     */
    public abstract ImageView getCaptureImageObject();
}
