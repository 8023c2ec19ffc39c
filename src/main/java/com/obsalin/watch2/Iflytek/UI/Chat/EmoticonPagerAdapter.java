/*
 * Supplies the emoticon picker as a ViewPager with one page, a four-column vertical RecyclerView
 * grid of every emoticon in the list given to setEmoticons. Pages removed through destroyItem are
 * kept, and instantiateItem reuses them, handing the current list to the grid's adapter and
 * rebinding it. getItemPosition answers POSITION_NONE, so calling notifyDataSetChanged on the
 * pager rebuilds the page and picks up a new list. Each cell shows the emoticon's name and an icon
 * read from the app assets, and a tap passes the emoticon to ChatActivity.onEmoticonClick.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Model.Chat.EmoticonInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.SpacingItemDecoration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class EmoticonPagerAdapter extends PagerAdapter
{
    private List<EmoticonInfo> emoticons;
    /**
     * Grids taken out of the pager, reused first-in first-out before a new one is built.
     */
    private LinkedList<View> recycledViews = new LinkedList<View>();
    /**
     * The grid most recently placed in the container.
     */
    private RecyclerView currentGrid = null;
    private ChatActivity activity;
    
    public EmoticonPagerAdapter(ChatActivity activity)
    {
        this.activity = activity;
    }
    
    public void setEmoticons(List<EmoticonInfo> emoticons)
    {
        this.emoticons = emoticons;
    }
    
    @Override
    public boolean isViewFromObject(View view, Object obj) 
    {
        return view == obj; 
    }
    
    /**
     * Always one page, holding the whole emoticon list.
     */
    @Override 
    public int getCount() 
    { 
        return 1; 
    }
    
    @Override 
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        View view = (View) object;
        container.removeView(view);
        recycledViews.add(view);
    }
    
    /**
     * Builds a grid only when no removed page is waiting. Either way the adapter gets the current
     * list and is refreshed, so a reused grid never shows an earlier list.
     */
    @Override 
    public Object instantiateItem(ViewGroup container, int position) 
    {            
        Context context = container.getContext();
        if(recycledViews.size() == 0)
        {
            currentGrid = new RecyclerView(context);
            currentGrid.setLayoutManager(new GridLayoutManager(context, 4, LinearLayoutManager.VERTICAL, false));
            currentGrid.addItemDecoration(new SpacingItemDecoration(context, (int)context.getResources().getDimension(R.dimen.chat_emoticon_divider_size), (int)context.getResources().getDimension(R.dimen.chat_emoticon_divider_size), context.getResources().getColor(R.color.white)));
            currentGrid.setHasFixedSize(true);
            EmoticonGridAdapter adapter = new EmoticonGridAdapter();
            currentGrid.setAdapter(adapter);
        }
        else
        {
            currentGrid = (RecyclerView) recycledViews.removeFirst();
        }
        EmoticonGridAdapter adapter = (EmoticonGridAdapter) currentGrid.getAdapter();
        adapter.setEmoticons(emoticons);
        adapter.notifyDataSetChanged();
        
        // Appended with MATCH_PARENT width (-1) and WRAP_CONTENT height (-2).
        container.addView(currentGrid, -1, -2);
        return currentGrid; 
    }
    
    /**
     * POSITION_NONE makes the pager destroy and re-create its page on every data change.
     */
    @Override 
    public int getItemPosition(Object object) 
    { 
        return POSITION_NONE; 
    }
    
    private class EmoticonGridAdapter extends RecyclerView.Adapter
    {
        private List<EmoticonInfo> emoticons;
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createEmoticonViewHolder(parent, viewType);
        }
        
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindEmoticon((EmoticonViewHolder) holder, position);
        }
        
        /**
         * The list is kept by reference and shows only after a notifyDataSetChanged, as
         * instantiateItem does.
         */
        public void setEmoticons(List<EmoticonInfo> emoticons)
        {
            this.emoticons = emoticons;
        }
        
        public EmoticonViewHolder createEmoticonViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item_emoticon, parent, false);
            return new EmoticonViewHolder(itemView); 
        }
        
        /**
         * The icon path is the fixed emoticon folder plus a zero-prefixed item id, so item 7 gives
         * 07.png. A tap sends this cell's emoticon to the activity.
         */
        public void bindEmoticon(EmoticonViewHolder holder, int position)
        {
            final EmoticonInfo info = emoticons.get(position);
            holder.nameText.setText(info.getName());
            Drawable d = loadDrawable(holder.itemView.getContext(), "emoticon/ID_8d0692b78616491eb70a7901964e7c0f" + File.separator + "0" + info.getItemId() + ".png");
            holder.iconImage.setImageDrawable(d);
            
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activity.onEmoticonClick(info);
                }
            });
        }
        
        public class EmoticonViewHolder extends RecyclerView.ViewHolder
        {
            public TextView nameText;
            public ImageView iconImage;
            
            public EmoticonViewHolder(View itemView)
            {
                super(itemView);
                nameText = itemView.findViewById(R.id.tv_name);
                iconImage = itemView.findViewById(R.id.emoticon_icon);
            }
        }

        @Override
        public int getItemCount()
        {
            // With no list yet the grid is empty.
            return (emoticons == null) ? 0 : emoticons.size();
        }
        
        /**
         * Decodes an asset file into a Drawable. It returns null on any exception, so the cell
         * then shows no icon, and the stream is closed in every case.
         */
        private Drawable loadDrawable(Context context, String filename)
        {
            InputStream bitmap_is = null;
            try
            {
                bitmap_is = context.getResources().getAssets().open(filename);
                return Drawable.createFromStream(bitmap_is, null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
            finally
            {
                if (bitmap_is != null)
                {
                    try
                    {
                        bitmap_is.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

    }
}
