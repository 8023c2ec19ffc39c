/*
 * Shows the remote-control menu for the current watch, showing the shoot and record entries only
 * when the watch skin model supports them. Unread badges on both entries are refreshed on every
 * resume and whenever the remote model's status subject emits. The subscription is registered
 * under this activity's toString key in onCreate and removed under the same key in onDestroy, and
 * the two tap handlers open the camera album or the record screen.
 */
package com.obsalin.watch2.Iflytek.UI.Remote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteResInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Album.AlbumDetailActivity;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

import rx.Subscription;
import rx.functions.Action1;

public class RemoteControlActivity extends BaseActivity
{
    private ImageView shootBadge;
    private ImageView recordBadge;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rc_activity_remote_control);

        setTitleRes(R.string.rc_title_main);

        // The badge views must be looked up before the subscription or onResume calls
        // refreshBadges, which dereferences them.
        initViews();

        //监听通知，刷新红点
        Subscription subscription = AppManager.getInstance().getRemoteModel().remoteStatusSubject.subscribe(new Action1<Integer>()
        {
            @Override
            public void call(Integer id)
            {
                refreshBadges();
            }
        });
        // The same toString key must be used in onDestroy so this subscription is released with
        // the activity.
        SubscriptionManager.subscribe(this.toString(), subscription);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        refreshBadges();
    }

    @Override
    protected void onDestroy()
    {
        SubscriptionManager.unsubscribe(this.toString());
        super.onDestroy();
    }

    private void initViews()
    {
        shootBadge = findViewById(R.id.shoot_badge);
        recordBadge = findViewById(R.id.record_badge);

        LinearLayout recordLayout = findViewById(R.id.ll_remote_record);
        LinearLayout shootLayout = findViewById(R.id.ll_remote_shoot);

        // Both support checks use the watch skin model; an unsupported entry is set to GONE,
        // freeing its layout space.
        boolean isShootSupported = AppManager.getInstance().getWatchSkinModel().isShowRemoteCamera(RemoteControlActivity.this);
        boolean isRecordSupported = AppManager.getInstance().getWatchSkinModel().isShowRemoteRecord(RemoteControlActivity.this);

        if (isShootSupported)
        {
            shootLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            shootLayout.setVisibility(View.GONE);
        }

        if (isRecordSupported)
        {
            recordLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            recordLayout.setVisibility(View.GONE);
        }
    }

    public void onClickLlRemoteShootAlbum(View view)
    {
        Intent intent = new Intent(this, AlbumDetailActivity.class);
        // The category extra tells the album screen to list remote camera resources.
        intent.putExtra("INTENT_KEY_REMOTE_RES_CATEGORY", RemoteResInfo.RemoteResCategory.REMOTE_CAMERA);
        startActivity(intent);
    }

    public void onClickLlRemoteRecord(View view)
    {
        startActivity(new Intent(this, RemoteRecordActivity.class));
    }

    /**
     * Both badges are read for the watch currently selected in the watch manager model, so
     * switching watches changes them on the next refresh.
     */
    private void refreshBadges()
    {
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        int photoCnt = AppManager.getInstance().getSharedListModel().getUnreadPictureCount(watchId, 1);
        // A positive unread count shows the badge; zero hides it with INVISIBLE, which keeps the
        // icon's space so the layout does not shift.
        shootBadge.setVisibility(photoCnt > 0 ? View.VISIBLE : View.INVISIBLE);

        int recordCnt = AppManager.getInstance().getRemoteModel().getUnreadCount(watchId, 3);
        recordBadge.setVisibility(recordCnt > 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
