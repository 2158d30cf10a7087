/*
 * Inflates the sent-message layout into this frame and keeps references to its text bubble, a
 * shared-file panel and a screen-capture panel, which the chat list fills and shows or hides
 * through the MessageView setters. All lookups happen once, in initializeView, called from both
 * constructors. Some setters repeat the lookup when a field is still null, while the visibility
 * setters use their field directly and depend on initializeView having run. The avatar,
 * profile-image, sent-image, elevation and notification setters do nothing here, and getImage
 * returns null, so callers cannot rely on an AvatarView from a sent row.
 */
package com.weltavia.livelink.ui.menu.chatView.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltavia.livelink.R;
import com.weltavia.livelink.utils.imageutils.AvatarView;

/**
 * Widget to display a single sent chat message.
 */
public class ItemSentView extends MessageView {

    /**
     * Container whose background colour setBackground changes.
     */
    private LinearLayout bubble;
    /**
     * Panel for a shared file; its child views are looked up inside this panel rather than in the
     * whole row.
     */
    private LinearLayout streamView;
    /**
     * Panel for a screen-capture message; its children are looked up from the whole row.
     */
    private LinearLayout screnCaptureView;
    private TextView messageTextView, timestampTextView;
    /**
     * Public, so callers can set these views directly instead of going through the setters.
     */
    public TextView streamName, streamType, captureImgName;
    public ImageView streamImage, captureImage;
    private ImageView sentImage;
    /**
     * progressBar sits inside the file panel; progressBarScreenCapture is found from the whole
     * row.
     */
    public ProgressBar progressBar, progressBarScreenCapture;
    /**
     * Download and retry buttons of the file panel, public so callers can reach them directly.
     */
    public ImageButton streamImageDownload, retry;


    public ItemSentView(Context context) {
        super(context);
        initializeView(context);
    }

    public ItemSentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context);
    }

    /**
     * Inflates with this view as the root, so the layout's children become children of this
     * FrameLayout. Every setter that uses a field without a null check depends on this having run
     * first.
     */
    private void initializeView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.chat_item_sent, this);
        bubble = findViewById(R.id.bubble);
        messageTextView = findViewById(R.id.message_text_view);
        timestampTextView = findViewById(R.id.timestamp_text_view);
        streamView = findViewById(R.id.ll_chatstream_view);
        // Looked up through streamView, so these ids are resolved only within the file panel.
        streamImage = streamView.findViewById(R.id.img_stream);
        streamImageDownload = streamView.findViewById(R.id.imgbtn_download);
        streamName = streamView.findViewById(R.id.tv_file_name);
        streamType = streamView.findViewById(R.id.tv_file_formate);
        progressBar = streamView.findViewById(R.id.progressBar);
        retry = streamView.findViewById(R.id.imgbtn_retry);
        screnCaptureView = findViewById(R.id.ll_chatscreencpature_view);
        captureImage = findViewById(R.id.img_screen_capture);
        captureImgName = findViewById(R.id.tv_screen_capture_name_sender);
        progressBarScreenCapture = findViewById(R.id.progressBarScreenCapture);
    }

    /**
     * Sent rows show no avatar name, so this does nothing.
     */
    @Override
    public void setAvtName(String name) {

    }

    @Override
    public void setMessage(String message) {
        // Looks the view up again if the field is unset, so the text can still be applied.
        if (messageTextView == null)
            messageTextView = findViewById(R.id.message_text_view);
        messageTextView.setText(message);
    }

    @Override
    public void setMessageVisibility(int visibility) {
        messageTextView.setVisibility(visibility);
    }

    @Override
    public void setTimestamp(String timestamp) {
        if (timestampTextView == null)
            timestampTextView = findViewById(R.id.timestamp_text_view);
        timestampTextView.setText(timestamp);
    }

    @Override
    public void sentImage(Bitmap bitmap) {

    }

    @Override
    public void setElevation(float pixels) {

    }

    @Override
    public void setNotificationIcon(int id) {

    }

    /**
     * The int goes to setBackgroundColor, so it is used as a packed ARGB colour, not resolved as a
     * resource id.
     */
    @Override
    public void setBackground(int rid) {
        if (bubble == null)
            bubble = findViewById(R.id.bubble);
        bubble.setBackgroundColor(rid);
    }

    /**
     * A sent row has no avatar, so this always returns null.
     */
    @Override
    public AvatarView getImage() {
        return null;
    }

    @Override
    public void setProfileImage(Bitmap bitmap) {

    }

    @Override
    public void setVisibilityStreamView(int visiblity) {
        streamView.setVisibility(visiblity);
    }

    /**
     * A null name returns at once and leaves the previous text showing. The failure styling is
     * chosen by comparing the text without regard to case. For example "upload failed,try again."
     * matches and is redrawn as "Upload Failed," in red followed by "Try again." in blue, in that
     * fixed casing.
     */
    @Override
    public void setStreamName(String name, boolean isFailed) {
        if (name == null)
            return;
        if (streamName == null)
            streamName = findViewById(R.id.tv_file_name);
        streamName.setText(name);
        if (name.equalsIgnoreCase("Upload Failed,Try again.")) {
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
            SpannableString uploadFailedString = new SpannableString("Upload Failed,");
            // The span runs from 0 to 14, the length of "Upload Failed,", so the whole first part
            // is red.
            uploadFailedString.setSpan(new ForegroundColorSpan(Color.RED), 0, uploadFailedString.length(), 0);
            spanBuilder.append(uploadFailedString);
            SpannableString tryAgainString = new SpannableString("Try again.");
            // Covers all 10 characters of "Try again.".
            tryAgainString.setSpan(new ForegroundColorSpan(Color.BLUE), 0, tryAgainString.length(), 0);
            spanBuilder.append(tryAgainString);
            streamName.setText(spanBuilder, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * A null type keeps the text already shown.
     */
    @Override
    public void setStreamType(String type) {
        if (streamType == null)
            streamType = findViewById(R.id.tv_file_formate);
        if (type != null)
            streamType.setText(type);
    }

    @Override
    public void setVisibilityProgressBar(int visibility) {
        progressBar.setVisibility(visibility);
    }


    @Override
    public ImageView getCaptureImageObject() {
        return captureImage;
    }

    @Override
    public void setVisibilityCaptureScreenView(int visibility) {
        screnCaptureView.setVisibility(visibility);
    }

    /**
     * Only makes the capture name label visible; its text is left as it is.
     */
    @Override
    public void setCaptureScreenName(String name) {
        captureImgName.setVisibility(VISIBLE);
    }

}
