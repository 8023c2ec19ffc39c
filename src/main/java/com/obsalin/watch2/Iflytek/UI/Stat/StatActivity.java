/*
 * Hosts a pager of statistics pages, the device chat list and course statistics, each added only
 * when the watch skin model enables it. Clicks on the delete button in the layout go to the
 * listener registered through setDeleteListener, which the chat fragment sets to itself. The
 * fragment then calls setDeleteButtonVisible to show or hide the button.
 */
package com.obsalin.watch2.Iflytek.UI.Stat;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class StatActivity extends BaseActivity  implements View.OnClickListener
{
    private CustomViewPager viewPager;
    private TextView deleteButton;
    private TabLayout tabLayout;
    private StatPagerAdapter pagerAdapter;
    private DeleteClickListener deleteListener;
    private boolean isDeleteButtonShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat);
        setTitleRes(R.string.title_iflytek_stat);
        viewPager = findViewById(R.id.stat_viewpager);
        tabLayout = findViewById(R.id.stat_tab);
        deleteButton = findViewById(R.id.watch_chat_delete);
        deleteButton.setText(R.string.delete);
        deleteButton.setOnClickListener(this);

        // tabLayout must be assigned before the adapter is built, because the adapter's
        // constructor may hide it.
        pagerAdapter = new StatPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The offscreen limit equals the page count, so every page's fragment stays created while
        // switching tabs.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setScrollEnabled(false);
        Log.d("test","statActivity oncreate");
        tabLayout.setupWithViewPager(viewPager);
    }

    protected void setDeleteShown(boolean show){
        isDeleteButtonShow = show;
    }

    @Override
    public void onBackPressed(){


        super.onBackPressed();
    }


    @Override
    public void onClick(View view)
    {
        if(view.getId() == R.id.watch_chat_delete)
        {
            // Clicks do nothing until a listener has registered.
            if(deleteListener != null)
                deleteListener.onDeleteClick();
        }

    }


    public interface DeleteClickListener
    {
        void onDeleteClick();
    }

    public void setDeleteListener(DeleteClickListener listener)
    {
        deleteListener = listener;
    }

    public void setDeleteButtonVisible(boolean visible)
    {
        if(visible)
        {
            // Shown only while the first tab is selected; the tab position is read at call time.
            if(tabLayout.getSelectedTabPosition() == 0)
            {
                deleteButton.setVisibility(View.VISIBLE);
            }
            else
            {
                deleteButton.setVisibility(View.GONE);
            }
        }
        else
        {
            deleteButton.setVisibility(View.GONE);
        }
    }

    private class StatPagerAdapter extends FragmentPagerAdapter
    {
        List<Fragment> fragments;
        /**
         * Titles are added in step with fragments, so index i of both lists names the same page.
         */
        private final List<String> titles = new ArrayList<>();
        public StatPagerAdapter(FragmentManager fm)
        {
            super(fm);
            List<Fragment> fragmentList = new ArrayList<>();
            // Each disabled page hides the whole tab strip, so the tabs appear only when both
            // pages are enabled.
            if(AppManager.getInstance().getWatchSkinModel().isShowSmartChat(StatActivity.this)){
                fragmentList.add(new DeviceChatFragment());
                titles.add(getString(R.string.device_chat));
            }else{
                // 隐藏tabLayout
                tabLayout.setVisibility(View.GONE);
            }

            if(AppManager.getInstance().getWatchSkinModel().isShowExercise(StatActivity.this)){
                fragmentList.add(new CourseStatFragment());
                titles.add(getString(R.string.course_statistics));
            }else{
                // 隐藏tabLayout
                tabLayout.setVisibility(View.GONE);
            }
            fragments = fragmentList;
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles.get(position);
        }
    }
}
