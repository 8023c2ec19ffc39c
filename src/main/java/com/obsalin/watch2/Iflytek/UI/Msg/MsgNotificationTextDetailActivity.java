/*
 * Shows one message's title and relative time and, for type 1 messages, a formatted data line. The
 * MsgInfo is read from saved instance state when that holds the INTENT_KEY_MSG_INFO entry,
 * otherwise from the launching intent under the same key. refreshViews fills the screen only when
 * a message was found.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

import java.text.ParseException;
import java.util.Date;

public class MsgNotificationTextDetailActivity extends BaseActivity {

    private TextView timeView;

    private TextView titleView;

    private TextView contentView;

    private MsgInfo msgInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_notification_text_detail);

        timeView = findViewById(R.id.tv_msg_time);
        titleView = findViewById(R.id.tv_msg_title);
        contentView = findViewById(R.id.tv_msg_content);

        // 获取intent参数
        if (savedInstanceState != null && savedInstanceState.containsKey("INTENT_KEY_MSG_INFO")) {
            msgInfo = (MsgInfo) savedInstanceState.getSerializable("INTENT_KEY_MSG_INFO");
        } else {
            msgInfo = (MsgInfo) getIntent().getSerializableExtra("INTENT_KEY_MSG_INFO");
        }
        // 填入界面
        if (msgInfo != null) {
            refreshViews();
        }
    }

    private void refreshViews() {
        // 设置title
        switch (msgInfo.getCategory()) {
            case 0:
                setTitleRes(R.string.activity_msg_list_system_msg_type_robat_msg);
                break;
            case 10:
                setTitleRes(R.string.activity_msg_list_system_msg_type_alarm);
                break;
            case 20:
                setTitleRes(R.string.activity_msg_list_system_msg_type_key);
                break;
            case 50:
                setTitleRes(R.string.activity_msg_list_system_msg_type_system);
                break;
        }
        // 设置时间
        try {
            Date time = MsgInfo.TIME_SDF.parse(msgInfo.getTime());
            timeView.setText(DateUtil.formatRelativeDateTime(this, time.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // 设置标题文字
        titleView.setText(msgInfo.getTitle());
        // 设置内容文字
        if (msgInfo.getType() == 1) {
            String content = String.format(getString(R.string.activity_msg_detail_content), msgInfo.getData());
            contentView.setText(content);
            contentView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.GONE);
        }
    }
}
