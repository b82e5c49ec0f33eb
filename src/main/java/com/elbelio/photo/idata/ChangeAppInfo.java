/*
 * Value holder for one switchable launcher entry: the constructor sets all three fields and only
 * getters are exposed, so an instance cannot change after it is built.
 */
package com.elbelio.photo.idata;

/**
 * 可切换的桌面入口：入口别名的类名、显示名称和图标
 */
public class ChangeAppInfo {
    private String ActivityClassName, Name;
    private int PicResId;

    public ChangeAppInfo(String activityClassName, String name, int picResId) {
        ActivityClassName = activityClassName;
        Name = name;
        PicResId = picResId;
    }

    public String getActivityClassName() {
        return ActivityClassName;
    }

    public String getName() {
        return Name;
    }

    public int getPicResId() {
        return PicResId;
    }
}
