/*
 * Loads the URL from intent_url into a JavaScript-enabled WebView, keeps link navigation inside it
 * and copies each page title into the toolbar. Back, from either the toolbar or the hardware key,
 * first steps back through the page history and closes the screen only when there is none left.
 */
package com.elbelio.photo.iactivity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elbelio.photo.R;

/**
 * 网页界面，显示 intent_url
 */
public class WebViewActivity extends BaseActivityForPrivacy {

    protected WebView webView;
    protected String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        url = getIntent().getStringExtra("intent_url");
        initViews();
        setListeners();
        // A missing extra leaves a blank page instead of failing.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    private void initViews() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        webView = (WebView) findViewById(R.id.wv_content);
        webView.getSettings().setJavaScriptEnabled(true);
        // 链接在本页面内打开
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // 标题取网页标题
                toolbar_title.setText(title);
            }
        });
    }

    private void setListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 有历史记录时先在网页内后退
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
