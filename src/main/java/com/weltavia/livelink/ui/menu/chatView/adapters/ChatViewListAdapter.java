/*
 * Renders chat messages in a ListView as sent, received or notification rows. getView reuses a
 * recycled row or builds one through the injected ViewBuilderInterface, and keeps a
 * MessageViewHolder in the row's tag. It then resets every section and fills only the ones this
 * message needs: notification icon, text or file stream, progress bar, timestamp, avatar, screen
 * capture, and download or retry controls. Clicks pass the ChatMessage stored in the clicked
 * view's tag to MyActionCallback. The public message list is changed by addMessage, addMessages
 * and removeMessage, and only addMessage refreshes the list.
 */
package com.weltavia.livelink.ui.menu.chatView.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.R;
import com.weltavia.livelink.ui.menu.chatView.models.ChatMessage;
import com.weltavia.livelink.ui.menu.chatView.models.MessageObject;
import com.weltavia.livelink.ui.menu.chatView.viewholders.MessageViewHolder;
import com.weltavia.livelink.ui.menu.chatView.views.ItemRecvView;
import com.weltavia.livelink.ui.menu.chatView.views.ItemSentView;
import com.weltavia.livelink.ui.menu.chatView.views.ViewBuilder;
import com.weltavia.livelink.ui.menu.chatView.views.ViewBuilderInterface;
import com.weltavia.livelink.utils.Utils;
import com.weltavia.livelink.utils.imageutils.ImageUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class ChatViewListAdapter extends BaseAdapter {

  /**
   * These three values are compared with getItemViewType, which returns the message type's
   * ordinal, so they must stay 0, 1 and 2 in the same order as that enum.
   */
  public final int STATUS_SENT = 0;
  public final int STATUS_RECEIVED = 1;
  public final int STATUS_NOTIFICATION = 2;
  /**
   * This default is replaced by the builder passed to the constructor.
   */
  private ViewBuilderInterface viewBuilder = new ViewBuilder();
  public ArrayList<ChatMessage> chatMessages = new ArrayList<>();
  private Context context;
  private MyActionCallback mActionCallback;

  public interface MyActionCallback {

    void onActionPerformed(ChatMessage message);

    void onActionRetryPerformed(ChatMessage message);
  }

  public ChatViewListAdapter(MyActionCallback callback,Context mContext,ViewBuilderInterface viewBuilderInterface) {
    this.context=mContext;
    this.viewBuilder=viewBuilderInterface;
    mActionCallback = callback;
  }

  @Override
  public int getCount() {
    return chatMessages.size();
  }

  @Override
  public Object getItem(int position) {
    return chatMessages.get(position);
  }


  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getViewTypeCount() {
    // Must match the three row layouts that getView can build; a type ordinal of 3 or more would
    // fall outside what ListView supports.
    return 3;
  }

  @Override
  public int getItemViewType(int position) {
    return (chatMessages.get(position)).getType().ordinal();
  }

  /**
   *
   * @param position position of the item
   * @param convertView
   * @param parent
   * @return Adds a new view and sets messageVisibility, streamVisibility, captureVisibility etc
   */
  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    final int type = getItemViewType(position);
    MessageObject chatMessage = chatMessages.get(position).chatInfo;
    // Records the message's current list index on its MessageObject each time the row is bound.
    chatMessage.setItemPostion(position);
    MessageViewHolder holder;
    View view = convertView;
    // A new view is built only when ListView has no recycled view of this type; the switch relies
    // on the type being one of the three STATUS values.
    if (view == null) {
      switch (type) {
        // My sent message;
        case STATUS_SENT:
          view = viewBuilder.buildSentView(context);
          break;
        // Received message;
        case STATUS_RECEIVED:
          view = viewBuilder.buildRecvView(context);
          break;
        case STATUS_NOTIFICATION:
          view = viewBuilder.buildNotificationView(context);
          break;
      }
      // The holder is created once per view and then fetched from the tag whenever the view is
      // recycled.
      holder = new MessageViewHolder(view,position);
      view.setTag(holder);
    } else {
      holder = (MessageViewHolder) view.getTag();
    }

    //Check for notification type and set respective icon
    if (type == STATUS_NOTIFICATION) {
      if ((chatMessage.getType() == LiveLinkConstants.ChatTypes.NOTIFICATION.getValue())) {
        int icon = R.drawable.ic_chat_icon;
        // Values not listed keep the chat icon set above. For example, notification type 1 in
        // session type 1 shows the chat icon, and type 1 in any other session shows the video
        // icon.
        switch (chatMessage.getNotificationType()) {
          case 0:
            icon = R.drawable.ic_video;
            break;
          case 1:
            //Video icon, except chat icon for session type 1
            icon = R.drawable.ic_video;
            if (chatMessage.getSessionType() == 1) {
              icon = R.drawable.ic_chat_icon;
            }
            break;
          case 2:
            icon = R.drawable.livelink_logo;
            break;
          case 3:
            icon = R.drawable.ic_chat_icon;
            break;
          case 4:
            icon = R.drawable.ic_exit;
            break;
          case 5:
            icon = R.drawable.ic_chat_icon;
            break;
          case 6:
            icon = R.drawable.ic_chat_icon;
            break;
          default:
            break;
        }
        holder.setNotificationIcon(icon);
      }
    }

    String streamId = chatMessage.getStreamId();
    String streamName = chatMessage.getStreamName();

    // A recycled view may still show sections from another message, so all three are hidden first
    // and only the matching one is shown again.
    holder.setMessageVisibility(View.GONE);
    holder.setStreamVisibility(View.GONE);
    holder.setCaptureViewVisibility(View.GONE);
    //Set visibility for normal chat message
    if ((streamId != null && streamName != null) && (chatMessage.getType() == LiveLinkConstants.ChatTypes.FILEUPLOAD.getValue())) {
      {
        //Set stream icons and text in case of fileupload
        holder.setStreamVisibility(View.VISIBLE);
        holder.setStreamName(streamName,chatMessage.isStreamUploadedInProgress());
      }
    } else {
      holder.setMessageVisibility(View.VISIBLE);
      holder.setMessage(chatMessage.getMessage());
    }

    //Show progressbar for file upload
    if (chatMessage.isStreamProgressBarVisiable() && type == STATUS_SENT) {
      holder.setProgressBarVisibility(View.VISIBLE);
    } else {
      holder.setProgressBarVisibility(View.GONE);
    }

    //Set avatar for file attachment and chat message
    holder.setTimestamp(getFormattedDate(chatMessage.getTimestamp()));
    // Only received rows with an avatar URL load a picture; every other row has its image cleared
    // so a recycled avatar does not stay.
    if (chatMessage.getAvt_url() != null && type == STATUS_RECEIVED) {
      ImageUtils.loadImage(holder.getImageView(), chatMessage.getAvt_name(), chatMessage.getAvt_url());
    } else {
      holder.sentImage(null);
    }
  //show proper icon for Screen capture feature and message too
    if (chatMessage.getType() == LiveLinkConstants.ChatTypes.SCREENCAPTURE.getValue()) {
      createScreenCaptureView(view,chatMessage,holder,streamName,type,position);
    }
    holder.setAvtName(chatMessage.getAvt_name());

    //Handles case of fileupload in case received
    if ((streamId != null && streamName != null) &&
        (type == STATUS_RECEIVED) &&
        (chatMessage.getType() == LiveLinkConstants.ChatTypes.FILEUPLOAD.getValue())) {
      // The cast relies on the builder returning an ItemRecvView for received rows.
      ItemRecvView recvView = (ItemRecvView) view;
      // These controls are reset because recycled rows keep the state of the file they showed
      // last.
      recvView.streamImageDownload.setVisibility(View.GONE);
      recvView.progressBar.setVisibility(View.GONE);
      recvView.streamType.setVisibility(View.GONE);

      if (chatMessage.isStreamUploadedInProgress()) {
        recvView.progressBar.setVisibility(View.VISIBLE);

      } else {

        recvView.streamImageDownload.setVisibility(View.VISIBLE);

      }

      // Image files with a thumbnail show the picture and use it as the click target; other files
      // show the stream icon and extension, and the image keeps a null tag so a tap on it does
      // nothing.
      if (chatMessage.getThumbnailUrl() != null && (Utils.validateImgPattern(chatMessage.getStreamName()))) {

        recvView.streamImageDownload.setVisibility(View.GONE);
        // The message goes in the tag rather than being captured by the listener, so a recycled
        // row always reports the message bound to it now.
        recvView.streamImage.setTag(getItem(position));
        setThumbnail(recvView.streamImage, chatMessage.getThumbnailUrl());

      } else {

        recvView.streamImage.setTag(null);
        setDefaultThumbnail(recvView.streamImage);
        recvView.streamType.setVisibility(View.VISIBLE);
        holder.setStreamType(chatMessage.getStreamExtension());

      }
      if (recvView.streamImageDownload != null) {
        recvView.streamImageDownload.setTag(getItem(position));
        recvView.streamImageDownload.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            ChatMessage chatMsg = (ChatMessage) v.getTag();
            mActionCallback.onActionPerformed(chatMsg);
          }
        });
      }
      recvView.streamImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ChatMessage chatMsg = (ChatMessage) v.getTag();
          if (chatMsg != null && (Utils.validateImgPattern(chatMsg.chatInfo.getStreamName()))) {
            mActionCallback.onActionPerformed(chatMsg);
          }
        }
      });

    }

    //Handles case of fileupload in case sent
    if ((streamId != null && streamName != null) &&
        (chatMessage.getType() == LiveLinkConstants.ChatTypes.FILEUPLOAD.getValue()) && (type == STATUS_SENT)) {
      // The cast relies on the builder returning an ItemSentView for sent rows.
      ItemSentView sentView = (ItemSentView) view;
      sentView.streamImageDownload.setVisibility(View.GONE);
      sentView.retry.setVisibility(View.GONE);
      sentView.streamType.setVisibility(View.GONE);

      // The upload is finished only when neither the upload flag nor the progress bar is set. A
      // successful upload then shows download and a failed one shows retry; an upload still in
      // progress shows neither.
      if (!chatMessage.isStreamUploadedInProgress() && !chatMessage.isStreamProgressBarVisiable()) {
        if (chatMessage.getFileUploadedStatus()) {

          sentView.streamImageDownload.setVisibility(View.VISIBLE);

        } else {

          sentView.retry.setVisibility(View.VISIBLE);
        }
      } else {
        sentView.streamImageDownload.setVisibility(View.GONE);
        sentView.retry.setVisibility(View.GONE);
      }

      // For image files with a thumbnail, download is hidden again even after a successful upload,
      // because a tap on the thumbnail opens the file instead.
      if (chatMessage.getThumbnailUrl() != null && (Utils.validateImgPattern(chatMessage.getStreamName()))) {
        sentView.streamImageDownload.setVisibility(View.GONE);
        sentView.streamImage.setTag(getItem(position));
        setThumbnail(sentView.streamImage, chatMessage.getThumbnailUrl());
      } else {
        sentView.streamImage.setTag(null);
        setDefaultThumbnail(sentView.streamImage);
        sentView.streamType.setVisibility(View.VISIBLE);
        holder.setStreamType(chatMessage.getStreamExtension());
      }

      if (sentView.streamImageDownload != null) {
        sentView.streamImageDownload.setTag(getItem(position));
        sentView.streamImageDownload.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ChatMessage chatMsg = (ChatMessage) v.getTag();
            mActionCallback.onActionPerformed(chatMsg);

          }
        });
      }

      if (sentView.streamImageDownload != null) {
        sentView.retry.setTag(getItem(position));
        sentView.retry.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ChatMessage chatMsg = (ChatMessage) v.getTag();
            mActionCallback.onActionRetryPerformed(chatMsg);

          }
        });
      }
      sentView.streamImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          ChatMessage chatMsg = (ChatMessage) v.getTag();
          if (chatMsg != null && (Utils.validateImgPattern(chatMsg.chatInfo.getStreamName()))) {
            mActionCallback.onActionPerformed(chatMsg);
          }
        }
      });

    }

    return view;
  }

  /**
   * add item to the adapter and notifies the same
   *
   * @param chatMessage Message to be added to adapter
   */
  public void addMessage(final ChatMessage chatMessage) {
    chatMessages.add(chatMessage);
    notifyDataSetChanged();
  }

  /**
   * to add the list of Messages added to the adapter
   *
   * @param chatMessage Message to be added to adapter
   */
  public void addMessages(final ArrayList<ChatMessage> chatMessage) {
    chatMessages.addAll(chatMessage);
    // The list is sorted by ChatMessage's own ordering after the merge, so positions can change.
    // There is no notifyDataSetChanged here, so the ListView only shows the new messages once the
    // caller refreshes it.
    Collections.sort(chatMessages);
  }

  /**
   * removes message from the chatMessage list
   *
   * @param position Removes item of the position
   */
  public void removeMessage(int position) {
    // Positions past the end are ignored, but a negative position would throw. The list is not
    // refreshed here either.
    if (chatMessages.size() > position) {
      chatMessages.remove(position);
    }
  }

  /**
   * to load thumbnail in the imageview received over URL
   *
   * @param streamImage ImageView of stream
   * @param thumbUrl    URL of thumbnail
   */
  private void setThumbnail(ImageView streamImage, String thumbUrl) {

    // Clears the tint that setDefaultThumbnail puts on a reused ImageView, which would otherwise
    // color the loaded picture.
    streamImage.clearColorFilter();
    ImageUtils.loadImage(streamImage, "", thumbUrl);

  }

  /**
   * Sets default thumbnail to the image
   *
   * @param streamImage
   */
  private void setDefaultThumbnail(ImageView streamImage) {

    // SRC_IN paints the icon's shape in cyan blue, and it stays tinted until setThumbnail clears
    // the filter.
    streamImage.setColorFilter(ContextCompat.getColor(context, R.color.cyan_blue), PorterDuff.Mode.SRC_IN);
    streamImage.setImageResource(R.drawable.ic_stream);

  }

  /**
   * Adds view in message item to support screen capture
   */
  private void createScreenCaptureView(View view, MessageObject chatMessage, MessageViewHolder holder, String streamName, int type,int position) {
    // The caller checks the same type, so this repeated check only matters if another caller uses
    // the method.
    if (chatMessage.getType() == LiveLinkConstants.ChatTypes.SCREENCAPTURE.getValue()) {
      holder.setMessageVisibility(View.GONE);
      holder.setCaptureViewVisibility(View.VISIBLE);
      holder.setCaptureImgeName(streamName);
      ImageView captureImgView = holder.getCaptureImageObject();
      if (captureImgView != null) {
        ImageUtils.loadImage(captureImgView, "", chatMessage.getThumbnailUrl());
      }
      // Notification rows get the capture image and name but no progress bar or click listener.
      if (type == STATUS_RECEIVED) {
        ItemRecvView recvView = (ItemRecvView) view;
        recvView.progressBarScreenCapture.setVisibility(View.GONE);
        if (chatMessage.isSCaptureProBarVis()) {
          recvView.progressBarScreenCapture.setVisibility(View.VISIBLE);
        }

        recvView.captureImage.setTag(getItem(position));
        recvView.captureImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ChatMessage chatMsg = (ChatMessage) v.getTag();
            mActionCallback.onActionPerformed(chatMsg);
          }
        });
      } else if (type == STATUS_SENT) {
        ItemSentView sentView = (ItemSentView) view;
        sentView.progressBarScreenCapture.setVisibility(View.GONE);
        if (chatMessage.isSCaptureProBarVis()) {
          sentView.progressBarScreenCapture.setVisibility(View.VISIBLE);
        }
        sentView.captureImage.setTag(getItem(position));
        sentView.captureImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ChatMessage chatMsg = (ChatMessage) v.getTag();
            mActionCallback.onActionPerformed(chatMsg);
          }
        });
      }
    }
  }

  /**
   * Gets time stamp diff to show minutes, days, year etc. on the chat item message.
   *
   * @param chatMsgtime timeinMilliseconds
   * @return formatted string when difference is converted to minutes, hour,etc.
   */
  private String getFormattedDate(long chatMsgtime) {
    // Same day: at least 1 hour ago gives clock time, for example 90 minutes ago gives "h:mm a".
    // 5 minutes ago gives "5 minute ago". Under a minute, or a future time, gives "Now ".
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(chatMsgtime);
    Calendar now = Calendar.getInstance();
    if (now.get(Calendar.DATE) == cal.get(Calendar.DATE)
        && now.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
        && now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
      // The difference in milliseconds is split into whole minutes and hours modulo 60 and 24. For
      // example, 65 minutes gives hours 1, so clock time is shown, and 59 minutes gives hours 0
      // and diffMin 59.
      final long diff = now.getTime().getTime() - cal.getTime().getTime();
      final long diffMin = diff / (60 * 1000) % 60;
      final long hours = diff / (60 * 60 * 1000) % 24;
      if (hours > 0) {
        return DateFormat.format("h:mm a", cal).toString();
      } else if (diffMin > 0) {
        return diffMin + " minute ago";
      } else {
        return "Now ";
      }
    } else if (now.get(Calendar.DATE) - cal.get(Calendar.DATE) == 7
        && now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
      return DateFormat.format("EEEE h:mm a", cal).toString();
    } else if (now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
      return DateFormat.format("EEEE h:mm a", cal).toString();
    } else {
      // The formats are handled by android.text.format.DateFormat, and "aa" gives the same AM or
      // PM marker as "a".
      return DateFormat.format("MMMM dd yyyy, h:mm aa", cal).toString();
    }
  }

}
