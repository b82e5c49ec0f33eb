/*
 * Keeps a static handle to the application and a list of open activities. On startup it selects a
 * per-user database and registers a stream loader for network images with Glide. The database
 * choice reads the stored user id from the pre_calc preferences: an empty id keeps LitePal's
 * default database, and any other id selects a database named after it. onTerminate finishes every
 * recorded activity.
 */
package com.elbelio.photo.iapplication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.elbelio.photo.iutil.GlideStreamLoader;

import org.litepal.LitePal;
import org.litepal.LitePalDB;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口：全局实例、打开的界面列表，初始化数据库、网络和图片加载
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate, which runs before any activity is created, so getInstance and getContext
     * are non-null in activity code.
     */
    private static MyApplication instance;

    /** 当前打开的界面 */
    private final List<Activity> activities = new ArrayList<>();

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // 数据库：已登录则使用该用户自己的库
        LitePal.initialize(this);
        SharedPreferences prefs = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        String userId = prefs.getString(AppConstants.KEY_USER_ID, "");
        if (!TextUtils.isEmpty(userId)) {
            // For example, user id 42 selects the database safe_db42.
            LitePal.use(LitePalDB.fromDefault("safe_db" + userId));
        }

        // 网络图片经自定义加载类读取，加密的缩略图和封面在这里解码
        Glide.get(this).register(GlideUrl.class, InputStream.class, new GlideStreamLoader.StreamLoaderFactory());
    }

    public void addActivity(Activity activity) {
        // Duplicates are kept, so adding the same activity twice needs two removals.
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 关闭所有打开的界面（界面里直接调用以退出应用）
     */
    @Override
    public void onTerminate() {
        // 复制一份再关闭：界面销毁时会从列表中移除自己
        for (Activity activity : new ArrayList<>(activities)) {
            // Activities that are already finishing are skipped, so finish is not called on them
            // twice.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared afterwards because finished activities may not have removed themselves yet.
        activities.clear();
        super.onTerminate();
    }
}
