/*
 * Wraps whatever adapter is set in a LoadMoreAdapter, which can add a header row at position 0
 * and, while auto-load is on, a footer row at the end. It calls OnLoadMoreListener when the user
 * reaches that footer. A scroll listener installed by each constructor checks on every downward
 * scroll, and whenever scrolling stops with the first row visible, whether the last visible
 * position is the final row. If so it sets loadingMore, records that position and calls
 * onLoadMore. loadingMore blocks further triggers and selects the footer layout until
 * finishLoadMore clears it and notifies the adapter. In a staggered grid, header and footer rows
 * span all columns.
 */
package com.obsalin.watch2.Iflytek.UI.CustomView;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;

public class LoadMoreRecyclerView extends RecyclerView {

    /**
     * Off by default, so no footer row exists and no load starts until setAutoLoadMoreEnable(true)
     * is called.
     */
    private boolean autoLoadMoreEnabled = false;
    private boolean showLoadMoreHint = true;
    private boolean showNoMore;
    private boolean loadingMore;
    private OnLoadMoreListener loadMoreListener;
    private LoadMoreAdapter adapter;
    /**
     * Adapter position of the footer when the current load began; finishLoadMore uses it to report
     * the footer's removal.
     */
    private int lastPosition;

    public LoadMoreRecyclerView(Context context) {
        super(context);
        initScrollListener();
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollListener();
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollListener();
    }

    private void initScrollListener() {
        super.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // adapter is the wrapper, so its count includes the header and footer rows.
                if (loadMoreListener != null && autoLoadMoreEnabled && !loadingMore) {
                    int lastVisibleItem = getLastVisiblePosition();
                    int firstVisibleItem = getFirstVisiblePosition();
                    int totalItemCount = adapter.getItemCount();
                    // Covers content that cannot scroll: when scrolling stops with both the first
                    // row and the final row in view, every row is visible and onScrolled may never
                    // see a downward move, so the load starts here instead.
                    if (lastVisibleItem + 1 == totalItemCount && firstVisibleItem == 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // loadingMore is set before the listener runs so later scroll events
                        // cannot start a second load; setting it also rebinds the footer so it
                        // switches to the loading layout.
                        setLoadingMore(true);
                        lastPosition = lastVisibleItem;
                        loadMoreListener.onLoadMore();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (loadMoreListener != null && autoLoadMoreEnabled && !loadingMore) {
                    // Only downward scrolls, where dy is positive, trigger here. E.g. 20 content
                    // rows plus the footer make 21 rows, so the load starts when position 20
                    // becomes the last visible one. With a LinearLayoutManager the footer must be
                    // completely visible.
                    if (dy > 0) {
                        int lastVisibleItem = getLastVisiblePosition();
                        int totalItemCount = adapter.getItemCount();
                        if (lastVisibleItem + 1 == totalItemCount) {
                            setLoadingMore(true);
                            lastPosition = lastVisibleItem;
                            loadMoreListener.onLoadMore();
                        }
                    }
                }
            }
        });
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public OnLoadMoreListener getLoadMoreListener() {
        return loadMoreListener;
    }

    /**
     * Notifying the last row makes the adapter recompute its view type, which depends on
     * loadingMore; when auto-load is off that row is ordinary content and simply rebinds.
     */
    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
        if (adapter != null) {
            adapter.notifyItemChanged(adapter.getItemCount() - 1);
        }
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    @Override
    public void setAdapter(Adapter adapter) {

        // The caller's adapter is never installed directly, so positions seen through getAdapter()
        // are wrapper positions.
        if (adapter != null) {
            this.adapter = new LoadMoreAdapter(adapter);
        }

        // Passing true removes and recycles the views of the previous adapter.
        swapAdapter(this.adapter, true);
    }

    /**
     * Returns 0 for layout managers not handled below; for a staggered grid it takes the smallest
     * first position across all spans.
     */
    private int getFirstVisiblePosition() {
        int firstVisibleItem = 0;
        if (getLayoutManager() instanceof LinearLayoutManager) {
            firstVisibleItem = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        } else if (getLayoutManager() instanceof GridLayoutManager) {
            firstVisibleItem = ((GridLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        } else if (getLayoutManager() instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) getLayoutManager();
            int[] spanArray = new int[staggeredGridLayoutManager.getSpanCount()];
            staggeredGridLayoutManager.findFirstVisibleItemPositions(spanArray);
            firstVisibleItem = findMin(spanArray);
        }
        return firstVisibleItem;
    }

    /**
     * Returns Integer.MAX_VALUE for an empty array.
     */
    private int findMin(int[] positions) {
        int min = Integer.MAX_VALUE;

        for (int value : positions) {
            min = Math.min(min, value);
        }
        return min;
    }

    /**
     * Linear layouts count only completely visible rows. A staggered grid uses the largest last
     * position across spans, e.g. spans at 7 and 9 give 9. Any other layout manager is treated as
     * showing its final item.
     */
    private int getLastVisiblePosition() {
        int lastVisibleItem;
        if (getLayoutManager() instanceof LinearLayoutManager) {
            lastVisibleItem = ((LinearLayoutManager) getLayoutManager()).findLastCompletelyVisibleItemPosition();
        } else if (getLayoutManager() instanceof GridLayoutManager) {
            lastVisibleItem = ((GridLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        } else if (getLayoutManager() instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) getLayoutManager();
            int[] spanArray = new int[staggeredGridLayoutManager.getSpanCount()];
            staggeredGridLayoutManager.findLastVisibleItemPositions(spanArray);
            lastVisibleItem = findMax(spanArray);
        } else {
            lastVisibleItem = getLayoutManager().getItemCount() - 1;
        }
        return lastVisibleItem;
    }

    private int findMax(int[] positions) {
        int max = Integer.MIN_VALUE;
        for (int value : positions) {
            max = Math.max(max, value);
        }
        return max;
    }

    public void setIsShowLoadMoreHint(boolean isShowLoadMoreHint) {
        showLoadMoreHint = isShowLoadMoreHint;
    }

    /**
     * Requires setAdapter to have been called first, because it forwards to the wrapper.
     */
    public void setHeaderEnable(boolean isHeaderEnabled) {
        adapter.setHeaderEnabled(isHeaderEnabled);
    }

    public void setAutoLoadMoreEnable(boolean isEnable) {
        autoLoadMoreEnabled = isEnable;
    }

    /**
     * Kept for the no-more footer; the footer row exists only while auto-load is on, so with
     * auto-load off (as callers set it together with this) no row shows it.
     */
    public void setIsShowNoMore(boolean isShowNoMore) {
        showNoMore = isShowNoMore;
    }

    /**
     * View types 1, 2 and 5 belong to header and footer rows, while content types pass through
     * from the wrapped adapter, so the wrapped adapter's own types must not use these three
     * values.
     */
    public class LoadMoreAdapter extends Adapter<ViewHolder> {
        private static final int VIEW_TYPE_HEADER = 1;
        private static final int VIEW_TYPE_LOAD_MORE = 2;
        private static final int VIEW_TYPE_FULL_SPAN = 5;

        private Adapter wrappedAdapter;
        private boolean headerEnabled;
        private int headerLayoutRes;

        public LoadMoreAdapter(Adapter wrapped) {
            this.wrappedAdapter = wrapped;
            headerEnabled = false;
        }

        @Override
        public int getItemViewType(int position) {
            // The header check runs first, so position 0 is the header whenever one is shown; with
            // no header and an empty wrapped adapter, the only row is the footer.
            int lastItemPosition = getItemCount() - 1;

            if (position == 0 && headerEnabled && headerLayoutRes > 0) {
                // header
                return VIEW_TYPE_HEADER;
            } else if (lastItemPosition == position && autoLoadMoreEnabled) {
                // footer
                if (loadingMore) {
                    // While a load runs the footer uses the loading layout (type 5), otherwise the
                    // hint layout (type 2); setLoadingMore notifies this row so the layout
                    // switches.
                    return VIEW_TYPE_FULL_SPAN;
                } else {
                    return VIEW_TYPE_LOAD_MORE;
                }
            } else {
                // content
                return wrappedAdapter.getItemViewType(position - headerCount());
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder vh;
            if (viewType == VIEW_TYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(headerLayoutRes, parent, false);
                vh = new HeaderHolder(view);
            } else if (viewType == VIEW_TYPE_LOAD_MORE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_load_more_hint, parent, false);
                vh = new HintHolder(view);
            } else if (viewType == VIEW_TYPE_FULL_SPAN) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_load_more_footer, parent, false);
                vh = new FullSpanFooterHolder(view);
            } else {
                vh = wrappedAdapter.onCreateViewHolder(parent, viewType);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int viewType = getItemViewType(position);

            // Header rows and both footer types need no data. Only the hint row's text follows
            // showLoadMoreHint, and INVISIBLE keeps the row's height.
            if (viewType == VIEW_TYPE_LOAD_MORE || viewType==VIEW_TYPE_HEADER || viewType== VIEW_TYPE_FULL_SPAN) {
                if (viewType == VIEW_TYPE_LOAD_MORE) {
                    if (showLoadMoreHint) {
                        ((HintHolder)holder).hintText.setVisibility(View.VISIBLE);
                    } else {
                        ((HintHolder)holder).hintText.setVisibility(View.INVISIBLE);
                    }
                }
                return;
            }//else its a content

            // Content positions shift back by one when a header row is present.
            wrappedAdapter.onBindViewHolder(holder, position - headerCount());
        }

        @Override
        public int getItemCount() {
            int itemCount = wrappedAdapter.getItemCount();
            // One extra row for the footer while auto-load is on, and one for the header when it
            // is enabled and has a layout.
            if (autoLoadMoreEnabled) itemCount++;
            // E.g. 10 wrapped items with auto-load and a header give 12 rows: the header at 0,
            // content at 1 to 10 and the footer at 11.
            itemCount += headerCount();
            return itemCount;
        }

        public void setHeaderEnabled(boolean isHeaderEnabled) {
            this.headerEnabled = isHeaderEnabled;
        }

        private int headerCount() {
            return (headerEnabled && headerLayoutRes > 0) ? 1 : 0;
        }

        /**
         * Each of these holders marks its row full-span in a staggered grid so it stretches across
         * all columns instead of sitting in one.
         */
        public class HeaderHolder extends ViewHolder {

            public HeaderHolder(View itemView) {
                super(itemView);
                if (getLayoutManager() instanceof StaggeredGridLayoutManager) {
                    StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
                    layoutParams.setFullSpan(true);
                    itemView.setLayoutParams(layoutParams);
                }
            }
        }

        public class HintHolder extends ViewHolder {
            TextView hintText;

            public HintHolder(View itemView) {
                super(itemView);

                hintText = itemView.findViewById(R.id.tv_load_more_hint);

                if (getLayoutManager() instanceof StaggeredGridLayoutManager) {
                    StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
                    layoutParams.setFullSpan(true);
                    itemView.setLayoutParams(layoutParams);
                }
            }
        }

        public class FullSpanFooterHolder extends ViewHolder {
            public FullSpanFooterHolder(View itemView) {
                super(itemView);

                if (getLayoutManager() instanceof StaggeredGridLayoutManager) {
                    StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
                    layoutParams.setFullSpan(true);
                    itemView.setLayoutParams(layoutParams);
                }
            }
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Sets the auto-load flag for the next round, notifies removal of the row remembered when
     * loading began (or refreshes all rows if auto-load stays on), then allows loading again.
     */
    public void finishLoadMore(boolean isEnableLoadMore) {
        setAutoLoadMoreEnable(isEnableLoadMore);
        loadingMore = false;
        if (isEnableLoadMore) {
            // New content rows move the footer, so the whole list is rebound.
            getAdapter().notifyDataSetChanged();
        } else {
            // lastPosition is the footer's index, because loading starts only when the last
            // visible row is the final one. With auto-load now off, getItemCount drops that row,
            // e.g. from 11 to 10, which matches the removal at 10.
            getAdapter().notifyItemRemoved(lastPosition);
        }
    }

    public void refresh() {
        getAdapter().notifyDataSetChanged();
    }

    /**
     * position is a wrapper position, so it counts the header row when one is shown; refresh above
     * also goes to the wrapper.
     */
    public void notifyItemChangedAt(int position) {
        getAdapter().notifyItemChanged(position);
    }
}
