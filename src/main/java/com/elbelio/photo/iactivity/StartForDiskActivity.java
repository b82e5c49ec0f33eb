/*
 * Entry screen that branches on whether a password value is stored. With none, it shows three
 * buttons that open password setup, password login or phone-code login, and it stays open under
 * them. With a password, it opens CipherDiskActivity or CalcActivity according to the stored lock
 * type and finishes at once. A static instance exposes the live screen to other code.
 */
package com.elbelio.photo.iactivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.elbelio.photo.R;
import com.elbelio.photo.iapplication.AppConstants;

/**
 * 启动界面：未设置密码时提供设置密码/登录入口，已设置密码时打开伪装界面
 */
public class StartForDiskActivity extends BaseActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance can return null and callers must
     * check for it.
     */
    private static StartForDiskActivity instance;

    private Button setPwdButton;
    private Button pwdLoginButton;
    private Button phoneLoginButton;

    public static StartForDiskActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned on both branches, including the one that finishes right away.
        instance = this;

        String password = mPreferences.getString(AppConstants.KEY_PASSWORD, "");
        if (TextUtils.isEmpty(password)) {
            // 未设置密码，停留在此界面，设置或登录成功后由对应界面关闭
            setContentView(R.layout.activity_start_for_disk);
            initViews();
            setListeners();
        } else {
            // 已设置密码，打开选择的伪装界面
            Intent intent = new Intent();
            // Lock type 0, which is also the default when nothing is stored, opens
            // CipherDiskActivity; any other value opens CalcActivity.
            if (mPreferences.getInt(AppConstants.KEY_LOCK_TYPE, 0) == 0) {
                intent.setClass(mContext, CipherDiskActivity.class);
            } else {
                intent.setClass(mContext, CalcActivity.class);
            }
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    private void initViews() {
        setPwdButton = (Button) findViewById(R.id.btn_start_set_pwd);
        pwdLoginButton = (Button) findViewById(R.id.btn_start_pwd_login);
        phoneLoginButton = (Button) findViewById(R.id.btn_start_phone_login);
    }

    private void setListeners() {
        setPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 设置密码
                Intent intent = new Intent(mContext, CipherDiskActivity.class);
                // The intent_type values 0, 1 and 2 tell the opened screens which entry was used.
                // This screen is not finished, so back returns here.
                intent.putExtra("intent_type", 0);
                startActivity(intent);
            }
        });

        pwdLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 已有密码登录
                Intent intent = new Intent(mContext, CipherDiskActivity.class);
                intent.putExtra("intent_type", 1);
                startActivity(intent);
            }
        });

        phoneLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 手机验证码登录
                Intent intent = new Intent(mContext, PhoneNumActivity.class);
                intent.putExtra("intent_type", 2);
                startActivity(intent);
            }
        });
    }
}
