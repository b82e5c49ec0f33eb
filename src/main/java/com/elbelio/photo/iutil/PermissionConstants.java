package com.elbelio.photo.iutil;

import android.Manifest;

/**
 * 动态申请的权限组
 */
public class PermissionConstants {

    /** 读写外部存储 */
    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
}
