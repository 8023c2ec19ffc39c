/*
 * Shows a single-choice list of grade levels, preselects the level of the WatchInfo passed in the
 * intent, and saves the chosen level through the watch manager model. GradeLevelAdapter holds the
 * current selection and starts at UnKnow, which is not one of the listed levels and serves as
 * "nothing chosen". Confirm does nothing until a listed level is picked, then writes it into
 * watchInfo and sends editWatchInfo. A result code of 10000 returns the edited WatchInfo as
 * RESULT_OK and finishes; any other code shows an error dialog.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Model.WatchManager.GradeLevel;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ModifyGradeLevelActivity extends BaseActivity {
    private GradeLevelAdapter gradeAdapter;
    private WatchInfo watchInfo;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_grade_level);
        setTitleRes(R.string.watch_info_grade);
        TextView tvRight = findViewById(R.id.tv_right);
        tvRight.setText(R.string.action_confirm);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Levels are compared by toIntValue, so confirm is ignored while the selection is
                // still UnKnow.
                if(gradeAdapter.getSelectedLevel().toIntValue()!=GradeLevel.UnKnow.toIntValue()){
                    watchInfo.setGradeLevel(gradeAdapter.getSelectedLevel());
                    saveGradeLevel(watchInfo);
                }
            }
        });
        RecyclerView recyclerView = findViewById(R.id.rv_level);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        // The adapter is filled before watchInfo is read, so the list shows with nothing checked
        // until the selection below is applied.
        gradeAdapter = new GradeLevelAdapter(getGradeLevels());
        recyclerView.setAdapter(gradeAdapter);
        watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
        if(watchInfo!=null) {
            // If the watch's level is not in the list (for example UnKnow), no row is checked and
            // confirm stays inert until the user taps a row.
            gradeAdapter.setSelectedLevel(watchInfo.getGradeLevel());
            gradeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the fixed order of the 18 rows: five before primary school, six primary grades, three
     * junior high, three senior high, then Other.
     */
    private List<GradeLevel> getGradeLevels() {
        List<GradeLevel> gradeLevels = new ArrayList<>();
        gradeLevels.add(GradeLevel.NotGoToSchool);
        gradeLevels.add(GradeLevel.JuniorKindergarten);
        gradeLevels.add(GradeLevel.MiddleKindergarten);
        gradeLevels.add(GradeLevel.SeniorKindergarten);
        gradeLevels.add(GradeLevel.Preschool);
        gradeLevels.add(GradeLevel.FirstGradeOfPrimary);
        gradeLevels.add(GradeLevel.SecondGradeOfPrimary);
        gradeLevels.add(GradeLevel.ThirdGradeOfPrimary);
        gradeLevels.add(GradeLevel.FourthGradeOfPrimary);
        gradeLevels.add(GradeLevel.FifthGradeOfPrimary);
        gradeLevels.add(GradeLevel.SixthGradeOfPrimary);
        gradeLevels.add(GradeLevel.FirstGradeOfJuniorHigh);
        gradeLevels.add(GradeLevel.SecondGradeOfJuniorHigh);
        gradeLevels.add(GradeLevel.ThirdGradeOfJuniorHigh);
        gradeLevels.add(GradeLevel.FirstGradeOfSeniorHigh);
        gradeLevels.add(GradeLevel.SecondGradeOfSeniorHigh);
        gradeLevels.add(GradeLevel.ThirdGradeOfSeniorHigh);
        gradeLevels.add(GradeLevel.Other);
        return gradeLevels;
    }

    private void saveGradeLevel(WatchInfo watchInfo){
        final TokenRequest tokenRequest = new TokenRequest();
        tokenRequest.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (tokenRequest.state == OurRequest.ResRequestState.Getting){
                    loadingDialog = LoadingDialogHelper.showLoading(ModifyGradeLevelActivity.this,loadingDialog);
                }else if (tokenRequest.isDone()){
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // Only code 10000 ends the page; any other code leaves the chosen level in
                    // place so the user can retry.
                    if(tokenRequest.resultCode == 10000){
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_KEY_WATCH_INFO", ModifyGradeLevelActivity.this.watchInfo);
                        setResult(Activity.RESULT_OK,intent);
                        finish();
                    }else {
                        ErrorDialogHelper.showErrorCode(ModifyGradeLevelActivity.this,R.string.dialog_title_notice,tokenRequest.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().editWatchInfo(tokenRequest,watchInfo);
    }

    /**
     * Keeps the selection itself instead of reading the checkboxes, so a row's checked state is
     * always derived from selectedLevel when the row is bound.
     */
    private class GradeLevelAdapter extends RecyclerView.Adapter<GradeLevelAdapter.GradeLevelViewHolder> {
        /**
         * The empty list is replaced by the one passed to the constructor; getItemCount still
         * guards against a null list.
         */
        private List<GradeLevel> gradeLevels = new ArrayList<>();
        private GradeLevel selectedLevel = GradeLevel.UnKnow;

        public GradeLevelAdapter(List<GradeLevel> gradeLevels) {
            this.gradeLevels = gradeLevels;
        }

        public  void setSelectedLevel(GradeLevel selectedLevel) {
            this.selectedLevel = selectedLevel;
        }
        public GradeLevel getSelectedLevel(){return selectedLevel;}
        @Override
        public GradeLevelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GradeLevelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grade_level, parent, false));
        }

        @Override
        public void onBindViewHolder(GradeLevelViewHolder viewHolder, int i) {
            final int position = i;
            final GradeLevel level = gradeLevels.get(i);
            viewHolder.label.setText(gradeLevels.get(i).toString(viewHolder.itemView.getContext()));
            // Matching is by toIntValue, so exactly the row whose value equals the selection is
            // checked and every other row is unchecked.
            if(level.toIntValue() == selectedLevel.toIntValue()) {
                viewHolder.checkBox.setChecked(true);

            }else {
                viewHolder.checkBox.setChecked(false);
            }
            // Tapping a row makes it the selection and rebinds every row, which clears the
            // previously checked box and gives single-choice behaviour.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedLevel = level;
                    notifyDataSetChanged();
                }
            });
            // Only the first row gets the top margin. Other positions set their margins back to 0
            // because a recycled holder that last showed row 0 would otherwise keep that margin.
            if(position == 0) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                layoutParams.setMargins(0,getResources().getDimensionPixelOffset(R.dimen.choice_list_first_item_top_margin),0,0);
                viewHolder.itemView.setLayoutParams(layoutParams);
            }else {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                layoutParams.setMargins(0,0,0,0);
                viewHolder.itemView.setLayoutParams(layoutParams);
            }
        }

        @Override
        public int getItemCount() {
            return gradeLevels == null ? 0 : gradeLevels.size();
        }

        /**
         * Holds the label and checkbox of one row, found once when the row view is inflated.
         */
        public class GradeLevelViewHolder extends RecyclerView.ViewHolder {
            private TextView label;
            private CheckBox checkBox;
            public GradeLevelViewHolder(View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.tv_grade_level);
                checkBox = itemView.findViewById(R.id.cb_level);
            }
        }
    }
}
