package com.obsalin.watch2.Iflytek.UI.Home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.defaults.DefaultHeadImages;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.UI.WatchManager.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 切换手表弹窗: lists the user's watches with the current one marked. Choosing another watch
 * makes it the current one; any choice dismisses. MainActivity keeps one instance and shows it
 * again after removing it, so the list is read anew each time the dialog starts.
 */
public class WatchSwitchDialog extends DialogFragment {

    private static final String KEY_SHOW_UNREAD = "KEY_SHOW_UNREAD";
    private static final String KEY_SHOW_ADD_WATCH = "KEY_SHOW_ADD_WATCH";

    /**
     * Marks each watch that has unread news, counted by MainActivity.countUnreadBadge (the news
     * the top bar's switch dot sums up).
     */
    private boolean showUnread;
    /**
     * Adds an "add watch" entry, which opens the QR scan to bind one more watch.
     */
    private boolean showAddWatch;

    private List<WatchInfo> watches = new ArrayList<WatchInfo>();
    private WatchAdapter adapter;
    private TextView addWatchView;

    public static WatchSwitchDialog newInstance() {
        return new WatchSwitchDialog();
    }

    /**
     * Shows the dialog under the tag. The flags hold until the next call.
     */
    public void showWatchList(FragmentManager manager, String tag, boolean showUnread,
                              boolean showAddWatch) {
        this.showUnread = showUnread;
        this.showAddWatch = showAddWatch;
        show(manager, tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A dialog restored by the fragment manager gets its flags back from the saved state.
        if (savedInstanceState != null) {
            showUnread = savedInstanceState.getBoolean(KEY_SHOW_UNREAD);
            showAddWatch = savedInstanceState.getBoolean(KEY_SHOW_ADD_WATCH);
        }
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_watch_switch, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.rv_watch_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new WatchAdapter();
        recyclerView.setAdapter(adapter);

        addWatchView = view.findViewById(R.id.tv_add_watch);
        addWatchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // MainActivity asks for the camera first; any other host opens the scan directly.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).onScanClicked();
                } else {
                    startActivity(new Intent(getActivity(), CaptureActivity.class));
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        addWatchView.setVisibility(showAddWatch ? View.VISIBLE : View.GONE);
        watches.clear();
        watches.addAll(AppManager.getInstance().getWatchManagerModel().getWatchList());
        adapter.notifyDataSetChanged();
    }

    /**
     * The dialog's dismiss listener runs from a message, so a dismissal of an earlier showing can
     * arrive after MainActivity has shown this instance again; it must not close the new one.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialog == getDialog()) {
            super.onDismiss(dialog);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_SHOW_UNREAD, showUnread);
        outState.putBoolean(KEY_SHOW_ADD_WATCH, showAddWatch);
    }

    /**
     * Choosing the current watch again only closes the dialog, since setCurrentWatchId notifies
     * even for an unchanged id.
     */
    private void chooseWatch(WatchInfo watch) {
        String currentId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        if (!watch.getId().equals(currentId)) {
            AppManager.getInstance().getWatchManagerModel().setCurrentWatchId(watch.getId());
        }
        dismiss();
    }

    private class WatchAdapter extends RecyclerView.Adapter<WatchAdapter.WatchViewHolder> {

        @Override
        public WatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_switch_watch, parent, false);
            return new WatchViewHolder(view);
        }

        @Override
        public void onBindViewHolder(WatchViewHolder holder, int position) {
            final WatchInfo watch = watches.get(position);
            holder.nameView.setText(watch.getName());

            // With no head image URL the first default child face is loaded, as in the top bar.
            String url = watch.getHeadImageUrl();
            if (TextUtils.isEmpty(url)) {
                url = DefaultHeadImages.childFaceUrls[0];
            }
            Glide.with(holder.itemView.getContext())
                    .load(url)
                    .placeholder(R.drawable.head_image_placeholder)
                    .error(R.drawable.head_image_error)
                    .dontAnimate()
                    .into(holder.headView);

            String currentId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
            holder.currentView.setVisibility(
                    watch.getId().equals(currentId) ? View.VISIBLE : View.GONE);

            // Both states are set because holders are reused.
            boolean unread = showUnread && getActivity() instanceof MainActivity
                    && ((MainActivity) getActivity()).countUnreadBadge(watch) > 0;
            holder.badgeView.setVisibility(unread ? View.VISIBLE : View.GONE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseWatch(watch);
                }
            });
        }

        @Override
        public int getItemCount() {
            return watches.size();
        }

        class WatchViewHolder extends RecyclerView.ViewHolder {
            private RoundImageView headView;
            private TextView nameView;
            private ImageView currentView;
            private ImageView badgeView;

            WatchViewHolder(View itemView) {
                super(itemView);

                headView = itemView.findViewById(R.id.iv_watch_head);
                nameView = itemView.findViewById(R.id.tv_watch_name);
                currentView = itemView.findViewById(R.id.iv_watch_current);
                badgeView = itemView.findViewById(R.id.iv_watch_badge);
            }
        }
    }
}
