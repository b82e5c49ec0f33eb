/*
 * Lets the user type feedback and send it. The toolbar's right button trims the text and refuses
 * empty input with a toast. Otherwise it posts the text with the user id, a timestamp and a token
 * built from both. The reply is read as JSON: a positive code finishes the screen with RESULT_OK,
 * a reply that fails to parse shows the connection error, and any other code shows the server's
 * des text when there is one.
 */
package com.elbelio.photo.iactivity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.elbelio.photo.R;
import com.elbelio.photo.iutil.DialogUtils;
import com.elbelio.photo.iutil.HttpUtils;
import com.elbelio.photo.iutil.KeyBuilder;
import com.elbelio.photo.iutil.TextCallback;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 添加反馈界面
 */
public class AdviceActivity extends BaseActivityForPrivacy {

    private EditText adviceEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        initViews();
        setListeners();
    }

    private void initViews() {
        toolbar_title.setText(R.string.advice_title);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setText(R.string.advice_submit);
        toolbar_tv_right.setVisibility(View.VISIBLE);
        adviceEdit = (EditText) findViewById(R.id.et_advice);
    }

    private void setListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow sends a synthetic back key press through onKeyDown, so it takes
                // the same path as the hardware back key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trim makes input with only whitespace count as empty.
                String content = adviceEdit.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    DialogUtils.showToast(mContext, R.string.advice_empty);
                    return;
                }
                addAdvice(content);
            }
        });
    }

    /**
     * 提交反馈
     */
    private void addAdvice(String content) {
        // The same millisecond value feeds both timestamp and token, so both must come from this
        // one reading.
        long time = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", mUserId);
        params.put("timestamp", "" + time);
        params.put("token", KeyBuilder.buildToken(time + "", mUserId));
        params.put("content", content);
        HttpUtils.post(mContext, "XMAddAdvice.ashx", params, new TextCallback() {
            @Override
            public void onResult(String result) {
                // -999 survives only when new JSONObject throws, including on a null result,
                // because optInt below always returns a value once parsing succeeds.
                int code = -999;
                String des = "";
                try {
                    JSONObject json = new JSONObject(result);
                    // A parsed reply without code counts as 1. For example, an empty JSON object
                    // finishes the screen as a success.
                    code = json.optInt("code", 1);
                    des = json.optString("des");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (code > 0) {
                    setResult(RESULT_OK);
                    finish();
                } else if (code == -999) {
                    DialogUtils.showMessage(mContext, R.string.connct_error);
                } else if (!TextUtils.isEmpty(des)) {
                    DialogUtils.showMessage(mContext, des);
                }
            }
        });
    }
}
