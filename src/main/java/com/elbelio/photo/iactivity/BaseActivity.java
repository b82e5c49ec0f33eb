/*
 * Base activity that the screens here extend. On creation it sets a display cutout mode, registers
 * itself with the application object, and loads the shared preferences with the stored user id and
 * vip level; it binds the common toolbar views whenever a layout is set. It reports resume and
 * pause to an analytics agent. It also runs forPrivacy on the first resume after the app returns
 * to the foreground, using the static AppConstants.privacyChecked flag, which onResume sets and
 * onStop clears once the app is no longer in front.
 */
package com.elbelio.photo.iactivity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbelio.photo.R;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.iapplication.MyApplication;
import com.githang.statusbar.StatusBarCompat;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class BaseActivity extends FragmentActivity {

    /**
     * Static, so every screen shares it; BaseActivityForPrivacy checks it to suppress its privacy
     * redirect.
     */
    public static boolean mIsPausePrivate;

    protected Context mContext;
    protected SharedPreferences mPreferences;
    protected  String mUserId;
    protected  int mUserVip;
    /**
     * A subclass can clear this before setContentView to leave the status bar colour unchanged.
     */
    protected boolean mIsStatusBar = true;
    protected ImageView toolbar_iv_left;
    protected ImageView toolbar_iv_right;
    protected ImageView toolbar_iv_right1;
    protected TextView toolbar_title;
    protected TextView toolbar_tv_left;
    protected TextView toolbar_tv_right;
    protected TextView toolbar_tv_right1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display cutout mode exists from API 28, so older versions skip it; short-edges mode lets
        // the window extend into the cutout area.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
            WindowManager.LayoutParams lp = getWindow().getAttributes();

            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        mContext = this;
        // Paired with removeActivity in onDestroy.
        MyApplication.getInstance().addActivity(this);
        mPreferences = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);

        mUserId = mPreferences.getString(AppConstants.KEY_USER_ID,"");
        mUserVip=mPreferences.getInt(AppConstants.KEY_USER_VIP, 0);

    }

    /**
     * Overridden so the toolbar fields are filled as soon as any subclass sets its layout;
     * subclasses must call setContentView before touching them.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setToolBar();

    }

    /**
     * 初始化toolbar
     */
    protected void setToolBar() {

        // A given layout may lack any of these views, which leaves that field null.
        toolbar_iv_left = (ImageView) findViewById(R.id.toolbar_iv_left);
        toolbar_iv_right = (ImageView) findViewById(R.id.toolbar_iv_right);
        toolbar_iv_right1 = (ImageView) findViewById(R.id.toolbar_iv_right1);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_tv_left = (TextView) findViewById(R.id.toolbar_tv_left);
        toolbar_tv_right = (TextView) findViewById(R.id.toolbar_tv_right);
        toolbar_tv_right1 = (TextView) findViewById(R.id.toolbar_tv_right1);

        if (mIsStatusBar) {
            StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(mContext);

        // privacyChecked is static. forPrivacy therefore runs once per return to the foreground,
        // not on every activity resume.
        if (!AppConstants.privacyChecked){
            AppConstants.privacyChecked = true;
            forPrivacy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(mContext);
    }

    @Override
    protected void onStop() {

        super.onStop();
        // The flag is cleared only when the whole app has left the foreground, so moving between
        // this app's own screens does not trigger the privacy check again.
        if (!isAppOnForeground()) {
            AppConstants.privacyChecked=false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().removeActivity(this);
    }

    /**
     * 程序是否在前台运行
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hook called from onResume; the base version does nothing.
     */
    public void forPrivacy(){
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event finishes the screen; repeats from holding the key fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
