// Stand-in for the app's Alipay payment module (a billing service, not served here): never pays.
// pay() only tells the user that payment is unavailable; the callback it is given never fires.
package com.elbelio.photo.pay.alipay;

import android.app.Activity;
import android.widget.Toast;

public class AliPay {

    public interface PayCallback {
        void onPaySuccess();
    }

    private final Activity activity;
    private PayCallback callback;

    public AliPay(Activity activity, String rsaPrivate, String partner, String seller, String title,
                  String orderId, String price) {
        this.activity = activity;
    }

    public void pay() {
        Toast.makeText(activity, "支付暂不可用", Toast.LENGTH_SHORT).show();
    }

    public void setCallback(PayCallback callback) {
        this.callback = callback;
    }
}
