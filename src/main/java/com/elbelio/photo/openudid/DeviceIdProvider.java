/*
 * Returns a per-device identifier. It uses the platform ANDROID_ID when that is non-empty;
 * otherwise it generates a random UUID once and keeps it in app-private preferences, so later
 * calls return the same value.
 */
package com.elbelio.photo.openudid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.elbelio.photo.iapplication.MyApplication;

import java.util.UUID;

/**
 * 设备唯一标识：ANDROID_ID；取不到时生成一个随机UUID，保存一次后一直使用
 */
public class DeviceIdProvider {

    private static final String PREF_DEVICE_ID = "device_id";

    /**
     * Synchronized so that two threads which both find no ANDROID_ID and no stored value cannot
     * each generate and store a different UUID.
     */
    public static synchronized String getDeviceId() {
        Context context = MyApplication.getContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        id = prefs.getString(PREF_DEVICE_ID, "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_ID, id).commit();
        }
        return id;
    }
}
