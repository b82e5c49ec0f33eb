/*
 * Groups stateless static helpers used across screens: toasts and dialogs, keyboard control,
 * network and version queries, time stamps and random IDs, duration, money and color formatting,
 * component enabling, and the split of a calculator result string into a main text and a
 * power-of-ten suffix. The dialog and toast helpers must be called on the main thread, and dialogs
 * need a Context that can show windows, such as an Activity.
 */
package com.elbelio.photo.iutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.elbelio.photo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 对话框、提示、屏幕、网络、版本等常用工具方法
 */
public class DialogUtils {

    public static int getScreenWidth(Context context) {
        // Taken from the current display metrics, so width and height swap when the screen
        // rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static AlertDialog.Builder createDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * 显示进度对话框
     */
    public static ProgressDialog showProgressDialog(Context context, String msg, boolean cancelable) {
        // The dialog is already showing when returned; keep the reference to pass to
        // dismissProgressDialog.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    public static void dismissProgressDialog(ProgressDialog dialog) {
        // Null-safe and skips a dialog that is already hidden, so calling it twice does nothing
        // the second time.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 带“确定”按钮的提示对话框
     */
    public static void showMessage(Context context, String msg) {
        // The button only dismisses; no callback reaches the caller, so this suits messages that
        // need no follow-up.
        createDialogBuilder(context)
                .setMessage(msg)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    public static void showMessage(Context context, int resId) {
        showMessage(context, context.getResources().getString(resId));
    }

    public static void showNoNetwork(Context context) {
        showMessage(context, R.string.no_network);
    }

    /**
     * 让输入框获得焦点并弹出软键盘
     */
    public static void showSoftInput(EditText editText) {
        // Both focusable flags are set first because requestFocus fails on a view that is not
        // focusable in the current touch mode.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT lets the system decline to show the keyboard.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity activity) {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only a connected network counts; one still being set up reports unavailable.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only the active network is checked, so with both Wi-Fi and mobile data up the answer
        // depends on which one the system made active.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Falls back to an empty string when the package lookup fails, as getVersionId does for
        // versionCode.
        return info == null ? "" : info.versionName;
    }

    public static String getVersionId(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // NameNotFoundException maps to null, which both version getters turn into an empty
            // string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** 时间戳，例如 20240131080509123 */
    public static String getTimeStamp() {
        // Locale.US keeps the digits ASCII whatever the device language; the time is in the
        // device's default time zone.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    /** 随机唯一id（去掉横线的UUID） */
    public static String randomId() {
        // A UUID string is 36 characters with four hyphens, so the result is 32 lowercase hex
        // characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 秒数格式化为 mm:ss，超过一小时为 h:mm:ss
     */
    public static String formatDuration(long seconds) {
        // For 4000 s: h = 1, m = 400 / 60 = 6, s = 40, giving "1:06:40"; 59 s has h = 0 and gives
        // "00:59".
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        if (h > 0) {
            // Hours are neither padded nor capped, so 100 hours prints as "100:00:00".
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /** 金额（分）取整，例如 29.999999 得 "30" */
    public static String formatFen(double fen) {
        // Math.round rounds halves upward, so 2.5 gives "3" and -2.5 gives "-2".
        return String.valueOf(Math.round(fen));
    }

    /** 颜色值，"#" 可省略 */
    public static int parseColor(String color) {
        // A null color throws here; spaces around the value are removed before the '#' check, so "
        // ff0000 " becomes "#ff0000".
        color = color.trim();
        if (!color.startsWith("#")) {
            color = "#" + color;
        }
        // Color.parseColor throws IllegalArgumentException for text it cannot read, e.g. "#12345";
        // since '#' is prefixed whenever missing, a name such as "red" becomes "#red" and is also
        // rejected.
        return Color.parseColor(color);
    }

    public static void enableComponent(Context context, ComponentName component) {
        // DONT_KILL_APP changes the component's state without stopping the app's process.
        context.getPackageManager().setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static void disableComponent(Context context, ComponentName component) {
        context.getPackageManager().setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * 计算结果的显示文字：普通数字原样；科学计数 "1.5E12" 为 "1.5"；NaN、无穷为“错误”
     */
    public static String getResultText(Context context, String calcResult) {
        if (isErrorResult(calcResult)) {
            return context.getResources().getString(R.string.calc_error);
        }
        // "-2.5E-7" gives "-2.5" and "123" is returned unchanged; a null or empty string has no
        // exponent and comes back as it is.
        int idx = exponentIndex(calcResult);
        return idx < 0 ? calcResult : calcResult.substring(0, idx);
    }

    /**
     * 计算结果的后缀：科学计数 "1.5E12" 为 "×10^12"，其余为空
     */
    public static String getResultSuffix(Context context, String calcResult) {
        if (isErrorResult(calcResult)) {
            return "";
        }
        int idx = exponentIndex(calcResult);
        if (idx < 0) {
            return "";
        }
        // Everything after the E is the exponent: "1.5E12" gives "12", "2.5E-7" gives "-7", and
        // "1e+5" gives "+5" before the plus is dropped below.
        String exponent = calcResult.substring(idx + 1);
        if (exponent.startsWith("+")) {
            exponent = exponent.substring(1);
        }
        // "1.5E12" yields "×10^12", the suffix that pairs with getResultText's "1.5".
        return "×10^" + exponent;
    }

    private static boolean isErrorResult(String calcResult) {
        // Exact matches only: these are the strings Double.toString produces for NaN and the
        // infinities, so a lowercase "nan" is not treated as an error.
        return "NaN".equals(calcResult) || "Infinity".equals(calcResult) || "-Infinity".equals(calcResult);
    }

    private static int exponentIndex(String calcResult) {
        if (TextUtils.isEmpty(calcResult)) {
            return -1;
        }
        // Uppercase E wins; lowercase e is looked for only when no E exists, and each search takes
        // the first occurrence.
        int idx = calcResult.indexOf('E');
        return idx >= 0 ? idx : calcResult.indexOf('e');
    }
}
