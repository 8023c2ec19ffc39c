/*
 * Shows a fixed list of six exchange-limit options, checks the one whose index came in the
 * launching intent, and returns the tapped index to the caller. onCreate reads the extra into
 * condition before initViews installs the adapter, so the first bind already knows which row to
 * check. The view holder's click listener puts the row's adapter position back under the same
 * extra key, sets RESULT_OK and closes the activity.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;

public class RewardExchangeLimitActivity extends BaseActivity {
    private RecyclerView recyclerView;

    private int condition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_exchange_limit);

        Intent intent = getIntent();
        // A missing extra defaults to 0, so the first option is checked; a value outside 0..5
        // leaves every box unchecked.
        condition = intent.getIntExtra("INTENT_KEY_REWARD_EXCHANGE_CONDITION", 0);

        initViews();
    }

    private void initViews() {
        setTitleRes(R.string.reward_exchange_limit);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1, false));
        recyclerView.setAdapter(new ConditionAdapter());
    }

    /**
     * Rows are identified only by position: the same number is the option index that gets checked,
     * labelled and returned.
     */
    protected class ConditionAdapter extends RecyclerView.Adapter<ConditionAdapter.ConditionViewHolder> {
        @Override
        public ConditionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(RewardExchangeLimitActivity.this).inflate(R.layout.item_option_setting, parent, false);
            ConditionViewHolder viewHolder = new ConditionViewHolder(itemView);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ConditionViewHolder holder, final int position) {
            // Set on every bind because holders are recycled; for example, with condition 2 only
            // the third row shows as checked.
            holder.checkBox.setChecked(position == condition);

            switch (position) {
                case 0: {
                    holder.label.setText(R.string.reward_exchange_limit_0);
                    break;
                }
                case 1: {
                    holder.label.setText(R.string.reward_exchange_limit_1);
                    break;
                }
                case 2: {
                    holder.label.setText(R.string.reward_exchange_limit_2);
                    break;
                }
                case 3: {
                    holder.label.setText(R.string.reward_exchange_limit_3);
                    break;
                }
                case 4: {
                    holder.label.setText(R.string.reward_exchange_limit_4);
                    break;
                }
                case 5: {
                    holder.label.setText(R.string.reward_exchange_limit_5);
                    break;
                }
                // Not reached while getItemCount returns 6.
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Must match the cases in onBindViewHolder; adding an option means adding a label case
            // and raising this count together.
            return 6;
        }

        public class ConditionViewHolder extends RecyclerView.ViewHolder {
            TextView label;
            CheckBox checkBox;

            public ConditionViewHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the click happens rather than stored at
                        // construction, because a recycled holder can later sit at a different
                        // position.
                        int pos = getAdapterPosition();

                        Intent intent = new Intent();
                        intent.putExtra("INTENT_KEY_REWARD_EXCHANGE_CONDITION", pos);
                        // The result reuses the launching extra key, so the caller reads the
                        // chosen index back the same way it passed in the current one.
                        setResult(RESULT_OK, intent);

                        finish();
                    }
                });

                label = itemView.findViewById(R.id.label);
                checkBox = itemView.findViewById(R.id.checkbox);
                checkBox.setBackground(getResources().getDrawable(R.drawable.login_remember_selector));
            }
        }
    }
}
