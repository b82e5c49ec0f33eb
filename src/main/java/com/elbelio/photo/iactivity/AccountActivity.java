/*
 * Builds the account tab: rows that open other screens, and five check boxes bound to preference
 * keys. onCreate finds the views and wires the listeners once. onResume reloads every check box,
 * the fake password label and the bound phone number from preferences, so changes made on other
 * screens show when the user returns. Toggling a box writes its key at once. The phone row returns
 * its number through onActivityResult, which stores and shows it.
 */
package com.elbelio.photo.iactivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbelio.photo.R;
import com.elbelio.photo.iapplication.AppConstants;

/**
 * 帐号 Tab 界面：各功能入口及设置开关
 */
public class AccountActivity extends BaseActivityForPrivacy implements View.OnClickListener {

    /**
     * Ties the phone screen's result back to onActivityResult. Both the launch and the check must
     * use this constant.
     */
    private static final int REQUEST_PHONE = 121;
    /**
     * Preference key for the bound number. An empty value means no number is bound.
     */
    private static final String KEY_PHONE_NUM = "phone_num";
    private static final String HELP_URL = "http://vault-app.example/help.html";

    private LinearLayout vipLayout;
    private LinearLayout phoneLayout;
    private LinearLayout changePwdLayout;
    private LinearLayout fakePwdLayout;
    private LinearLayout captureLayout;
    private LinearLayout appnameLayout;
    private LinearLayout notepadLayout;
    private LinearLayout msgBoardLayout;
    private LinearLayout helpLayout;
    private TextView phoneLabelText;
    private TextView phoneText;
    private TextView fakePwdText;

    private CheckBox openShootCheck;
    private CheckBox delPicCheck;
    private CheckBox shakeCheck;
    private CheckBox captureCheck;
    private CheckBox calcCheck;

    /**
     * Replaced from preferences on every resume and after a successful phone result.
     */
    private String phoneNum = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        initViews();
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 读取设置
        openShootCheck.setChecked(mPreferences.getBoolean("is_open_shoot", false));
        delPicCheck.setChecked(mPreferences.getBoolean("is_del_pic", false));
        shakeCheck.setChecked(mPreferences.getBoolean("shake_to_calc", false));
        captureCheck.setChecked(mPreferences.getBoolean("intent_is_capture", false));
        // Checked only when the stored lock type is 1. Any other value, including the default 0,
        // shows the box unchecked.
        calcCheck.setChecked(mPreferences.getInt(AppConstants.KEY_LOCK_TYPE, 0) == 1);

        // 诱骗密码未设置时为设置，否则为修改
        if (TextUtils.isEmpty(mPreferences.getString(AppConstants.KEY_FAKE_PASSWORD, ""))) {
            fakePwdText.setText(R.string.account_set_fake_pwd);
        } else {
            fakePwdText.setText(R.string.account_change_fake_pwd);
        }

        // Read on every resume, so a number saved by another screen also shows here.
        phoneNum = mPreferences.getString(KEY_PHONE_NUM, "");
        showPhoneNum();
    }

    /**
     * Must run after setContentView, because each findViewById here searches the layout that call
     * installs.
     */
    private void initViews() {
        toolbar_title.setText(R.string.tab_account);

        vipLayout = (LinearLayout) findViewById(R.id.ll_account_vip);
        phoneLayout = (LinearLayout) findViewById(R.id.ll_account_phone);
        changePwdLayout = (LinearLayout) findViewById(R.id.ll_account_change_pwd);
        fakePwdLayout = (LinearLayout) findViewById(R.id.ll_account_fake_pwd);
        captureLayout = (LinearLayout) findViewById(R.id.ll_account_capture);
        appnameLayout = (LinearLayout) findViewById(R.id.ll_account_appname);
        notepadLayout = (LinearLayout) findViewById(R.id.ll_account_notepad);
        msgBoardLayout = (LinearLayout) findViewById(R.id.ll_account_msgboard);
        helpLayout = (LinearLayout) findViewById(R.id.ll_account_help);
        phoneLabelText = (TextView) findViewById(R.id.tv_account_phone_label);
        phoneText = (TextView) findViewById(R.id.tv_account_phone);
        fakePwdText = (TextView) findViewById(R.id.tv_account_fake_pwd);

        openShootCheck = (CheckBox) findViewById(R.id.cb_account_open_shoot);
        delPicCheck = (CheckBox) findViewById(R.id.cb_account_del_pic);
        shakeCheck = (CheckBox) findViewById(R.id.cb_account_shake);
        captureCheck = (CheckBox) findViewById(R.id.cb_account_capture);
        calcCheck = (CheckBox) findViewById(R.id.cb_account_calc);
    }

    /**
     * All the rows share this activity's onClick, which dispatches on the view id.
     */
    private void setListeners() {
        vipLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        changePwdLayout.setOnClickListener(this);
        fakePwdLayout.setOnClickListener(this);
        captureLayout.setOnClickListener(this);
        appnameLayout.setOnClickListener(this);
        notepadLayout.setOnClickListener(this);
        msgBoardLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);

        openShootCheck.setOnCheckedChangeListener(new PrefCheckListener("is_open_shoot"));
        delPicCheck.setOnCheckedChangeListener(new PrefCheckListener("is_del_pic"));
        shakeCheck.setOnCheckedChangeListener(new PrefCheckListener("shake_to_calc"));
        captureCheck.setOnCheckedChangeListener(new PrefCheckListener("intent_is_capture"));
        // This box stores an int rather than a boolean, so it cannot use PrefCheckListener.
        calcCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 伪装界面：0 密码键盘，1 计算器
                mPreferences.edit().putInt(AppConstants.KEY_LOCK_TYPE, isChecked ? 1 : 0).commit();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // A new Intent is built for each click. Only the matching case fills it in and starts it.
        // An id with no case starts nothing.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.ll_account_vip:
                // VIP中心：1 开通 2 续费
                intent.setClass(mContext, VIPCenterFragmentActivty.class);
                // An mUserVip of 0 sends 1. Any other value, for example 1, sends 2.
                intent.putExtra("intent_buy_type", mUserVip == 0 ? 1 : 2);
                startActivity(intent);
                break;
            case R.id.ll_account_phone:
                // 绑定或更换手机号
                intent.setClass(mContext, PhoneNumActivity.class);
                intent.putExtra("intent_phonenum", phoneNum);
                // Started for a result so the number chosen there comes back through
                // onActivityResult under REQUEST_PHONE.
                startActivityForResult(intent, REQUEST_PHONE);
                break;
            case R.id.ll_account_change_pwd:
                intent.setClass(mContext, CipherDiskActivity.class);
                // This row passes intent_type 3. The fake password row passes 2 when no fake
                // password is stored and 4 otherwise, which matches the label chosen in onResume.
                intent.putExtra("intent_type", 3);
                startActivity(intent);
                break;
            case R.id.ll_account_fake_pwd:
                intent.setClass(mContext, CipherDiskActivity.class);
                if (TextUtils.isEmpty(mPreferences.getString(AppConstants.KEY_FAKE_PASSWORD, ""))) {
                    intent.putExtra("intent_type", 2);
                } else {
                    intent.putExtra("intent_type", 4);
                }
                startActivity(intent);
                break;
            case R.id.ll_account_capture:
                intent.setClass(mContext, CaptureRecordActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_account_appname:
                intent.setClass(mContext, ChangeAppnameActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_account_notepad:
                intent.setClass(mContext, NotepadActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_account_msgboard:
                intent.setClass(mContext, MsgBoardActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_account_help:
                intent.setClass(mContext, HelpAndFeedbackActivity.class);
                intent.putExtra("intent_url", HELP_URL);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen, or a result without data, leaves the stored number unchanged.
        if (requestCode == REQUEST_PHONE && resultCode == RESULT_OK && data != null) {
            // 绑定成功，保存并显示手机号
            phoneNum = data.getStringExtra("intent_phonenum");
            mPreferences.edit().putString(KEY_PHONE_NUM, phoneNum).commit();
            showPhoneNum();
        }
    }

    /**
     * Empty shows the bind prompt and clears the number text. Otherwise the label switches to the
     * change prompt and the number is shown.
     */
    private void showPhoneNum() {
        if (TextUtils.isEmpty(phoneNum)) {
            phoneLabelText.setText(R.string.bind_phonenum);
            phoneText.setText("");
        } else {
            phoneLabelText.setText(R.string.change_phonenum);
            phoneText.setText(phoneNum);
        }
    }

    /**
     * 开关变化时写入偏好设置
     */
    private class PrefCheckListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * The key this listener writes. One listener is created per check box in setListeners.
         */
        private final String key;

        PrefCheckListener(String key) {
            this.key = key;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // commit writes synchronously, so the new value is saved before the callback returns.
            mPreferences.edit().putBoolean(key, isChecked).commit();
        }
    }
}
