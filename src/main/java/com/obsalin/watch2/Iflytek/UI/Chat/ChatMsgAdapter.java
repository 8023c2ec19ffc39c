/*
 * Shows a chat conversation as RecyclerView rows. Messages sent by the logged-in user get a
 * right-hand layout and all others a left-hand one, and each row is then filled by message type:
 * voice, text, image or emoticon, video, call record, or a fallback notice. Voice playback goes
 * through one shared MediaPlayer, and playingPosition, playingIcon and voiceIconRes describe the
 * one row that is playing. A bubble tap calls playVoice, which plays a local file or starts a
 * cloud download whose completion calls playVoice again. Message states are changed on the
 * ChatMsgInfo objects themselves, saved through saveMessage and shown by redrawing the row.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.iflytek.cloud.storage.CloudStorage;
import com.iflytek.download.DownloadObserverInfo;
import com.iflytek.download.DownloadTaskCallBack;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.defaults.DefaultHeadImages;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.Model.User.UserInfo;
import com.obsalin.watch2.Iflytek.Model.VideoChat.NetCallRecordInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Declared with the raw RecyclerView.Adapter type, so the framework callbacks receive plain
 * ViewHolders and cast them to MessageViewHolder.
 */
public class ChatMsgAdapter extends RecyclerView.Adapter
{
    private Context context;
    /**
     * The caller's list, kept by reference. insertMessages adds to it in place, so it must be
     * modifiable, and indices in it are the adapter positions.
     */
    private List<ChatMsgInfo> messages;
    /**
     * One player serves every voice row. release sets it to null, and downloadFile checks for that
     * before playing.
     */
    private MediaPlayer mediaPlayer;
    private CloudStorage cloudStorage;

    /**
     * Adapter index of the row whose voice is playing, or -1. playVoice sets it, stopVoice clears
     * it and insertMessages shifts it.
     */
    private int playingPosition = -1;
    private int selectedPosition = -1;
    /**
     * Icon view of the playing row, set when a state-4 row is bound. stopVoice and the next bubble
     * tap put voiceIconRes back on it and clear it.
     */
    private ImageView playingIcon;
    /**
     * Static send or receive icon to restore on playingIcon when playback ends.
     */
    private int voiceIconRes;
    private ImageClickListener imageClickListener;
    /**
     * actionClickListener and itemClickListener are read only when a MessageViewHolder is built,
     * so a holder built before either one is set gets no handler for it.
     */
    private MessageActionListener actionClickListener;
    private OnItemClickListener itemClickListener;


    /**
     * The player is created here and is used until release.
     */
    public ChatMsgAdapter(Context context, List<ChatMsgInfo> messages, CloudStorage cloudStorage)
    {
        this.context = context;
        this.messages = messages;
        this.mediaPlayer = new MediaPlayer();
        this.cloudStorage = cloudStorage;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createMessageViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because every holder comes from createMessageViewHolder.
        bindMessage((MessageViewHolder) holder, position);
    }


    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
       recycleViewHolder((MessageViewHolder) holder);
    }

    /**
     * viewType comes from getItemViewType. A 0, meaning the logged-in user sent the message,
     * selects the right-hand layout; any other value selects the left-hand one.
     */
    public MessageViewHolder createMessageViewHolder(ViewGroup parent, int viewType)
    {
        View view;
        final int ITEM_MESSAGE_FROM = 0;
        if (viewType == ITEM_MESSAGE_FROM)
            view = LayoutInflater.from(context).inflate(R.layout.chat_item_message_right, parent, false);
        else
        	view = LayoutInflater.from(context).inflate(R.layout.chat_item_message_left, parent, false);
        return new MessageViewHolder(view);
    }

    /**
     * Fills one row in this order: time header, sender name, avatar, then the views for the
     * message type. Listeners set here capture position as it was at bind time, which is why
     * insertMessages redraws every row from the insert point on.
     */
    public void bindMessage(final MessageViewHolder holder, final int position)
    {
        final ChatMsgInfo info = messages.get(position);

        // Times are seconds held as strings. They are parsed as longs, so a non-numeric string
        // throws NumberFormatException, and scaled to milliseconds for display. The header shows
        // on the first row and whenever a message is more than 180 seconds after the previous one:
        // previous 1000 and this 1200 gives 200, so it is shown; this 1150 gives 150, so it is
        // hidden.
        if (position > 0)
        {
            ChatMsgInfo preInfo = messages.get(position - 1);
            if (Long.valueOf(info.getTime()) - Long.valueOf(preInfo.getTime()) > 180)
            {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(DateUtil.formatRelativeDateTime(holder.itemView.getContext(), Long.parseLong(info.getTime()) * 1000));
            }
            else
                holder.timeText.setVisibility(View.GONE);
        }
        else
        {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(DateUtil.formatRelativeDateTime(holder.itemView.getContext(), Long.parseLong(info.getTime()) * 1000));
        }

        if (!TextUtils.isEmpty(info.getSenderName()))
            holder.nameText.setText(info.getSenderName());
        
        // 头像
        final SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>()
        {
            @Override
            public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation)
            {
                holder.avatarImage.setImageBitmap(bitmap);
                if(imageClickListener != null)
                {
                    holder.avatarImage.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            imageClickListener.onImageClick(bitmap);
                        }
                    });
                }
            }
        };

        // A placeholder is shown first so a reused holder does not keep the previous row's avatar
        // while the new one loads, and that row's load, kept as the view's tag, is cancelled.
        // Without a URL, the first default head image is requested.
        holder.avatarImage.setImageResource(R.drawable.loading);
        Object avatarTarget = holder.avatarImage.getTag();
        if (avatarTarget instanceof SimpleTarget)
            Glide.clear((SimpleTarget)avatarTarget);
        holder.avatarImage.setTag(target);
        if(!TextUtils.isEmpty(info.getSenderHeadImageUrl()))
        {
            // DiskCacheStrategy.SOURCE keeps the downloaded original on disk, and
            // ic_default_avatar is shown until the bitmap arrives.
            Glide.with(context).load(info.getSenderHeadImageUrl()).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.ic_default_avatar).into(target);
        }
        else
        {
            Glide.with(context).load(DefaultHeadImages.URLS[0]).asBitmap().placeholder(R.drawable.ic_default_avatar).into(target);
        }

        // Every type branch sets this width, so a voice bubble's width never stays on a row reused
        // for another type.
        ViewGroup.LayoutParams params = holder.voiceContainer.getLayoutParams();
        switch (info.getType())
        {
            case 1: // voice
                holder.bubbleLayout.setVisibility(View.VISIBLE);
                holder.contentText.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.GONE);
                holder.fileIcon.setVisibility(View.GONE);
                holder.callRecordLayout.setVisibility(View.GONE);

                holder.durationText.setText(String.valueOf(info.getDuration()) + context.getString(R.string.second));
                // Dimensions come back as pixels and are truncated to int.
                final int minWidth = (int) context.getResources().getDimension(R.dimen.voice_min_width);
                final int unitWidth = (int) context.getResources().getDimension(R.dimen.voice_unit_width);
                // the bubble stops growing after 30 seconds
                final int maxWidth = unitWidth * 30 + minWidth;
                // Width grows by one unit per second of duration. With minWidth 60 and unitWidth 4
                // (values for illustration), 10 seconds gives 100, and 45 seconds gives 240, cut
                // to the cap 4*30+60 = 180.
                final int width = minWidth + info.getDuration() * unitWidth;
                params.width = width > maxWidth ? maxWidth : width;
                holder.voiceContainer.setLayoutParams(params);

                // The logged-in user's id picks the outgoing or incoming voice icon in each state
                // below.
                final String userId = AppManager.getInstance().getUserModel().getUser().getId();
                // playVoice, stopVoice and downloadFile set these state values on the message and
                // then redraw the row, which brings the row back through this switch.
                switch (info.getState())
                {
                    case 0: // unread
                        holder.unreadIndicator.setVisibility(View.VISIBLE);
                        holder.resendButton.setVisibility(View.GONE);
                        holder.voiceAnimationIcon.setVisibility(View.GONE);
                        if (info.getSenderId().equals(userId))
                            holder.voiceIcon.setImageResource(R.drawable.ic_chat_voice_send);
                        else
                            holder.voiceIcon.setImageResource(R.drawable.ic_chat_voice_coming);
                        break;

                    case 2: // downloading
                        holder.unreadIndicator.setVisibility(View.GONE);
                        holder.resendButton.setVisibility(View.GONE);
                        holder.voiceAnimationIcon.setVisibility(View.VISIBLE);
                        // The dots animation is started only for a downloading message; the
                        // playing and failed branches stop it.
                        holder.voiceAnimation.start();
                        if (info.getSenderId().equals(userId))
                            holder.voiceIcon.setImageResource(R.drawable.ic_chat_voice_send);
                        else
                            holder.voiceIcon.setImageResource(R.drawable.ic_chat_voice_coming);
                        break;

                    case 4: // playing
                        holder.unreadIndicator.setVisibility(View.GONE);
                        holder.resendButton.setVisibility(View.GONE);
                        holder.voiceAnimation.stop();
                        holder.voiceAnimationIcon.setVisibility(View.GONE);
                        // Binding a playing row records its icon view and the static icon to
                        // restore, for stopVoice or the next bubble tap to use. The playing
                        // drawable is loaded through Glide into the same view.
                        playingIcon = holder.voiceIcon;
                        if (info.getSenderId().equals(userId))
                        {
                            Glide.with(context).load(R.drawable.ic_chat_voice_send_playing).into(holder.voiceIcon);
                            voiceIconRes = R.drawable.ic_chat_voice_send;
                        }
                        else
                        {
                            Glide.with(context).load(R.drawable.ic_chat_voice_coming_playing).into(holder.voiceIcon);
                            voiceIconRes = R.drawable.ic_chat_voice_coming;
                        }
                        break;

                    case 3: // failed
                        holder.unreadIndicator.setVisibility(View.GONE);
                        holder.resendButton.setVisibility(View.VISIBLE);
                        holder.voiceAnimation.stop();
                        holder.voiceAnimationIcon.setVisibility(View.GONE);
                        if (info.getSenderId().equals(userId))
                            holder.voiceIcon.setImageResource(R.drawable.ic_chat_voice_send);
                        else
                            holder.voiceIcon.setImageResource(R.drawable.ic_chat_voice_coming);
                        break;

                    case 1: // read
                        holder.unreadIndicator.setVisibility(View.GONE);
                        holder.resendButton.setVisibility(View.GONE);
                        holder.voiceAnimationIcon.setVisibility(View.GONE);
                        if (info.getSenderId().equals(userId))
                            holder.voiceIcon.setImageResource(R.drawable.ic_chat_voice_send);
                        else
                            holder.voiceIcon.setImageResource(R.drawable.ic_chat_voice_coming);
                        break;
                }

                // A tap first restores the previous playing icon, marks this message read and
                // redraws it. It then hands off to playVoice, which stops playback if this row is
                // the one playing, plays a local file, or downloads it first.
                holder.bubbleLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (playingIcon != null)
                        {
                            playingIcon.setImageResource(voiceIconRes);
                            playingIcon = null;
                        }
                        
                        info.setState(1);
                        notifyItemChanged(position);
                        playVoice(info, position);
                    }
                });
                break;
                
            case 2: // text
            {
                holder.bubbleLayout.setVisibility(View.GONE);
                holder.contentText.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.fileIcon.setVisibility(View.GONE);
                holder.callRecordLayout.setVisibility(View.GONE);
                holder.contentText.setText(info.getContent());
                // Text, image, video, call and fallback rows all let the container wrap its
                // content.
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.voiceContainer.setLayoutParams(params);
                holder.unreadIndicator.setVisibility(View.GONE);
                break;
            }
                
            case 5: // emoticon: the picker's picture of it, shown as an image
            case 3: // image file
            {
                holder.bubbleLayout.setVisibility(View.GONE);
                holder.contentText.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.fileIcon.setVisibility(View.GONE);
                holder.callRecordLayout.setVisibility(View.GONE);
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.voiceContainer.setLayoutParams(params);
                holder.unreadIndicator.setVisibility(View.GONE);
                // An emoticon's picture is read from the app assets by a zero-prefixed item id, so
                // item 12 gives EMOTICON_DIR/012.png. For an image file the local path wins, and
                // the download URL is used only when the path is empty.
                final String url = info.getType() == ChatMsgInfo.TYPE_EMOTICON
                        ? "file:///android_asset/" + ChatActivity.EMOTICON_DIR + "/0" + info.getEmoticonInfo().getItemId() + ".png"
                        : TextUtils.isEmpty(info.getFilePath()) ? info.getDownloadFileUrl() : info.getFilePath();
                
                // Until the bitmap arrives, the view takes the full maximum box with the loading
                // drawable, so the row keeps a fixed size while loading.
                final ViewGroup.LayoutParams imageParams = holder.imageView.getLayoutParams();
                final int maxW = (int) context.getResources().getDimension(R.dimen.chat_album_view_fixed_width);
                final int maxH = (int) context.getResources().getDimension(R.dimen.chat_album_view_fixed_height);
                imageParams.width = maxW;
                imageParams.height = maxH;
                holder.imageView.setLayoutParams(imageParams);
                holder.imageView.setImageResource(R.drawable.loading);
                
                // cancel a load still pending for a recycled view
                Object o = holder.imageView.getTag();
                if (o instanceof SimpleTarget)
                    Glide.clear((SimpleTarget)o);

                // Integer.MIN_VALUE for both sizes asks Glide for the bitmap at its original size;
                // the view is then sized in onResourceReady.
                SimpleTarget<Bitmap> imageTarget = new SimpleTarget<Bitmap>(Integer.MIN_VALUE, Integer.MIN_VALUE)
                {
                    @Override
                    public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation)
                    {
                        final int maxW = (int) context.getResources().getDimension(R.dimen.chat_album_view_fixed_width);
                        final int maxH = (int) context.getResources().getDimension(R.dimen.chat_album_view_fixed_height);
                        final int w = bitmap.getWidth();
                        final int h = bitmap.getHeight();

                        ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
                        // Scales the view to fit the maximum box and keeps the aspect ratio, using
                        // integer division. With maxW 200 and maxH 300 (illustration), 400x100
                        // becomes 200x50, 100x600 becomes 50x300, and 150x120 fits and stays
                        // 150x120.
                        if (w >= h && w >= maxW)
                        {
                            params.width = maxW;
                            params.height = maxW * h / w;
                        }
                        else if (h >= w && h >= maxH)
                        {
                            params.width = maxH * w / h;
                            params.height = maxH;
                        }
                        else
                        {
                            params.width = w;
                            params.height = h;
                        }
                        Log.d("chatImageView", "parawidth:"+params.width + "paraheight: "+params.height);
                        holder.imageView.setLayoutParams(params);
                        holder.imageView.setImageBitmap(bitmap);
                        
                        if(imageClickListener != null)
                        {
                            holder.imageView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    imageClickListener.onImageClick(bitmap);
                                }
                            });
                        }

                        // When the adapter's context is the ChatActivity, the activity is told
                        // each time a chat image has been shown.
                        if (context instanceof ChatActivity)
                            ((ChatActivity)context).onChatImageLoaded();
                        System.gc();
                    }
                };
                
                // The tag holds this target so the next bind of this view can cancel it.
                // DiskCacheStrategy.RESULT caches the decoded result rather than the source.
                holder.imageView.setTag(imageTarget);
                Glide.with(context).load(url).asBitmap().diskCacheStrategy(DiskCacheStrategy.RESULT).into(imageTarget);
                break;
            }
                
            // A video shows the play icon and its length.
            case 4: // video file
            {
                holder.bubbleLayout.setVisibility(View.GONE);
                holder.contentText.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.fileIcon.setVisibility(View.VISIBLE);
                // The video row uses the text view for its duration line and the file icon as a
                // play button.
                holder.fileIcon.setImageResource(R.drawable.btn_play_video);
                holder.callRecordLayout.setVisibility(View.GONE);
                holder.contentText.setText(context.getString(R.string.chat_video_message, info.getDuration()));
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.voiceContainer.setLayoutParams(params);
                holder.unreadIndicator.setVisibility(View.GONE);
                break;
            }

            case 10000: // call record
            {
                holder.bubbleLayout.setVisibility(View.GONE);
                holder.contentText.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.GONE);
                holder.fileIcon.setVisibility(View.GONE);
                holder.callRecordLayout.setVisibility(View.VISIBLE);
                // getCallRecordText returns an empty string for a missing record, and the row then
                // shows no text.
                NetCallRecordInfo recordInfo = info.getNetCallRecordInfo();
                String recordText = getCallRecordText(context, recordInfo);
                holder.callRecordText.setText(recordText);
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.voiceContainer.setLayoutParams(params);
                holder.unreadIndicator.setVisibility(View.GONE);
                break;
            }
                
            default: // any other message type
            {
                holder.bubbleLayout.setVisibility(View.GONE);
                holder.contentText.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                SpannableString content = new SpannableString(context.getString(R.string.new_dinner_notes));
                // Colours the first five characters of the new_dinner_notes text in the brand
                // colour. The string must have at least five characters, or setSpan throws.
                content.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.appbrand_base_color)), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
                holder.contentText.setText(content);
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.voiceContainer.setLayoutParams(params);
                holder.unreadIndicator.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Builds the call summary from the record's state. Success shows the duration formatted as a
     * clock. Missed and Rejected each pick one of two strings, depending on whether the record's
     * account equals the logged-in user's video client id. A null record or any other state gives
     * an empty string.
     */
    private String getCallRecordText(Context context, NetCallRecordInfo callRecordInfo)
    {
        String info = "";

        if (callRecordInfo != null)
        {
            UserInfo userInfo = AppManager.getInstance().getUserModel().getUser();
            switch (callRecordInfo.getState())
            {
                case Success:
                    info = context.getString(R.string.record_call_time, DateUtil.formatSecondsClock(callRecordInfo.getDuration()));
                    break;

                case Missed:
                    if (userInfo.getVideoClientId().equals(callRecordInfo.getAccount()))
                        info = context.getString(R.string.call_cancelled);
                    else
                        info = context.getString(R.string.missed_call);
                    break;

                case Rejected:
                    if (userInfo.getVideoClientId().equals(callRecordInfo.getAccount()))
                        info = context.getString(R.string.call_rejected);
                    else
                        info = context.getString(R.string.rejected_call);
                    break;

                default:
            }
        }

        return info;
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty.
        return (messages == null) ? 0 : messages.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // 返回0代表是本地用户发送的消息, 1代表网络用户发送的消息
        if (messages.get(position).getSenderId().equals(AppManager.getInstance().getUserModel().getUser().getId()))
            return 0;
        else
            return 1;
    }

    @Override
    public long getItemId(int position)
    {
        // Item ids are message ids, not positions.
        return messages.get(position).getMsgId();
    }

    /**
     * Only logs the recycled row. Pending Glide loads are cancelled in bindMessage instead,
     * through the targets kept in the views' tags.
     */
    public void recycleViewHolder(MessageViewHolder viewHolder)
    {
        super.onViewRecycled(viewHolder);
        Log.d("onViewRecycled", viewHolder.imageView.getTag()+""+viewHolder.contentText.getText());
    }

    /**
     * Looks up each sub-view once per inflated row, so both layouts must contain every id used
     * here.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout bubbleLayout;
        FrameLayout voiceContainer;
        ImageView voiceIcon;
        ImageView resendButton;
        TextView durationText;
        ImageView unreadIndicator;
        AnimationDrawable voiceAnimation;
        ImageView voiceAnimationIcon;
        TextView contentText;
        ImageView imageView;
        ImageView fileIcon;
        TextView callRecordText;
        LinearLayout callRecordLayout;
        TextView timeText;
        TextView nameText;
        RoundImageView avatarImage;

        public MessageViewHolder(View itemView)
        {
            super(itemView);

            bubbleLayout = itemView.findViewById(R.id.bubbleLayout);
            callRecordLayout = itemView.findViewById(R.id.callRecordLayout);
            contentText = itemView.findViewById(R.id.messageContent);
            callRecordText = itemView.findViewById(R.id.callRecordContent);
            imageView = itemView.findViewById(R.id.chatImageView);
            fileIcon = itemView.findViewById(R.id.fileIcon);
            timeText = itemView.findViewById(R.id.messageTime);
            nameText = itemView.findViewById(R.id.tv_name);
            avatarImage = itemView.findViewById(R.id.messageAvatar);
            durationText = itemView.findViewById(R.id.messageDuration);
            voiceContainer = itemView.findViewById(R.id.message_voice_container);
            unreadIndicator = itemView.findViewById(R.id.unreadMarker);
            voiceAnimationIcon = itemView.findViewById(R.id.voiceAnimationIcon);
            resendButton = itemView.findViewById(R.id.resendButton);
            // The voice animation icon must carry an AnimationDrawable in the layout, or this cast
            // throws ClassCastException.
            voiceAnimation = (AnimationDrawable) voiceAnimationIcon.getDrawable();
            voiceIcon = itemView.findViewById(R.id.messageVoice);

            if(itemClickListener != null)
            {
                itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // getAdapterPosition gives the row's position at tap time, unlike the
                        // bind-time position captured in bindMessage.
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }
            
            if(actionClickListener != null)
            {
                resendButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    	// The resend tap also reports the position at tap time.
                    	actionClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }
        }
    }

    /**
     * Read when an avatar or image finishes loading, so only loads that complete after this call
     * attach the handler.
     */
    public void setImageClickListener(ImageClickListener listener)
    {
        this.imageClickListener = listener;
    }

    /**
     * Replaces the list reference without notifying RecyclerView, so the caller must request the
     * redraw.
     */
    public void setMessages(List<ChatMsgInfo> messages)
    {
        this.messages = messages;
    }

    /**
     * Adds the batch at the end through insertMessages, which also sends the notifications.
     */
    public void appendMessages(List<ChatMsgInfo> messages)
    {
        insertMessages(messages, this.messages.size());
    }

    /**
     * Inserts a batch at position into the current list and keeps the playback bookkeeping on the
     * right row. Example: a message playing at 3 with two messages inserted at 0 moves to 5. Its
     * id matches the remembered message, so playingPosition becomes 5. An insert after the playing
     * row leaves playingPosition unchanged.
     */
    public void insertMessages(List<ChatMsgInfo> messages, int position)
    {
        ChatMsgInfo info = null;
        // The playing message is remembered before the insert shifts indices, and the size check
        // skips a position beyond the list.
        if (playingPosition != -1 && this.messages.size() > playingPosition)
            info = this.messages.get(playingPosition);

        this.messages.addAll(position, messages);
        
        // keep the playing state on the message that moved
        if (info != null && playingPosition >= position)
        {
            final int pos = playingPosition + messages.size();
            if (this.messages.get(pos).getMsgId() == info.getMsgId())
            {
                this.messages.get(pos).setState(info.getState());
                playingPosition = pos;
            }
        }

        notifyItemRangeInserted(position, messages.size());
        // The rows from the batch to the end are redrawn: their time headers and the positions
        // their taps captured change.
        notifyItemRangeChanged(position, this.messages.size() - position);
    }

    /**
     * Persists the message's current state and file path through the shared list model.
     */
    private void saveMessage(ChatMsgInfo message)
    {
        AppManager.getInstance().getSharedListModel().updateChatMessage(message);
    }

    /**
     * Plays the message's local voice file. If the path is empty or the file is gone, it downloads
     * the file instead, and the download's completion calls back here.
     */
    private void playVoice(final ChatMsgInfo message, final int position)
    {
        if (!TextUtils.isEmpty(message.getFilePath()))
        {
            final String path = message.getFilePath();
            File file = new File(path);
            if (file.exists())
            {
                // isStop is read before stopVoice, which resets playingPosition. Tapping the row
                // that is playing only stops it; tapping another row stops that one and starts
                // this one.
                final boolean isStop = playingPosition == position;
                stopVoice();
                // reset returns the player to its idle state so a new data source can be set.
                this.mediaPlayer.reset();
                if (isStop)
                    return;

                try
                {
                    // State 4 is set and the row redrawn before playback, so the rebind records
                    // this row's icon as playingIcon.
                    playingPosition = position;
                    message.setState(4);
                    notifyItemChanged(position);
                    this.mediaPlayer.setDataSource(file.getAbsolutePath());
                    // prepare runs synchronously, and like setDataSource it can throw IOException
                    // for an unreadable file.
                    this.mediaPlayer.prepare();
                    this.mediaPlayer.start();
                    // On completion, stopVoice marks the row read and restores its icon.
                    this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer)
                        {
                            stopVoice();
                        }
                    });
                }
                catch (IOException e)
                {
                    // Clearing and saving the path makes the next tap download the file again; the
                    // dialog reports the failure.
                    message.setFilePath("");
                    saveMessage(message);
                    stopVoice();

                    new AlertDialogBuilder(context).setTitle(R.string.error_prompt).setMessage(R.string.play_voice_failed).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
            else
            {
                downloadFile(message, position);
            }
        }
        else
        {
            downloadFile(message, position);
        }
    }

    /**
     * Can be called when nothing plays. It stops the player, restores the animated icon, marks the
     * playing row read (state 1) and clears playingPosition. A row no longer in the list, as after
     * the chat history was cleared, is skipped.
     */
    public void stopVoice()
    {
        if (this.mediaPlayer.isPlaying())
        {
            this.mediaPlayer.stop();
        }

        if (this.playingIcon != null)
        {
            this.playingIcon.setImageResource(voiceIconRes);
            this.playingIcon = null;
        }

        if (this.playingPosition != -1)
        {
            if (playingPosition < messages.size() && messages.get(playingPosition) != null)
            {
                messages.get(playingPosition).setState(1);
                notifyItemChanged(playingPosition);
            }
            
            this.playingPosition = -1;
        }
    }

    /**
     * Frees the player when the screen is destroyed. A download that finishes later only saves its
     * file; it is not played.
     */
    public void release()
    {
        this.mediaPlayer.release();
        this.mediaPlayer = null;
    }

    /**
     * Downloads a voice file using the message content as "fid". Status 2 shows the row as
     * downloading. Status 4 either saves the path and starts playback (unless the player was
     * released), or marks the row failed (state 3) when no path came back. Other statuses are
     * ignored. position is fixed at call time.
     */
    private void downloadFile(final ChatMsgInfo message, final int position)
    {
        // The same map starts the download and, later, builds its URL to match against the
        // finished task.
        final Map params = new HashMap();
        params.put("fid", message.getContent());
        params.put("token", AppManager.getInstance().getSharedModel().getToken());
        this.cloudStorage.download(params, new DownloadTaskCallBack()
        {
            @Override
            public void onStatusChanged(DownloadObserverInfo downloadobserverinfo)
            {
                int mStatus = downloadobserverinfo.getStatus();
                Log.i("", "onStatusChanged " + mStatus);
                if (mStatus == 2)
                {
                    // State 2 makes the bound row show the running download animation.
                    message.setState(2);
                    notifyItemChanged(position);
                    Log.i("ChatMsgAdapter", "下载开始");
                }
                if (mStatus == 4)
                {
                    Log.i("ChatMsgAdapter", "下载完成");
                    String url = downloadobserverinfo.getUrl();
                    String path = downloadobserverinfo.getFilePath();
                    // The callback is removed only when the finished task's URL equals the one
                    // cloudStorage builds for this fid and token.
                    if (cloudStorage.getDownloadUrl(params).equals(url))
                    {
                        cloudStorage.removeDownloadCallback(downloadobserverinfo.getUrl());
                    }
                    if (!TextUtils.isEmpty(path))
                    {
                        message.setFilePath(path);
                        message.setState(1);
                        saveMessage(message);
                        if (mediaPlayer != null)
                            playVoice(message, position);
                    }
                    else
                    {
                        // Without a path the download counts as failed, and state 3 shows the
                        // resend button.
                        message.setState(3);
                        saveMessage(message);
                    }

                    // The row is redrawn in both outcomes.
                    notifyItemChanged(position);
                }
            }

            @Override
            public void onProgress(DownloadObserverInfo downloadobserverinfo)
            {
            }

            @Override
            public void onAdded(DownloadObserverInfo downloadobserverinfo)
            {
            }

            @Override
            public void onRemoved(DownloadObserverInfo downloadobserverinfo)
            {
                // A task removed before it finished (status 4) never completes; mark it failed.
                if (message.getState() == 2 && downloadobserverinfo.getStatus() != 4)
                {
                    message.setState(3);
                    saveMessage(message);
                    notifyItemChanged(position);
                }
            }
        });
    }

    /**
     * Receives the loaded bitmap when an avatar or a chat image is tapped.
     */
    public interface ImageClickListener
    {
        public void onImageClick(Bitmap bitmap);
    }
    
    /**
     * Called with the tapped view and the current adapter position when a row's resend button is
     * tapped.
     */
    public interface MessageActionListener
    {
        public void onItemClick(View view, int position);
    }

}
