/*
 * Reuses the WebViewActivity page for help and adds two feedback entry points: the toolbar's
 * right-hand text opens MyFeedBackActivity, and the add-feedback bar opens AdviceActivity.
 */
package com.elbelio.photo.iactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.elbelio.photo.R;

/**
 * 帮助与反馈页面
 */
public class HelpAndFeedbackActivity extends WebViewActivity {

    private LinearLayout addFeedbackLayout;
    @Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews must run before setListeners, because setListeners attaches a click handler to
        // addFeedbackLayout, which initViews looks up; toolbar_tv_right comes from the parent and
        // is ready after super.onCreate.
        initViews();
        setListeners();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // 标题栏按钮修改
        toolbar_tv_right.setText(R.string.my_feedback);
        toolbar_tv_right.setVisibility(View.VISIBLE);
        addFeedbackLayout = (LinearLayout) findViewById(R.id.ll_add_feedback);
        // Both the toolbar text and the feedback bar are set to VISIBLE here instead of relying on
        // what the inherited layout declares.
        addFeedbackLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 设置监听器
     */
    private void setListeners() {
        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
           
            public void onClick(View v) {
                // 跳转我的反馈页面
                Intent intent = new Intent(mContext, MyFeedBackActivity.class);
                startActivity(intent);
            }
        });

        addFeedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
           
            public void onClick(View v) {
                // 跳转添加反馈页面
                Intent intent = new Intent(mContext, AdviceActivity.class);
                startActivity(intent);
            }
        });
    }

}
