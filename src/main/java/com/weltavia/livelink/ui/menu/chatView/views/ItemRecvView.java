/*
 * Renders a received chat row by inflating chat_item_rcv into itself once, keeping references to
 * its text, avatar, stream and screen-capture views, and routing MessageView calls to them. Some
 * setters look a view up again when its field is null, while the stream, progress-bar and capture
 * setters use the fields as set at construction. Public fields expose the stream image, its
 * download and retry buttons, both progress bars and the capture image to code outside the class.
 */
package com.weltavia.livelink.ui.menu.chatView.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltavia.livelink.R;
import com.weltavia.livelink.utils.imageutils.AvatarView;

public class ItemRecvView extends MessageView{

    private LinearLayout bubble;
    private TextView messageTextView;
    public TextView streamName;
    public TextView streamType;
    public ImageView streamImage;

    public ProgressBar progressBar;
    /**
     * setVisibilityProgressBar drives progressBar, not this capture bar.
     */
    public ProgressBar progressBarScreenCapture;
    public ImageButton streamImageDownload, retry;

    public TextView captureImgName;
    private TextView timestampTextView;
    private AvatarView profileImage;
    private TextView avt_name;
    private LinearLayout streamView;

    private LinearLayout screnCaptureView;
    public ImageView captureImage;

    public ItemRecvView(Context context){
        super(context);
        initializeView(context);
    }

    public ItemRecvView(Context context,AttributeSet attrs){
        super(context, attrs);
        initializeView(context);
    }

    private void initializeView(Context context) {
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflator.inflate(R.layout.chat_item_rcv, this);

        bubble = (LinearLayout)findViewById(R.id.bubble);
        messageTextView = (TextView)findViewById(R.id.message_text_view);
        timestampTextView  = (TextView)findViewById(R.id.timestamp_text_view);
        profileImage = (AvatarView)findViewById(R.id.avt_image);

        avt_name = (TextView)findViewById(R.id.avt_name);

        streamView = (LinearLayout) findViewById(R.id.ll_chatstream_view);
        // These lookups are scoped to streamView, so they find ids only inside that container; if
        // the layout lacks ll_chatstream_view, construction fails here with NullPointerException.
        streamImage = (ImageView) streamView.findViewById(R.id.img_stream);

        streamImageDownload = (ImageButton) streamView.findViewById(R.id.imgbtn_download);
        retry = (ImageButton) streamView.findViewById(R.id.imgbtn_retry);

        streamName = (TextView) streamView.findViewById(R.id.tv_file_name);
        streamType = (TextView) streamView.findViewById(R.id.tv_file_formate);
        progressBar = (ProgressBar)  streamView.findViewById(R.id.progressBar);
        // The capture views below are looked up from the whole row, not from inside
        // screnCaptureView.
        screnCaptureView = (LinearLayout) findViewById(R.id.ll_chatscreencpature_view);

        captureImage = (ImageView) findViewById(R.id.img_screen_capture);
        captureImgName = (TextView)  findViewById(R.id.tv_screen_capture_name_rcv);
        progressBarScreenCapture = (ProgressBar)  findViewById(R.id.progressBarScreenCapture);
    }

    /**
     * An empty override of View.setElevation, so elevation requests leave this row unchanged.
     */
    public void setElevation (float elevation) {
    }

    public void setMessage(String message) {
        if (messageTextView == null)
            messageTextView = (TextView)findViewById(R.id.message_text_view);
        messageTextView.setText(message);
    }

    @Override
    public void setMessageVisibility(int visibility) {
        if (messageTextView == null)
            messageTextView = (TextView)findViewById(R.id.message_text_view);
        // Takes View.VISIBLE, INVISIBLE or GONE and applies it to the message text only; GONE also
        // removes the text's space from the layout.
        messageTextView.setVisibility(visibility);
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
        if (profileImage == null)
            profileImage = (AvatarView) findViewById(R.id.avt_image);
        profileImage.setImageBitmap(image);
    }

    @Override
    public AvatarView getImage() {
        return profileImage;
    }

    public void setAvtName(String avt_name_str) {
        if (avt_name == null)
            avt_name = (TextView) findViewById(R.id.avt_name);

        avt_name.setText(avt_name_str);
    }

    @Override
    public void setVisibilityStreamView(int streamShow) {
        // Applies to the whole stream container, including its image, buttons and progressBar.
        streamView.setVisibility(streamShow);
    }

    @Override
    public void setStreamName(String streamName, boolean streamImgEnabled) {
        if (this.streamName == null)
            this.streamName = (TextView) findViewById(R.id.tv_file_name);
        this.streamName.setText(streamName);
    }
    @Override
    public void setStreamType(String streamType) {
        if (this.streamType == null)
            this.streamType = (TextView) findViewById(R.id.tv_file_formate);
        // A null type leaves the current text in place, whereas setStreamName passes null through,
        // which a TextView shows as empty.
        if(streamType != null)
            this.streamType.setText(streamType);
    }

    @Override
    public void setNotificationIcon(int icon) {

    }

    @Override
    public void setVisibilityProgressBar(int progressBarVisibility) {
        progressBar.setVisibility(progressBarVisibility);
    }

    @Override
    public void setCaptureScreenName(String captureScreenName) {
        captureImgName.setVisibility(VISIBLE);
    }

    @Override
    public void setVisibilityCaptureScreenView(int captureViewVisiblity) {
        screnCaptureView.setVisibility(captureViewVisiblity);
    }

    @Override
    public ImageView getCaptureImageObject() {
        // Returns the ImageView found at construction, unlike ChatNotificationView, which returns
        // null.
        return captureImage;
    }

    @Override
    public void sentImage(Bitmap bitmap) {

    }

}
