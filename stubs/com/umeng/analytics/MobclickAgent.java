// Stand-in for Umeng's analytics agent (not served by any registry here). Analytics is an outside
// service: this plain stand-in records and sends nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
