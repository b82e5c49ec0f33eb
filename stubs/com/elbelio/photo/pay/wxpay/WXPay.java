// Stand-in for the app's WeChat payment module (a billing service, not served here): never pays.
// start() only tells the user that payment is unavailable; onPaySuccess fires only when a test calls
// the callback it reads through getCallback().
package com.elbelio.photo.pay.wxpay;

import android.app.Activity;
import android.widget.Toast;

public class WXPay {

    public interface PayCallback {
        void onPaySuccess();
    }

    private static PayCallback callback;

    private final Activity activity;

    public WXPay(Activity activity, String partner, String key, String title, String orderId,
                 String priceFen, boolean flag) {
        this.activity = activity;
    }

    public static void setCallback(PayCallback payCallback) {
        callback = payCallback;
    }

    public static PayCallback getCallback() {
        return callback;
    }

    public void start() {
        Toast.makeText(activity, "支付暂不可用", Toast.LENGTH_SHORT).show();
    }
}
