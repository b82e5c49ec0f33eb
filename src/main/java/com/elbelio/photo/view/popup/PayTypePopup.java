/*
 * Payment menu: ll_alipay always shows, and ll_wxpay shows only when wxPaySupport equals 1; clicks
 * on items go to the listener.
 */
package com.elbelio.photo.view.popup;

import android.content.Context;
import android.view.View;

import com.elbelio.photo.R;

/**
 * 支付方式弹框：支付宝；支持时(wxPaySupport == 1)还有微信支付
 */
public class PayTypePopup extends MenuPopup {

    public PayTypePopup(Context context, int wxPaySupport, View.OnClickListener listener) {
        super(context, R.layout.popup_pay_type, listener);
        bindItem(R.id.ll_alipay, true);
        bindItem(R.id.ll_wxpay, wxPaySupport == 1);
    }
}
