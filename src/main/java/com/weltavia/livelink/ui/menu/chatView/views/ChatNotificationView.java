/*
 * Renders a notification row by inflating chat_notification_view into itself and filling only the
 * message text, timestamp, bubble color and a grey-tinted icon. Every other MessageView call has
 * an empty body and the two getters return null, so code that works on any MessageView must handle
 * both.
 */
package com.weltavia.livelink.ui.menu.chatView.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltavia.livelink.R;
import com.weltavia.livelink.utils.imageutils.AvatarView;

public class ChatNotificationView extends MessageView{

    private LinearLayout bubble;
    private TextView messageTextView;
    private TextView timestampTextView;
    private ImageView notificationIcon;

    public ChatNotificationView(Context context){
        super(context);
        initializeView(context);
    }

    public ChatNotificationView(Context context,AttributeSet attrs){
        super(context, attrs);
        initializeView(context);
    }

    private void initializeView(Context context) {
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated views as children, which lets the
        // findViewById calls below find them.
        inflator.inflate(R.layout.chat_notification_view, this);

        bubble = (LinearLayout)findViewById(R.id.bubble);
        messageTextView = (TextView)findViewById(R.id.message_text_view);
        timestampTextView  = (TextView)findViewById(R.id.timestamp_text_view);
        notificationIcon = (ImageView)findViewById(R.id.img_chat);

    }

    /**
     * Overriding View.setElevation with an empty body makes every elevation request leave this
     * view unchanged.
     */
    public void setElevation (float elevation) {

    }

    @Override
    public void setMessage(String message) {
        // The lookup is repeated while the field is null; if the layout lacks the id, it stays
        // null and setText throws NullPointerException.
        if (messageTextView == null)
            messageTextView = (TextView)findViewById(R.id.message_text_view);
        messageTextView.setText(message);
    }

    /**
     * Empty, so the message text cannot be hidden on a notification row.
     */
    public void setMessageVisibility(int visibility){

    }

    public void setTimestamp(String timestamp) {
        if (timestampTextView == null)
            timestampTextView = (TextView)findViewById(R.id.timestamp_text_view);
        timestampTextView.setText(timestamp);
    }

    @Override
    public void setBackground(int color) {
        if (bubble == null)
            bubble = (LinearLayout)findViewById(R.id.bubble);
        bubble.setBackgroundColor(color);
    }

    public void setProfileImage(Bitmap image) {

    }

    @Override
    public AvatarView getImage() {
        return null;
    }

    @Override
    public void setAvtName(String avt_name_str) {

    }

    @Override
    public void setVisibilityStreamView(int streamShow) {

    }

    @Override
    public void setStreamName(String streamName, boolean streamImgEnabled) {

    }
    @Override
    public void setNotificationIcon(int icon) {
        // The icon argument is a drawable resource id; the grey tint list set first stays on the
        // ImageView and applies to the image set next.
        notificationIcon.setImageTintList(getResources().getColorStateList(R.color.grey));
        notificationIcon.setImageResource(icon);
    }

    @Override
    public void setVisibilityProgressBar(int progressBarVisibility) {

    }

    @Override
    public void setCaptureScreenName(String captureScreenName) {

    }

    @Override
    public void setVisibilityCaptureScreenView(int captureViewVisiblity) {

    }

    @Override
    public ImageView getCaptureImageObject() {
        return null;
    }

    @Override
    public void setStreamType(String streamType) {

    }

    @Override
    public void sentImage(Bitmap bitmap) {

    }

}
