/*
 * Binds chat records of the current watch into a RecyclerView, one row per entry with its question
 * text and answer text. Every row takes the watch's name and avatar from the current watch, not
 * from the chat. A time header appears only on the first row or when a chat starts more than 180
 * seconds after the previous one. The list is held by reference, so changes made by the owner
 * appear after it calls notifyDataSetChanged.
 */
package com.obsalin.watch2.Iflytek.UI.Stat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.Stat.DeviceChatInfo;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;

import java.text.SimpleDateFormat;
import java.util.List;

public class DeviceChatAdapter extends RecyclerView.Adapter<DeviceChatAdapter.ChatViewHolder>{

    private Context context;
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private List<DeviceChatInfo> chats;

    public DeviceChatAdapter(Context context, List<DeviceChatInfo> chatInfoList){
        this.context = context;
        chats = chatInfoList;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position)
    {
        bindChatHolder(holder,position);
    }

    public ChatViewHolder inflateViewHolder(ViewGroup parent, int viewType)
    {
        return new ChatViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_item_watch_device_chat, parent, false));
    }

    public void bindChatHolder(final ChatViewHolder holder, int position)
    {

        DeviceChatInfo chat = chats.get(position);

        if(position > 0)
        {
            DeviceChatInfo lastChat = chats.get(position - 1);
            // createTime is treated as seconds (multiplied by 1000 for the formatter); a gap over
            // 180, e.g. 1000 then 1200 giving 200, shows the header.
            if (chat.getCreateTime() - lastChat.getCreateTime() > 180) {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(DateUtil.formatRelativeDateTime(holder.itemView.getContext(),chat.getCreateTime()*1000));
            } else {
                // Visibility is set in every branch because recycled holders keep the state of the
                // row they showed before; this branch ends GONE.
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setVisibility(View.GONE);
            }
        }
        else
        {
            // The first row always carries a time header.
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(DateUtil.formatRelativeDateTime(holder.itemView.getContext(),chat.getCreateTime()*1000));
        }

        // Looked up from the current watch on every bind.
        holder.nameText.setText(AppManager.getInstance().getWatchManagerModel().getCurrentWatch().getName());

        // Glide loads into the recycled image view and shows the default head until the image
        // arrives.
        Glide.with(context).load(AppManager.getInstance().getWatchManagerModel().getCurrentWatch().getHeadImageUrl())
            .placeholder(R.mipmap.img_default_head).into(holder.avatarImage);

        holder.questionText.setText(chat.getRawText());

        holder.answerText.setText(chat.getAnswerText());

    }

    @Override
    public int getItemCount(){
        // A null list counts as empty.
        if(chats == null)
            return 0;
        return chats.size();
    }

    /**
     * Looks up the row's child views once per inflated row so binding does not search again.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder
    {
        TextView timeText;
        TextView nameText;
        RoundImageView avatarImage;
        TextView questionText;
        TextView answerText;

        public ChatViewHolder(View view)
        {
            super(view);

            timeText = view.findViewById(R.id.chat_time);
            nameText = view.findViewById(R.id.chat_watch_name);
            avatarImage = view.findViewById(R.id.item_from_img);
            questionText = view.findViewById(R.id.chat_question_text);
            answerText = view.findViewById(R.id.chat_answer_text);

        }
    }
}
