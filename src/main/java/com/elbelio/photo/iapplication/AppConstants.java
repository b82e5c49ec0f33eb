/*
 * Holds preference key names, external-storage directory paths and two mutable process-wide flags.
 * The flags are plain static fields; they are not saved and go back to false whenever the process
 * restarts. All paths come from one root under the external storage directory, and each ends with
 * a slash so a file name can be appended directly.
 */
package com.elbelio.photo.iapplication;

import android.os.Environment;

/**
 * 偏好设置的键、外部存储目录和全局标志
 */
public class AppConstants {

    /** 当前用户ID */
    public static final String KEY_USER_ID = "user_id";
    /** 当前用户VIP状态 */
    public static final String KEY_USER_VIP = "user_vip";
    /** 真实用户ID、诱骗用户ID */
    public static final String KEY_REAL_USER_ID = "real_user_id";
    public static final String KEY_FAKE_USER_ID = "fake_user_id";
    /** 密码、诱骗密码的哈希 */
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_FAKE_PASSWORD = "fake_password";
    /** 密码错误计数、锁定级别及最后一次错误时间 */
    public static final String KEY_WRONG_COUNT = "wrong_count";
    public static final String KEY_LOCK_LEVEL = "lock_level";
    public static final String KEY_LAST_ERROR_TIME = "last_error_time";
    /** 伪装界面：0 密码键盘，1 计算器 */
    public static final String KEY_LOCK_TYPE = "lock_type";
    /** 七牛上传token */
    public static final String KEY_UP_TOKEN_PIC = "up_token_pic";
    /**
     * These three token keys are read when RecordSoundActivity saves an upload record, and missing
     * values become empty strings.
     */
    public static final String KEY_UP_TOKEN_VIDEO = "up_token_video";
    public static final String KEY_UP_TOKEN_ID = "up_token_id";
    /** 广告模式：1开启，0关闭 */
    public static final String PREF_AD_MODE = "ad_mode";
    /** 是否首次启动 */
    public static final String PREF_FIRST_START = "first_start";
    /** 空间状态：1 空间不足 */
    public static final String SPACE_TYPE_KEY = "space_type";
    /** 夜间主题 */
    public static final String NIGHT_MODE_THEME = "night_mode_theme";
    public static final String WX_ID = "wx_id";
    public static final String FREE_DAY = "free_day";
    public static final String FEEDBACK_TIMES = "feedback_times";
    /** 私有文件目录名 */
    public static final String dirKey = "key_dir_cipher";

    /**
     * Computed once when the class loads, so every derived path shares this value and never
     * updates afterwards.
     */
    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PhotoVault/";
    /** 公共下载目录 */
    public static final String downloadDir = ROOT + "download/";
    /** 裁剪图片保存目录 */
    public static final String imagePath = ROOT + "image/";
    /** 拍照保存目录 */
    public static final String CAMERA_PATH = ROOT + "camera/";
    /** 入侵者抓拍目录 */
    public static final String CAPTURE_DIR = ROOT + "capture/";

    /** 回到前台后是否已检查过伪装界面 */
    public static boolean privacyChecked = false;
    /** 无wifi时是否继续上传 */
    public static boolean uploadWithoutWifi = false;
}
