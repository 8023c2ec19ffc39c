/*
 * Shows the after-sale completion screen. Its complete button goes back to RepairOrderActivity.
 */
package com.obsalin.watch2.Iflytek.UI.AfterSale;

import com.obsalin.watch2.Iflytek.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

public class ApplyCompletedActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_completed);
    }

    public void onClickComplete(View v)
    {
        Intent intent = new Intent(this, RepairOrderActivity.class);
        // With CLEAR_TOP and SINGLE_TOP together, an existing RepairOrderActivity in the task is
        // reused and gets the intent, and the screens above it, this one included, are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
