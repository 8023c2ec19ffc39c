/*
 * Shows one watch contact for viewing, adding or editing, and saves or removes it either in the
 * local contact list or through a request, depending on the upload policy passed in the intent.
 * onCreate reads the intent extras, initViews binds widgets and input filters, and loadContactInfo
 * fetches the ContactsInfo and sets every field, switch and button visibility from the contact
 * type, the skin model flags and whether the current user is the watch admin. Saving goes
 * validateAndSave, then saveContact, then either an in-place list update or sendUpdateRequest;
 * deleting goes onClickBtnDeleteContacts, then a local removal or sendRemoveRequest. hasChanges
 * compares the widgets with the loaded contactsInfo, so contactsInfo must stay as loaded until a
 * save succeeds. The contact id "-1" marks a contact being added rather than edited.
 */
package com.obsalin.watch2.Iflytek.UI.Contacts;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.DebouncedClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.CustomInputDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.ShortNumberExplainActivity;
import com.obsalin.watch2.Iflytek.UI.WatchManager.WatchUnbindTransferManagerActivity;
import com.obsalin.watch2.Iflytek.Utility.Helper.ConfirmDialogHelper;
import com.obsalin.watch2.Iflytek.Helper.RegexUtil;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;

import java.util.List;

/**
 * Request codes 25 and 30 link the head image picker and the phone book pick to onActivityResult;
 * selectPhoneView and shortNumberView carry which widget started a flow into the callback that
 * finishes it.
 */
public class ContactsSetActivity extends BaseActivity {
    // 控件
    private RoundImageView ivHeadImage;
    private TextView tvSave;

    private EditText       etName;
    private EditText       etPhone;
    private EditText       etShortNumber;
    private EditText       etPhone2;
    private EditText       etShortNumber2;

    private TextView       tvRelation;

    /**
     * Text labels that show on or off for each permission; setFieldsEnabled shows these only in
     * read-only mode, in place of the switch icons below.
     */
    private TextView       tvHaveAuthorityNormalStatus;
    private TextView       tvHaveAuthorityEmergencyStatus;
    private TextView       tvHaveAuthorityMonitorStatus;
    private TextView       tvAutoAnswerStatus;
    private TextView       tvHaveAuthorityRemoteShootStatus;
    private TextView       tvHaveAuthorityRemoteRecordStatus;

    /**
     * Switch icons whose selected state holds each permission while editing; copyViewsToInfo and
     * hasChanges read the state straight from isSelected.
     */
    private ImageView      ivHaveAuthorityNormal;
    private ImageView      ivHaveAuthorityEmergency;
    private ImageView      ivHaveAuthorityMonitor;
    private ImageView      ivAutoAnswer;
    private ImageView      ivHaveAuthorityRemoteShoot;
    private ImageView      ivHaveAuthorityRemoteRecord;

    private LinearLayout   llExplain;
    private LinearLayout   llAddPhone2;
    private LinearLayout   llPhone2;
    private LinearLayout   llShortNumber2;
    private LinearLayout   llCanListen;
    private LinearLayout   llAutoAnswer;
    private LinearLayout   llCanRemoteShot;
    private LinearLayout   llRemoteRecord;
    private LinearLayout   llRemoteRecordViewSwitch;

    private ImageView      ivExplain;
    private ImageView      ivAddPhone2;
    private ImageView      ivRemovePhone2;
    private ImageView      ivAutoAnswerSwitch;
    private ImageView      ivCanListenSwitch;
    private ImageView      ivCanRemoteShotSwitch;
    private ImageView      ivRemoteRecord;
    private ImageView      ivRemoteRecordSwitch;

    private ImageView ivSelectPhoneContacts;

    private Button         btnDelete;
    /**
     * Passed into and returned from LoadingDialogHelper.showLoading in each request callback, then
     * handed to dismissLoading once the request is done.
     */
    private LoadingDialog  loadingDialog;

    // 数据
    private int uploadPolicy = 0;

    /**
     * Id of the watch admin; it decides editability, the relation label and whether delete means
     * handing over the admin role. It stays empty when neither the intent nor the current watch
     * supplies it.
     */
    private String adminUserId;

    /**
     * The contact as loaded from the contacts model; hasChanges compares the widgets against it,
     * and local saves and deletes modify or remove this object directly.
     */
    private ContactsInfo contactsInfo;
    /**
     * Id of the contact shown; the value "-1" marks a new contact throughout this class.
     */
    private String       contactsId;

    /**
     * Head image URL as currently chosen; it starts from contactsInfo and is replaced when the
     * head image picker returns, so hasChanges sees a new picture as an edit.
     */
    private String headImageUrl = "";
    /**
     * True only when the current user is the watch admin; it gates field editing, the short number
     * dialog and the unsaved-changes prompt on back.
     */
    private boolean editable = false;

    /**
     * The view that started the phone book pick; onActivityResult uses its id to choose which
     * phone field receives the number.
     */
    private View selectPhoneView;
    /**
     * The short number field that opened the input dialog; setShortNumberText writes the result
     * back to the field with the matching id.
     */
    private View shortNumberView;

    //页面
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The upload policy defaults to 0 when the extra is absent; elsewhere 0 keeps changes in
        // the local contact list and 1 sends them through the contacts model's requests.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_set);

        // 取承接数据
        uploadPolicy = getIntent().getIntExtra("INTENT_KEY_UPLOAD_POLICY", 0);
        // 当前手表管理员
        adminUserId = getIntent().getStringExtra("INTENT_KEY_ADMIN_USER_ID");
        // With no admin id in the intent, the current user counts as admin only when the current
        // watch reports isAdmin; otherwise adminUserId stays empty and the screen opens read-only.
        if (TextUtils.isEmpty(adminUserId)
                && AppManager.getInstance().getWatchManagerModel().getCurrentWatch().isAdmin()) {
            adminUserId = AppManager.getInstance().getUserModel().getUser().getId();
        }
        // 当前操作的联系人id
        contactsId = getIntent().getStringExtra("INTENT_KEY_CONTACTS_ID");

        // 初始化控件
        initViews();
        // 加载联系人数据
        loadContactInfo();
    }

    /**
     * Binds every widget, attaches input sanitizers to the name and both phone fields and wires
     * the save action; it must run before loadContactInfo, which writes into these fields.
     */
    private void initViews() {
        // 联系人姓名
        etName = findViewById(R.id.et_name);
        // 联系人电话
        etPhone = findViewById(R.id.et_phone);
        // 联系人短号
        etShortNumber = findViewById(R.id.et_short_number);

        // 联系人电话2
        etPhone2 = findViewById(R.id.et_phone_2);
        // 联系人短号2
        etShortNumber2= findViewById(R.id.et_short_number_2);

        ivSelectPhoneContacts = findViewById(R.id.iv_select_phone_contacts);

        ivHaveAuthorityNormal = findViewById(R.id.iv_have_authority_normal);
        ivHaveAuthorityEmergency = findViewById(R.id.iv_have_authority_emergency);
        ivHaveAuthorityMonitor = findViewById(R.id.iv_have_authority_monitor);
        ivAutoAnswer = findViewById(R.id.iv_auto_answer);
        ivHaveAuthorityRemoteShoot = findViewById(R.id.iv_have_authority_remote_shoot);
        ivHaveAuthorityRemoteRecord = findViewById(R.id.iv_have_authority_remote_record);

        // 短号说明icon
        ivExplain = findViewById(R.id.iv_explain);
        // 添加联系人电话2 icon
        ivAddPhone2 = findViewById(R.id.iv_add_phone_2);
        // 删除联系人电话2 icon
        ivRemovePhone2 = findViewById(R.id.iv_remove_phone_2);

        ivAutoAnswerSwitch = findViewById(R.id.iv_auto_answer_switch);
        ivCanListenSwitch = findViewById(R.id.iv_can_listen_switch);

        ivCanRemoteShotSwitch = findViewById(R.id.iv_can_remote_shot_switch);
        ivRemoteRecord = findViewById(R.id.iv_remote_record);
        ivRemoteRecordSwitch = findViewById(R.id.iv_remote_record_switch);

        llExplain = findViewById(R.id.ll_explain);
        // 添加电话2：Layout
        llAddPhone2 = findViewById(R.id.ll_add_phone_2);
        // 电话2：Layout
        llPhone2 = findViewById(R.id.ll_phone_2);
        // 短号2：Layout
        llShortNumber2 = findViewById(R.id.ll_short_number_2);

        llAutoAnswer = findViewById(R.id.ll_auto_answer);
        llCanListen = findViewById(R.id.ll_can_listen);

        llCanRemoteShot = findViewById(R.id.ll_can_remote_shot);
        llRemoteRecord = findViewById(R.id.ll_remote_record);
        // 远程录音开关是否显示
        llRemoteRecordViewSwitch = findViewById(R.id.ll_remote_record_view_switch);
        // 删除按钮
        btnDelete = findViewById(R.id.btn_delete);

        // 联系人头像
        ivHeadImage = findViewById(R.id.iv_head_image);
        //保存
        tvSave = findViewById(R.id.tv_save);
        // 监护关系
        tvRelation = findViewById(R.id.tv_relation);

        tvHaveAuthorityNormalStatus = findViewById(R.id.tv_have_authority_normal_status);
        tvHaveAuthorityEmergencyStatus = findViewById(R.id.tv_have_authority_emergency_status);
        tvHaveAuthorityMonitorStatus = findViewById(R.id.tv_have_authority_monitor_status);
        tvAutoAnswerStatus = findViewById(R.id.tv_auto_answer_status);
        tvHaveAuthorityRemoteShootStatus = findViewById(R.id.tv_have_authority_remote_shoot_status);
        tvHaveAuthorityRemoteRecordStatus = findViewById(R.id.tv_have_authority_remote_record_status);

        // 校验输入
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            // setText inside afterTextChanged fires this watcher again; the equality check is what
            // ends that loop once the sanitized text equals the field content. The cursor is moved
            // to the end because setText would otherwise leave it at the start.
            @Override
            public void afterTextChanged(Editable s) {

                // 取得当前输入的name
                String name = s.toString();

                // 取得新的name
                String newName = RegexUtil.sanitizeName(name);

                // 验证输入是否有无效的字符
                if (!newName.equals(s.toString())) {
                    // 将验证后的输入放入文本框
                    etName.setText(newName);

                    // 将光标移动到末尾
                    etName.setSelection(etName.length());
                }

            }
        });

        // 校验输入
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            // Same re-entrant pattern as the name field, using RegexUtil.normalizePhone; it also
            // fires on programmatic setText, so numbers loaded from the contact or picked from the
            // phone book are normalized too.
            @Override
            public void afterTextChanged(Editable s) {

                // 取得当前输入的phone
                String phone = s.toString();

                // 取得新的phone
                String newPhone = RegexUtil.normalizePhone(phone);

                // 验证输入是否有无效的字符
                if (!newPhone.equals(s.toString())) {
                    // 将验证后的输入放入文本框
                    etPhone.setText(newPhone);

                    // 将光标移动到末尾
                    etPhone.setSelection(etPhone.length());
                }

            }
        });

        // 校验输入
        etPhone2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            // Same pattern for the second phone number field.
            @Override
            public void afterTextChanged(Editable s) {

                // 取得当前输入的phone
                String phone2 = s.toString();

                // 取得新的phone
                String newPhone2 = RegexUtil.normalizePhone(phone2);

                // 验证输入是否有无效的字符
                if (!newPhone2.equals(s.toString())) {
                    // 将验证后的输入放入文本框
                    etPhone2.setText(newPhone2);

                    // 将光标移动到末尾
                    etPhone2.setSelection(etPhone2.length());
                }
            }
        });
        //保存联系人
        tvSave.setText(R.string.common_save);
        // Save runs the full validation chain; nothing is written until validateAndSave reaches
        // saveContact.
        tvSave.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                validateAndSave();
            }
        });

        TextView tvInfo = findViewById(R.id.tv_info);
        // The same skin model flag also decides whether the auto-answer row is shown and whether
        // validateAndSave enforces the call-permission check.
        boolean isSingUpload = AppManager.getInstance().getWatchSkinModel().isShowAutoAnswerPersonally(this);
        if (isSingUpload) {
            tvInfo.setText(R.string.contact_info_upload_sing);
        } else {
            tvInfo.setText(R.string.contact_info_upload_total);
        }
    }

    /**
     * Loads the contact and configures the whole screen; each block below sets visibility from one
     * condition, and later blocks can override earlier ones, so their order matters.
     */
    private void loadContactInfo() {
        // 取得联系人信息
        contactsInfo = AppManager.getInstance().getContactsModel().findContact(contactsId, uploadPolicy);
        // A missing contact closes the screen at once; the return keeps the rest of this method
        // from using a null contactsInfo.
        if (contactsInfo == null) {
            finish();
            return;
        }

        // 判断当前信息界面可否编辑：当前用户是手表管理员时可以编辑
        if (!TextUtils.isEmpty(adminUserId) && adminUserId.equals(AppManager.getInstance().getUserModel().getUser().getId())) {
            editable = true;
        } else {
            editable = false;
        }

        // Three title states: adding ("-1") always shows save, editing shows save only for the
        // admin, and anything else is a read-only detail view without save.
        if (contactsId.equals("-1")) {
            setTitleRes(R.string.contact_add_contact);
            tvSave.setVisibility(View.VISIBLE);
        } else if (editable) {
            setTitleRes(R.string.contact_set_info);
            tvSave.setVisibility(View.VISIBLE);
        } else {
            setTitleRes(R.string.contact_detail);
            tvSave.setVisibility(View.GONE);
        }

        // 联系人头像地址
        headImageUrl = contactsInfo.getHeadImageUrl();
        // The placeholder icon is shown in the round image view while the image loads.
        Glide.with(this).load(headImageUrl).placeholder(R.mipmap.icon_vr_contacts).into(ivHeadImage);
        // 联系人姓名
        etName.setText(contactsInfo.getName());
        // 联系人监护关系
        tvRelation.setText(getRelationLabel());

        // 联系人电话
        etPhone.setText(contactsInfo.getPhone());
        // 联系人短号
        etShortNumber.setText(contactsInfo.getShortNumber());
        // 联系人电话2
        etPhone2.setText(contactsInfo.getPhone2());
        // 联系人短号2
        etShortNumber2.setText(contactsInfo.getShortNumber2());

        // 是否有普通通话权限
        if (contactsInfo.isHaveAuthorityNormal()) {
            ivHaveAuthorityNormal.setSelected(true);
            tvHaveAuthorityNormalStatus.setText(R.string.on);
        } else {
            ivHaveAuthorityNormal.setSelected(false);
            tvHaveAuthorityNormalStatus.setText(R.string.off);
        }

        // 是否有紧急通话权限
        if (contactsInfo.isHaveAuthorityEmergency()) {
            ivHaveAuthorityEmergency.setSelected(true);
            tvHaveAuthorityEmergencyStatus.setText(R.string.on);
        } else {
            ivHaveAuthorityEmergency.setSelected(false);
            tvHaveAuthorityEmergencyStatus.setText(R.string.off);
        }

        // 是否自动接听
        if (contactsInfo.getAutoAnswerTime() >= 0) {
            // Auto answer counts as on for any time of zero or more; copyViewsToInfo writes 10 for
            // on and -1 for off, which keeps this test consistent.
            ivAutoAnswer.setSelected(true);
            tvAutoAnswerStatus.setText(R.string.on);
        } else {
            ivAutoAnswer.setSelected(false);
            tvAutoAnswerStatus.setText(R.string.off);
        }

        // 是否有允许监听权限
        if (contactsInfo.isHaveAuthorityMonitor()) {
            ivHaveAuthorityMonitor.setSelected(true);
            tvHaveAuthorityMonitorStatus.setText(R.string.on);
        } else {
            ivHaveAuthorityMonitor.setSelected(false);
            tvHaveAuthorityMonitorStatus.setText(R.string.off);
        }

        // 是否有远程拍照权限
        if (contactsInfo.isHaveAuthorityRemoteShoot()) {
            ivHaveAuthorityRemoteShoot.setSelected(true);
            tvHaveAuthorityRemoteShootStatus.setText(R.string.on);
        } else {
            ivHaveAuthorityRemoteShoot.setSelected(false);
            tvHaveAuthorityRemoteShootStatus.setText(R.string.off);
        }

        // 是否有远程录音权限
        if (contactsInfo.isHaveAuthorityRemoteRecord()) {
            ivHaveAuthorityRemoteRecord.setSelected(true);
            tvHaveAuthorityRemoteRecordStatus.setText(R.string.on);
        } else {
            ivHaveAuthorityRemoteRecord.setSelected(false);
            tvHaveAuthorityRemoteRecordStatus.setText(R.string.off);
        }

        // 是否可编辑
        setFieldsEnabled(editable);

        // The short number explanation row is hidden while adding a new contact and shown for
        // existing ones.
        if (contactsId.equals("-1")) {
            ivExplain.setVisibility(View.GONE);
            llExplain.setVisibility(View.GONE);
        } else {
            ivExplain.setVisibility(View.VISIBLE);
            llExplain.setVisibility(View.VISIBLE);
        }

        // 电话2、短号2
        boolean isSingUpload = AppManager.getInstance().getWatchSkinModel().isShowContactAdd2ndPhone(this);
        // Second phone rows only appear when the skin supports them; then a contact with neither
        // phone2 nor shortNumber2 shows the add button, and one with either value shows both rows
        // plus the remove icon.
        if (isSingUpload) {
            if (TextUtils.isEmpty(contactsInfo.getPhone2()) && TextUtils.isEmpty(contactsInfo.getShortNumber2())) {
                ivAddPhone2.setVisibility(View.VISIBLE);
                llAddPhone2.setVisibility(View.VISIBLE);
                llPhone2.setVisibility(View.GONE);
                ivRemovePhone2.setVisibility(View.GONE);
                llShortNumber2.setVisibility(View.GONE);
            } else {
                ivAddPhone2 .setVisibility(View.GONE);
                llAddPhone2.setVisibility(View.GONE);
                llPhone2.setVisibility(View.VISIBLE);
                ivRemovePhone2.setVisibility(View.VISIBLE);
                llShortNumber2.setVisibility(View.VISIBLE);
            }
        } else {
            ivAddPhone2 .setVisibility(View.GONE);
            llAddPhone2.setVisibility(View.GONE);
            llPhone2.setVisibility(View.GONE);
            ivRemovePhone2.setVisibility(View.GONE);
            llShortNumber2.setVisibility(View.GONE);
        }

        // 是否自动接听
        isSingUpload = AppManager.getInstance().getWatchSkinModel().isShowAutoAnswerPersonally(this);
        // Shows the auto-answer row only when the skin flag is set; the switch state itself was
        // already set above in every case.
        if (isSingUpload) {
            ivAutoAnswerSwitch.setVisibility(View.VISIBLE);
            llAutoAnswer.setVisibility(View.VISIBLE);
        } else {
            ivAutoAnswerSwitch.setVisibility(View.GONE);
            llAutoAnswer.setVisibility(View.GONE);
        }

        // 是否允许监听
        isSingUpload = AppManager.getInstance().getWatchSkinModel().isShowSingleListen(this);
        if (isSingUpload) {
            ivCanListenSwitch.setVisibility(View.VISIBLE);
            llCanListen.setVisibility(View.VISIBLE);
        } else {
            ivCanListenSwitch.setVisibility(View.GONE);
            llCanListen.setVisibility(View.GONE);
        }



        // 仅手表成员显示远程拍照、录音权限
        if (contactsInfo.getContactsType() == 1) {
            // Remote shot and remote record rows are limited to contacts of type 1; for other
            // types all three remote rows are hidden no matter what the skin reports.
            ivCanRemoteShotSwitch.setVisibility(View.VISIBLE);
            llCanRemoteShot.setVisibility(View.VISIBLE);

            // 是否支持有远程录音权限
            isSingUpload = AppManager.getInstance().getWatchSkinModel().isShowRemoteRecord(this);
            if (isSingUpload) {
                ivRemoteRecord.setVisibility(View.VISIBLE);
                llRemoteRecord.setVisibility(View.VISIBLE);
            } else {
                ivRemoteRecord.setVisibility(View.GONE);
                llRemoteRecord.setVisibility(View.GONE);
            }

            // 远程录音开关是否显示
            isSingUpload = AppManager.getInstance().getWatchSkinModel().isSupportRemoteRecordSwitch(this);
            if (isSingUpload) {
                ivRemoteRecordSwitch.setVisibility(View.VISIBLE);
                llRemoteRecordViewSwitch.setVisibility(View.VISIBLE);
            } else {
                ivRemoteRecordSwitch.setVisibility(View.GONE);
                llRemoteRecordViewSwitch.setVisibility(View.GONE);
            }
        } else {
            ivCanRemoteShotSwitch.setVisibility(View.GONE);
            llCanRemoteShot.setVisibility(View.GONE);

            ivRemoteRecord.setVisibility(View.GONE);
            llRemoteRecord.setVisibility(View.GONE);

            ivRemoteRecordSwitch.setVisibility(View.GONE);
            llRemoteRecordViewSwitch.setVisibility(View.GONE);
        }

        // 是否可编辑
        if (editable) {
            // The editable branch picks the delete button and phone field state per contact type;
            // it runs after setFieldsEnabled so its setEnabled(false) on etPhone is not undone.
            if (contactsId.equals("-1")) {
                // 新增联系人时，可以从通讯录选择号码
                ivSelectPhoneContacts.setVisibility(View.VISIBLE);

                btnDelete.setVisibility(View.GONE);
            } else {
                int contactsType = contactsInfo.getContactsType();
                // The default case is written first but still only matches types other than 1 and
                // 2, giving ordinary watch contacts a plain remove button.
                switch (contactsType) {
                    default:
                        // 自定义添加的手表联系人，可以删除

                        btnDelete.setText(R.string.contacts_opt_remove);
                        btnDelete.setTextColor(getResources().getColor(R.color.remind_text_color_default));
                        btnDelete.setVisibility(View.VISIBLE);
                        break;

                    case 1:
                        // APP端添加的手表成员


                        // 不能编辑电话号码
                        ivSelectPhoneContacts.setVisibility(View.GONE);
                        etPhone.setEnabled(false);
                        etPhone.setTextColor(getResources().getColor(R.color.text_hint));

                        // When the member shown is the admin, the button appears only under upload
                        // policy 1; onClickBtnDeleteContacts then opens the manager transfer
                        // screen instead of deleting.
                        if (adminUserId.equals(contactsInfo.getUserId())) {
                            if (uploadPolicy == 1) {
                                // 当前联系人是管理员
                                btnDelete.setText(R.string.contacts_user_status);
                                btnDelete.setTextColor(getResources().getColor(R.color.input_text));
                                btnDelete.setVisibility(View.VISIBLE);
                            } else {
                                btnDelete.setVisibility(View.GONE);
                            }
                        } else {

                            // 非管理员成员，显示删除成员
                            btnDelete.setText(R.string.contacts_opt_remove_user);
                            btnDelete.setTextColor(getResources().getColor(R.color.remind_text_color_default));
                            btnDelete.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Type 2 contacts keep their phone number locked like members but get the
                    // plain remove label.
                    case 2:
                        // 临时成员，可以删除
                        // 不能编辑电话号码
                        ivSelectPhoneContacts.setVisibility(View.GONE);
                        etPhone.setEnabled(false);
                        etPhone.setTextColor(getResources().getColor(R.color.text_hint));

                        btnDelete.setText(R.string.contacts_opt_remove);
                        btnDelete.setTextColor(getResources().getColor(R.color.remind_text_color_default));
                        btnDelete.setVisibility(View.VISIBLE);
                        break;
                }
            }

        } else {
            // Read-only view: empty short numbers show a not-set label in the disabled fields, and
            // delete is offered only when the contact is the current user, letting a member leave
            // the watch.
            ivSelectPhoneContacts.setVisibility(View.GONE);

            if (TextUtils.isEmpty(contactsInfo.getShortNumber())) {
                etShortNumber.setText(R.string.contacts_no_set);
            }
            if (TextUtils.isEmpty(contactsInfo.getShortNumber2())) {
                etShortNumber2.setText(R.string.contacts_no_set);
            }
            ivAddPhone2.setVisibility(View.GONE);
            llAddPhone2.setVisibility(View.GONE);
            if (AppManager.getInstance().getUserModel().getUser().getId().equals(contactsInfo.getUserId())) { // 不可以编辑联系人信息页面,可以删除自己
                btnDelete.setVisibility(View.VISIBLE);
                btnDelete.setText(R.string.contacts_opt_remove_user);
                btnDelete.setTextColor(getResources().getColor(R.color.remind_text_color_default));
            } else {
                btnDelete.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Toggles all inputs together: editing enables fields in the normal colour, shows the
     * permission switch icons and hides the on/off labels, while read-only does the reverse, so
     * exactly one of each icon/label pair is visible.
     */
    private void setFieldsEnabled(boolean enable) {
        etName.setEnabled(enable);
        etPhone.setEnabled(enable);
        etShortNumber.setEnabled(enable);
        etPhone2.setEnabled(enable);
        etShortNumber2.setEnabled(enable);

        int textColorId = enable ? R.color.contacts_name
                : R.color.text_hint;
        etName.setTextColor(getResources().getColor(textColorId));
        etPhone.setTextColor(getResources().getColor(textColorId));
        etShortNumber.setTextColor(getResources().getColor(textColorId));
        etPhone2.setTextColor(getResources().getColor(textColorId));
        etShortNumber2.setTextColor(getResources().getColor(textColorId));

        int visibility = enable ? View.VISIBLE : View.GONE;
        ivHaveAuthorityNormal.setVisibility(visibility);
        ivHaveAuthorityEmergency.setVisibility(visibility);
        ivAutoAnswer.setVisibility(visibility);
        ivHaveAuthorityMonitor.setVisibility(visibility);
        ivHaveAuthorityRemoteShoot.setVisibility(visibility);
        ivHaveAuthorityRemoteRecord.setVisibility(visibility);

        visibility = enable ? View.GONE : View.VISIBLE;
        tvHaveAuthorityNormalStatus.setVisibility(visibility);
        tvHaveAuthorityEmergencyStatus.setVisibility(visibility);
        tvAutoAnswerStatus.setVisibility(visibility);
        tvHaveAuthorityMonitorStatus.setVisibility(visibility);
        tvHaveAuthorityRemoteShootStatus.setVisibility(visibility);
        tvHaveAuthorityRemoteRecordStatus.setVisibility(visibility);
    }

    //选中联系人头像时的跳转
    public void onClickLlHeadImage(View view) {
        // Passes the current URL so the picker can start from it; the result comes back under
        // request code 25 in onActivityResult.
        Intent intent = new Intent(this, ContactHeadImageActivity.class);
        intent.putExtra("INTENT_KEY_CONTACT_HEAD_IMAGE_URL", headImageUrl);
        startActivityForResult(intent, 25);
    }

    public void onClickIvSelectPhoneContacts(View v) {
        // Stored before the launch because onActivityResult only receives the request code, not
        // which picker icon was tapped.
        selectPhoneView = v;

        // 选择通讯录
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // Opens the system phone-number picker; the chosen row's URI returns under request code
        // 30.
        startActivityForResult(intent, 30);
    }


    //跳转到短号说明页面
    public void onClickIvExplain(View view) {
        Intent intent = new Intent(this, ShortNumberExplainActivity.class);
        startActivity(intent);
    }

    public void onClickEtShortNumber(View v) {
        // Read-only screens ignore taps on short number fields.
        if (!editable) return;
        shortNumberView = v;

        // Both confirm buttons share this listener, so either one closes the dialog and hands the
        // typed text to onShortNumberEntered. The dialog caps input at 6 digits, matching the 2 to
        // 6 range checked there.
        CustomInputDialog.OnInputListener confirmListener = new CustomInputDialog.OnInputListener() {
            @Override
            public void onInput(DialogInterface dialog, String content) {
                dialog.dismiss();

                onShortNumberEntered(content);
            }
        };

        // 显示输入框“对话框”
        new CustomInputDialog.Builder(this)
                .setTitle(R.string.contact_short_number)
                .setHint(R.string.hyphen)
                .setMessage(R.string.contact_short_number_sub_title)
                .setMaxLength(6)
                .setInputText(((EditText) shortNumberView).getText().toString())
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setNegativeButton(R.string.common_confirm, confirmListener)
                .setPositiveButton(R.string.common_confirm, confirmListener)
                .setCancelButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
    }

    // 添加联系人电话2
    public void onClickLlAddPhone2(View v) {
        // Only reveals the second phone and short number rows; nothing is stored until the user
        // saves.
        ivAddPhone2 .setVisibility(View.GONE);
        llAddPhone2.setVisibility(View.GONE);

        llPhone2.setVisibility(View.VISIBLE);
        ivRemovePhone2.setVisibility(View.VISIBLE);
        llShortNumber2.setVisibility(View.VISIBLE);
    }

    // 联系人普通通话权限
    public void onClickIvSwitchNormal(View v) {
        // Normal and emergency switches move as a pair: emergency takes the normal switch's old
        // state and normal flips, so turning normal off turns emergency on. That move is refused
        // when emergency is already full, e.g. five other contacts with emergency calling.
        if (v.isSelected() && isEmergencyFull()) {
            ErrorDialogHelper.showErrorResId(this, R.string.contacts_normal_full);
        } else {
            ivHaveAuthorityEmergency.setSelected(v.isSelected());
            v.setSelected(!v.isSelected());
        }
    }

    // 联系人紧急通话权限
    public void onClickIvSwitchEmergency(View v) {
        // Mirror of the normal switch: turning emergency off is always allowed and turns normal
        // on, while turning it on is refused once isEmergencyFull reports the limit.
        if (v.isSelected() || !isEmergencyFull()) {
            ivHaveAuthorityNormal.setSelected(v.isSelected());
            v.setSelected(!v.isSelected());
        } else {
            ErrorDialogHelper.showErrorResId(this, R.string.contacts_emergency_full);
        }
    }

    //允许监听
    public void onClickIvSwitchMonitor(View v) {
        // Turning monitoring off is always allowed; turning it on is blocked when isMonitorFull
        // counts five other type 1 contacts with monitoring.
        if (v.isSelected() || !isMonitorFull()) {
            v.setSelected(!v.isSelected());
        } else {
            ErrorDialogHelper.showErrorResId(this, R.string.contacts_monitor_full);
        }
    }

    /**
     * Auto answer has no limit; only its selected state is flipped, and copyViewsToInfo turns it
     * into a time value.
     */
    public void onClickIvSwitchAutoAnswer(View v) {
        v.setSelected(!v.isSelected());
    }

    public void onClickBtnDeleteContacts(View v) {
        // When the shown contact is the admin, the button opens the manager transfer screen with
        // type 4 instead of any removal, and returns before a dialog is built.
        if (!TextUtils.isEmpty(adminUserId) && adminUserId.equals(contactsInfo.getUserId())) {
            // 开启，权限转移页面
            Intent intent = new Intent(this, WatchUnbindTransferManagerActivity.class);
            intent.putExtra("INTENT_KEY_TRANSFER_MANAGER_TYPE", 4);
            startActivity(intent);
            return;
        }

        String title = "";
        String content = "";
        final int removeType;

        // Picks the dialog text and removeType from the contact type: type 0 and unknown types use
        // 0, members (1) and temporary contacts (2) use 1; a member removing themselves gets a
        // separate message.
        int contactsType = contactsInfo.getContactsType();
        switch (contactsType) {
            // 删除手表被创建的联系人
            case 0:
                title = getString(R.string.contacts_opt_remove);
                content = getString(R.string.contacts_opt_remove_content);
                removeType = 0;
                break;

            // 删除手表成员
            case 1:
                title = getString(R.string.contacts_opt_remove_user);
                if (contactsInfo.getUserId().equals(AppManager.getInstance().getUserModel().getUser().getId())) {
                    content = getString(R.string.contacts_opt_remove_my_content);
                } else {
                    content = getString(R.string.contacts_opt_remove_user_content);
                }
                removeType = 1;
                break;

            // 删除临时联系人
            case 2:
                title = getString(R.string.contacts_opt_remove);
                content = getString(R.string.contacts_opt_remove_temp_content);
                removeType = 1;
                break;

            default:
                title = getString(R.string.contacts_opt_remove);
                content = getString(R.string.contacts_opt_remove_content);
                removeType = 0;
                break;
        }

        new CommonDialog.AlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(content)
                .setNegativeButton(R.string.common_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.contacts_opt_remove,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                // Only a removeType 0 contact under upload policy 0 is removed
                                // locally; every other case goes through sendRemoveRequest. Local
                                // removal sets setSuspendCache(true) and returns RESULT_OK so the
                                // caller can refresh.
                                if (removeType == 0 && uploadPolicy == 0) {
                                    AppManager.getInstance().getContactsModel().getContacts(uploadPolicy).remove(contactsInfo);

                                    // 设置联系人数据变化标示
                                    AppManager.getInstance().getContactsModel().setSuspendCache(true);

                                    setResult(RESULT_OK, null);
                                    finish();
                                } else {
                                    sendRemoveRequest(removeType);
                                }
                            }
                        })
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .show();

    }

    /**
     * Counts contacts with emergency calling, treating the current one as already on and skipping
     * its stored entry so it is not counted twice. Example: four others on gives 5, not full; five
     * others gives 6, which exceeds 5, so full. A null list leaves the count at 1.
     */
    private boolean isEmergencyFull() {

        List<ContactsInfo> contactsInfoList = AppManager.getInstance().getContactsModel().getContacts(uploadPolicy);

        // 当前联系人也计算在内
        int numberOfAllowList = 1;
        if (contactsInfoList != null) {
            for (ContactsInfo item : contactsInfoList) {
                if (!item.getId().equals(contactsId) && item.isHaveAuthorityEmergency()) {
                    ++numberOfAllowList;
                }
            }
        }

        // 最多限制5名紧急通话
        return numberOfAllowList > 5;
    }

    /**
     * Same count as isEmergencyFull, but only other type 1 contacts with monitoring are counted,
     * so monitoring on other contact types never fills the limit.
     */
    private boolean isMonitorFull() {
        List<ContactsInfo> contactsInfoList = AppManager.getInstance().getContactsModel().getContacts(uploadPolicy);

        // 当前联系人也计算在内
        int numberOfAllowList = 1;
        if (contactsInfoList != null) {
            for (ContactsInfo item : contactsInfoList) {
                if (!item.getId().equals(contactsId)
                        && item.isHaveAuthorityMonitor()
                        && item.getContactsType() == 1) {
                    ++numberOfAllowList;
                }
            }
        }

        // 最多限制5名允许监听
        return numberOfAllowList > 5;
    }

    // 判断当前输入的电话号码是否在当前联系人列表中已经存在
    private boolean isPhoneDuplicated(String phone) {
        //取出所有的联系人数据
        List<ContactsInfo> contactsInfoList = AppManager.getInstance().getContactsModel().getContacts(uploadPolicy);
        // Checks the number against both phone fields of every other contact; the current contact
        // is skipped so its own saved number never counts as a duplicate.
        if (contactsInfoList != null) {
            for (ContactsInfo item :contactsInfoList) {
                if (item.getId().equals(contactsId)) {
                    continue;
                }
                // 当前电话已经存在
                if (phone.equals(item.getPhone()) || phone.equals(item.getPhone2())) {
                    return true;
                }
            }
        }
        return false;
    }

    // 判断当前输入的名字是否在当前联系人列表中已经存在
    private boolean isNameDuplicated(String name) {
        // Exact, case-sensitive name match against every other contact; the caller passes a
        // trimmed name, while stored names are compared as they are.
        List<ContactsInfo> contacts = AppManager.getInstance().getContactsModel().getContacts(uploadPolicy);
        if (contacts != null) {
            for (ContactsInfo item : contacts) {
                if (item.getId().equals(contactsId)) {
                    continue;
                }

                if (item.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }


    //校验短号输入
    private void onShortNumberEntered(final String shortPhone) {
        //短号不为空时
        if (!TextUtils.isEmpty(shortPhone)) {
            //短号在规定范围外
            if (shortPhone.length() < 2 || shortPhone.length() > 6) {
                // Empty input skips these checks and clears the field; otherwise lengths outside 2
                // to 6 are rejected here, before any pattern check.
                ErrorDialogHelper.showCancelableDialog(
                        this,
                        R.string.contact_short_number_invalid,
                        R.string.contact_short_number_invalid_content,
                        R.string.common_i_get
                );
                return;
            }

            //短号不是3位，或者是相同/连续的数字时，显示确认对话框
            if ((shortPhone.length() != 3) || isAllSameDigit(shortPhone) || isAscendingDigits(shortPhone) || isDescendingDigits(shortPhone)) {
                // 确认短号的提示框
                SpannableString sp = new SpannableString(getString(R.string.contact_short_number_error_1, shortPhone));
                // 将短号高亮显示
                sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.input_text)),
                        0, shortPhone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Every length other than 3, and any three digits that repeat or run in sequence,
                // need confirmation: "25", "1234", "111", "123" and "321" ask first, while "258"
                // is written at once. The span colours the first shortPhone.length() characters of
                // the formatted message.
                new CommonDialog.AlertDialogBuilder(this)
                        .setTitle(R.string.tips_title)
                        .setMessage(sp)
                        .setPositiveButton(R.string.common_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The value is written only on confirmation; cancel leaves
                                        // the field as it was.
                                        setShortNumberText(shortPhone);
                                    }
                                })
                        .setNegativeButton(R.string.common_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .show();
            } else {
                setShortNumberText(shortPhone);
            }
        } else {
            // An empty entry clears whichever short number field opened the dialog.
            setShortNumberText("");
        }
    }

    /**
     * Writes into the field whose id matches shortNumberView; any other id is ignored, so
     * onClickEtShortNumber must have set shortNumberView first.
     */
    private void setShortNumberText(String shortPhone) {
        switch (shortNumberView.getId()) {
            case R.id.et_short_number:
                etShortNumber.setText(shortPhone);
                break;
            case R.id.et_short_number_2:
                etShortNumber2.setText(shortPhone);
                break;
            default:
                break;
        }
    }

    /**
     * True when each character equals its neighbour, e.g. "777"; a one-character string is also
     * true, but such input is rejected before this runs.
     */
    private boolean isAllSameDigit(String shortPhone) {
        for (int i = 0; i < shortPhone.length() - 1; i++) {
            if (shortPhone.charAt(i) != shortPhone.charAt(i + 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares character codes, so each digit must be exactly one more than the one before: "345"
     * is true, "346" false, and "90" false because '9' + 1 is ':'.
     */
    private boolean isAscendingDigits(String shortPhone) {
        for (int i = 0; i < shortPhone.length() - 1; i++) {
            if (shortPhone.charAt(i) + 1 != shortPhone.charAt(i + 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same test downward: "543" is true and "531" false.
     */
    private boolean isDescendingDigits(String shortPhone) {
        for (int i = 0; i < shortPhone.length() - 1; i++) {
            if (shortPhone.charAt(i) - 1 != shortPhone.charAt(i + 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure with a dialog; only a full
     * pass reaches saveContact, possibly after the duplicate-name or 00 prefix prompts.
     */
    private void validateAndSave() {
        int contactsType = contactsInfo.getContactsType();
        // The call-permission check below depends on isShowAutoAnswerPersonally; when that flag is
        // off, a contact may be saved with both call switches off.
        boolean isHaveAuthorityEmergency = AppManager.getInstance().getWatchSkinModel().isShowAutoAnswerPersonally(this);
        // 普通/紧急通话权限至少开启一项
        if (isHaveAuthorityEmergency && !ivHaveAuthorityNormal.isSelected() && !ivHaveAuthorityEmergency.isSelected()) {
            ErrorDialogHelper.showCancelableDialog(this, R.string.default_title, R.string.contact_tips, R.string.contact_phone_is_equal_button);
            return;
        }

        // 如果这个姓名为空,弹出提示
        final String name = etName.getText().toString().trim();
        // The name is trimmed before the empty test, so a name of only spaces fails here;
        // copyViewsToInfo also saves the trimmed form.
        if (TextUtils.isEmpty(name)) {
            ErrorDialogHelper.showCancelableDialog(this, R.string.default_title, R.string.contact_name_error1, R.string.common_i_know);
            return;
        }

        // 主电话
        final String phone = etPhone.getText().toString();
        // 短电话
        final String shortPhone = etShortNumber.getText().toString();

        final String phone2 = etPhone2.getText().toString();
        //副短电话
        final String shortPhone2 = etShortNumber2.getText().toString();

        // Only type 0 contacts must have a main phone of at least two characters; for members and
        // temporary contacts loadContactInfo locks the phone field.
        if (contactsType == 0) {
            //主电话为空
            if (TextUtils.isEmpty(phone)) {
                ErrorDialogHelper.showCancelableDialog(this, R.string.default_title, R.string.contact_phone_null, R.string.common_i_know);
                return;
            }
            //如果主电话不为空，但主电话「phone」小于2位
            if (phone.length() < 2) {
                ErrorDialogHelper.showCancelableDialog(this, R.string.default_title, R.string.contact_phone_error, R.string.common_i_know);
                return;
            }
        }

        //副电话为空且副短号不为空
        if (TextUtils.isEmpty(phone2) && !TextUtils.isEmpty(shortPhone2)) {
            // A second short number needs a second phone; the next check also rejects a second
            // phone of one character.
            ErrorDialogHelper.showCancelableDialog(this, R.string.default_title, R.string.contact_phone_null, R.string.common_i_know);
            return;
        }
        //如果副电话不为空，但副电话「phone2」小于2位
        if (!TextUtils.isEmpty(phone2) && phone2.length() < 2) {
            ErrorDialogHelper.showCancelableDialog(this, R.string.default_title, R.string.contact_phone_error, R.string.common_i_know);
            return;
        }
        //主电话和副号码相同
        if (phone.equals(phone2)) {
            // Equal strings include two empty ones, so a save with both phone fields empty stops
            // here.
            ErrorDialogHelper.showCancelableDialog(this, R.string.default_title, R.string.contact_phone_is_equal, R.string.contact_phone_is_equal_button);
            return;
        }
        //如果手表被创建的联系人
        if (contactsType == 0) {
            //判断当前输入的电话号码是否在当前联系人列表中已经存在，且副电话为空
            if (isPhoneDuplicated(phone) && TextUtils.isEmpty(phone2)) {
                // For type 0, a main phone already used by another contact is rejected, with a
                // different message depending on whether a second phone was entered.
                ErrorDialogHelper.showCancelableDialog(this, R.string.default_title, R.string.contact_phone_is_exist, R.string.contact_phone_is_equal_button);
                return;
            } else if (isPhoneDuplicated(phone)) {
                ErrorDialogHelper.showCancelableDialog(this, R.string.default_title, R.string.contact_phone_is_equal_exist, R.string.contact_phone_is_equal_button);
                return;
            }
        }
        //如果副电话不为空，副号码是否在当前联系人列表中已经存在
        if (!TextUtils.isEmpty(phone2) && isPhoneDuplicated(phone2)) {
            // The second phone is checked against all other contacts for every contact type.
            ErrorDialogHelper.showCancelableDialog(this, R.string.default_title, R.string.contact_phone_is_exist2, R.string.contact_phone_is_equal_button);
            return;
        }
        //判断当前输入的名字是否在当前联系人列表中已经存在
        if (isNameDuplicated(name)) {

            // A duplicate name is a warning, not an error: OK continues to the 00 prefix check and
            // then saveContact, while modify closes the dialog and keeps editing.
            // setCancelable(false) forces one of the two choices.
            new CommonDialog.AlertDialogBuilder(this)
                    .setCancelable(false)
                    .setTitle(R.string.default_title)
                    .setMessage(R.string.contact_name_already_exists)
                    .setNegativeButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            // Same 00 prefix prompt as at the end of this method, repeated here
                            // because this path returns early.
                            if (phone.startsWith("00") || phone2.startsWith("00")) {
                                new CommonDialog.AlertDialogBuilder(ContactsSetActivity.this)
                                        .setTitle(R.string.default_title)
                                        .setMessage(R.string.contact_phone_error2)
                                        .setPositiveButton(R.string.common_modify,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                        .setNegativeButton(R.string.common_ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        dialog.dismiss();

                                                        saveContact();
                                                    }
                                                })
                                        .show();
                            } else {
                                saveContact();
                            }
                        }
                    })
                    .setPositiveButton(R.string.common_modify, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .show();
            return;
        }
        // A number starting with 00 asks for confirmation; its OK button still saves, only modify
        // returns to editing.
        if (phone.startsWith("00") || phone2.startsWith("00")) {
            new CommonDialog.AlertDialogBuilder(ContactsSetActivity.this)
                    .setTitle(R.string.default_title)
                    .setMessage(R.string.contact_phone_error2)
                    .setPositiveButton(R.string.common_modify,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(R.string.common_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();

                                    saveContact();
                                }
                            })
                    .show();
        } else {
            saveContact();
        }
    }

    /**
     * An existing contact without changes just closes the screen; otherwise new and edited
     * contacts follow the upload policy.
     */
    private void saveContact() {
        // 如果是新增，或者联系人有变化
        if (contactsId.equals("-1") || hasChanges()) {
            if (contactsId.equals("-1")) {
                // New contacts are filled in directly on contactsInfo, the object findContact
                // returned, before being added or uploaded.
                copyViewsToInfo(contactsInfo);

                // Under policy 1 the screen closes only when sendUpdateRequest reports success;
                // under policy 0 the contact is added to the local list, the cache is marked and
                // the screen closes at once.
                if (uploadPolicy == 1) {
                    // 上传到云端
                    sendUpdateRequest(contactsInfo);
                } else {
                    // 仅更新本地缓存
                    AppManager.getInstance().getContactsModel().getContacts(uploadPolicy).add(contactsInfo);

                    //设置联系人数据变化标示
                    AppManager.getInstance().getContactsModel().setSuspendCache(true);

                    setResult(RESULT_OK, null);
                    finish();
                }
            } else {
                // 上传到云端时使用副本，成功前不修改原数据
                if (uploadPolicy == 1) {
                    // Edits under policy 1 go into a copy, so contactsInfo stays as loaded and
                    // hasChanges still works if the request fails and the user tries again.
                    ContactsInfo newOneClone = new ContactsInfo(contactsInfo);
                    copyViewsToInfo(newOneClone);
                    sendUpdateRequest(newOneClone);
                } else {
                    // Local edits modify contactsInfo in place and mark the cache as changed.
                    copyViewsToInfo(contactsInfo);
                    AppManager.getInstance().getContactsModel().setSuspendCache(true);

                    setResult(RESULT_OK, null);
                    finish();
                }
            }
        } else {
            finish();
        }
    }

    /**
     * Copies every widget value into the given contact; the name is trimmed as in validateAndSave,
     * and the auto-answer switch becomes 10 when on or -1 when off.
     */
    private void copyViewsToInfo(ContactsInfo contactsInfoDest) {
        contactsInfoDest.setHeadImageUrl(headImageUrl);
        contactsInfoDest.setName(etName.getText().toString().trim());
        contactsInfoDest.setPhone(etPhone.getText().toString());
        contactsInfoDest.setShortNumber(etShortNumber.getText().toString());
        contactsInfoDest.setPhone2(etPhone2.getText().toString());
        contactsInfoDest.setShortNumber2(etShortNumber2.getText().toString());

        contactsInfoDest.setIsHaveAuthorityNormal(ivHaveAuthorityNormal.isSelected());
        contactsInfoDest.setIsHaveAuthorityEmergency(ivHaveAuthorityEmergency.isSelected());
        contactsInfoDest.setIsHaveAuthorityMonitor(ivHaveAuthorityMonitor.isSelected());
        contactsInfoDest.setAutoAnswerTime(ivAutoAnswer.isSelected() ? 10 : -1);
        contactsInfoDest.setIsHaveAuthorityRemoteShoot(ivHaveAuthorityRemoteShoot.isSelected());
        contactsInfoDest.setIsHaveAuthorityRemoteRecord(ivHaveAuthorityRemoteRecord.isSelected());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers and results without data are ignored for both request codes.
        if (data == null || (resultCode != RESULT_OK)) return;

        switch (requestCode) {
            // The head image picker returns its URL under the same key it was given; storing it in
            // headImageUrl makes hasChanges see the new picture.
            case 25: // 回传好友头像地址
                headImageUrl = data.getStringExtra("INTENT_KEY_CONTACT_HEAD_IMAGE_URL");
                Glide.with(this).load(headImageUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.mipmap.icon_vr_contacts).into(ivHeadImage);
                break;
            case 30: // 回传通讯录
                // Without a URI there is no row to read, so the pick is dropped.
                if (data.getData() == null) return;

                ContentResolver resolver = getContentResolver();
                try {
                    // Reads the picked phone row; once the cursor is open, the finally block
                    // closes it on every path, including when reading the column throws.
                    Cursor cursor = resolver.query(data.getData(), null, null, null, null);
                    if (cursor != null) {
                        try {
                        if (cursor.moveToFirst()) {
                            String phone2 = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // selectPhoneView chooses the target field, and setText then runs that
                            // field's normalizePhone watcher.
                            switch (selectPhoneView.getId()) {
                                case R.id.iv_select_phone_contacts:
                                    etPhone.setText(phone2);
                                    break;
                                case R.id.iv_select_phone_contacts_2:
                                    etPhone2.setText(phone2);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // A query that returns no row tells the user the contact was not
                            // found.
                            ConfirmDialogHelper.show(this, getString(R.string.contacts_not_found), null, null);
                        }
                        } finally {
                            cursor.close();
                        }
                    }
                } catch (Exception e) {
                    // Any exception while querying or reading the row ends in the no-permission
                    // dialog instead of leaving the screen.
                    new CommonDialog.AlertDialogBuilder(this)
                            .setTitle(R.string.default_title)
                            .setMessage(R.string.contacts_no_permission)
                            .setPositiveButton(R.string.common_i_get, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(true)
                            .show();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Unsaved edits only prompt when the screen is editable; exit drops them, while OK runs
        // the same validation as the save button and may stop on a dialog instead of closing.
        if (editable && hasChanges()) {
            String message;
            if (contactsId.equals("-1")) {
                message = getString(R.string.back_add_change_contact_confirm);
            } else {
                message = getString(R.string.back_change_contact_confirm);
            }

            new CommonDialog.AlertDialogBuilder(this)
                    .setTitle(R.string.default_title)
                    .setMessage(message)
                    .setNegativeButton(R.string.common_exit,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();

                                    finish();
                                }
                            })
                    .setPositiveButton(R.string.common_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    validateAndSave();
                                }
                            })
                    .show();
        } else {
            finish();
        }
    }

    // 判断联系人是否改变
    private boolean hasChanges() {
        // Field-by-field comparison of the widgets with contactsInfo; the name is trimmed as in
        // copyViewsToInfo, and auto answer compares the switch with whether the stored time is
        // zero or more.
        return !headImageUrl.equals(contactsInfo.getHeadImageUrl())
                || !etName.getText().toString().trim().equals(contactsInfo.getName())
                || !etPhone.getText().toString().equals(contactsInfo.getPhone())
                || !etShortNumber.getText().toString().equals(contactsInfo.getShortNumber())
                || !etPhone2.getText().toString().equals(contactsInfo.getPhone2())
                || !etShortNumber2.getText().toString().equals(contactsInfo.getShortNumber2())
                || ivHaveAuthorityNormal.isSelected() != contactsInfo.isHaveAuthorityNormal()
                || ivHaveAuthorityEmergency.isSelected() != contactsInfo.isHaveAuthorityEmergency()
                || ivHaveAuthorityMonitor.isSelected() != contactsInfo.isHaveAuthorityMonitor()
                || ivHaveAuthorityRemoteShoot.isSelected() != contactsInfo.isHaveAuthorityRemoteShoot()
                || ivHaveAuthorityRemoteRecord.isSelected() != contactsInfo.isHaveAuthorityRemoteRecord()
                || ivAutoAnswer.isSelected() != (contactsInfo.getAutoAnswerTime() >= 0);
    }

    // ===========================================================
    // region 发送请求
    // ===========================================================

    // 上传手表联系人
    private void sendUpdateRequest(ContactsInfo newOne) {
        // Sends the contact through the contacts model; the callback is registered before
        // saveContact starts the request so no state change is missed.
        final TokenRequest request = new TokenRequest();

        request.requestCallbacks.add(new RequestStep() {
            @Override
            public void execute() {
                // Each callback run either shows the loading dialog while the request is in the
                // Getting state or, once done, dismisses it and handles the result; other states
                // do nothing.
                if (request.requestState == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(ContactsSetActivity.this, loadingDialog);
                    return;
                }

                if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    // Result code 10000 counts as success; the screen returns RESULT_OK and
                    // closes.
                    if (request.resultCode == 10000) {
                        setResult(RESULT_OK, null);
                        finish();
                    } else {
                        // Codes known to getErrorMessage get its formatted message with the code
                        // appended in brackets, e.g. a message followed by "[32201]"; any other
                        // code falls back to the generic error dialog showing the code.
                        String details = getErrorMessage(request.resultCode, request.resultData);

                        if (!TextUtils.isEmpty(details)) {
                            new CommonDialog.AlertDialogBuilder(ContactsSetActivity.this)
                                    .setTitle(R.string.contact_device_upload_contacts_failed)
                                    .setMessage(details + String.format("[%1$s]", String.valueOf(request.resultCode)))
                                    .setPositiveButton(R.string.common_i_get, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            ErrorDialogHelper.showErrorCode(ContactsSetActivity.this, R.string.contact_device_upload_contacts_failed, request.resultCode);
                        }
                    }
                }
            }
        });

        // For edits under policy 1 this receives the copy made in saveContact; for new contacts,
        // contactsInfo itself.
        AppManager.getInstance().getContactsModel().saveContact(request, newOne);
    }


    private void sendRemoveRequest(final int removeType) {
        // Same request and callback pattern as sendUpdateRequest, for removing the contact with
        // the removeType chosen in onClickBtnDeleteContacts.
        final TokenRequest request = new TokenRequest();

        request.requestCallbacks.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.requestState == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(ContactsSetActivity.this, loadingDialog);
                    return;
                }

                if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    if (request.resultCode == 10000) {
                        String userId = AppManager.getInstance().getUserModel().getUser().getId();
                        // 删除的是自己时，回到首页
                        if (userId.equals(contactsInfo.getUserId())) {
                            // When the current user removed themselves, the current watch is
                            // dropped from the watch list and the user goes to MainActivity; with
                            // CLEAR_TOP and SINGLE_TOP, a MainActivity already in the task is
                            // reused and the activities above it are finished.
                            AppManager.getInstance().getWatchManagerModel().removeWatchFromList(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
                            Intent intent = new Intent(ContactsSetActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        } else {
                            setResult(RESULT_OK, null);
                            finish();
                        }
                    } else {
                        ErrorDialogHelper.showErrorCode(ContactsSetActivity.this, R.string.default_title, request.resultCode);
                    }
                }
            }
        });

        // Passes contactsId, removeType and the upload policy to the contacts model, which starts
        // the request.
        AppManager.getInstance().getContactsModel().deleteContact(request, contactsId, removeType, uploadPolicy);
    }

    /**
     * Maps four result codes to limit messages filled with the integer stored under "limit" in the
     * result data; every other code returns an empty string, which sendUpdateRequest treats as
     * having no specific message.
     */
    private String getErrorMessage(int code, OurRequest.TypedMap<String, Object> dict) {
        switch (code) {
            case 32201:
                return String.format(getString(R.string.device_watch_member_is_too_many), ((Integer) dict.get("limit")).intValue());
            case 32203:
                return String.format(getString(R.string.device_monitor_member_is_too_many), ((Integer) dict.get("limit")).intValue());
            case 32204:
                return String.format(getString(R.string.device_emergency_phone_is_too_many), ((Integer) dict.get("limit")).intValue());
            case 32205:
                return String.format(getString(R.string.device_phone_is_too_many), ((Integer) dict.get("limit")).intValue());
        }

        return "";
    }

    /**
     * Members (type 1) read as admin only when adminUserId matches their user id, otherwise as
     * general member; type 2 is temporary; any other type, including 0, falls through to the
     * unknown label.
     */
    private String getRelationLabel() {
        int contactsType = contactsInfo.getContactsType();
        switch (contactsType) {
            case 1:
                // APP添加的手表成员
                if (TextUtils.isEmpty(adminUserId) || !adminUserId.equals(contactsInfo.getUserId())) {
                    return getString(R.string.device_watch_general_member);
                } else {
                    return getString(R.string.device_watch_admin);
                }

            case 2:
                // 临时成员
                return getString(R.string.device_watch_temp_member);
        }

        // 自定义的手表联系人
        return getString(R.string.device_watch_unknown_member);
    }

}
