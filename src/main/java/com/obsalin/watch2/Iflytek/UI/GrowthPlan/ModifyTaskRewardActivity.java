/*
 * Shows a non-scrolling five-column grid of 10 reward icons and lets the user pick how many are
 * lit, then returns that count as the result. onCreate reads the count from the intent before
 * initViews builds the grid, so the adapter's first bind already sees it. The count lives in the
 * single field selectedCount, which the adapter both reads when binding and writes on taps.
 * Confirm sends it back under the same extra key it was read from.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.SpacingItemDecoration2;

public class ModifyTaskRewardActivity extends BaseActivity {
    private RecyclerView rewardList;
    /**
     * Number of lit icons from the left, 0 to 10; positions below this value are drawn selected.
     */
    private int selectedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_modify_task_reward);
        // A missing extra falls back to one lit icon.
        selectedCount = getIntent().getIntExtra("INTENT_KEY_TASK_REWARD", 1);
        initViews();
    }

    private void initViews() {
        setTitleRes(R.string.modify_task_reward);
        rewardList = findViewById(R.id.rv_reward_list);
        rewardList.setHasFixedSize(false);
        // Vertical scrolling is turned off, so all 10 items lay out as two rows of five inside the
        // page.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        gridLayoutManager.setStackFromEnd(false);
        rewardList.setLayoutManager(gridLayoutManager);
        rewardList.addItemDecoration(new SpacingItemDecoration2(0, (int)getResources().getDimension(R.dimen.reward_icon_size), getResources().getColor(R.color.list_divider_white)));
        rewardList.setNestedScrollingEnabled(false);
        rewardList.setAdapter(new RewardAdapter());
    }

    /**
     * Returns whatever count the last tap left, including 0 when the reward was cleared.
     */
    public void onClickBtnConfirm(View v) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_KEY_TASK_REWARD", selectedCount);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onCLickTvGrowthAndReward(View v) {
        startActivity(new Intent(this, RewardListActivity.class));
    }

    protected class RewardAdapter extends RecyclerView.Adapter<ModifyTaskRewardActivity.RewardAdapter.RewardViewHolder> {

        public class RewardViewHolder extends RecyclerView.ViewHolder {

            ImageView icon;

            public RewardViewHolder(View rootView) {
                super(rootView);
                icon = rootView.findViewById(R.id.iv_reward);
            }
        }

        @Override
        public RewardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_reward_item, parent, false);
            return new RewardViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RewardViewHolder holder, final int position) {
            // With selectedCount 3, positions 0, 1 and 2 are selected and positions 3 to 9 are
            // not.
            if (position + 1 <= selectedCount) {
                holder.icon.setSelected(true);
            } else {
                holder.icon.setSelected(false);
            }
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the only selected first item clears the reward
                    if (position == 0 && selectedCount == 1) {
                        selectedCount = 0;
                    } else {
                        // Tapping position 4 sets the count to 5, whether that raises or lowers
                        // it.
                        selectedCount = position + 1;
                    }
                    // Rebinds every cell so the whole lit range is redrawn, not just the tapped
                    // icon.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Fixed at 10, which caps selectedCount at 10 because a tap sets it to at most
            // position + 1.
            return 10;
        }
    }
}
