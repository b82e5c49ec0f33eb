/*
 * Caches one server folder as a LitePal row through the DataSupport base. PicType splits the
 * cached rows by media kind, so any lookup for photos or videos has to filter on it. All methods
 * are plain getters and setters.
 */
package com.elbelio.photo.idata;

import org.litepal.crud.DataSupport;

/**
 * 文件夹（服务端列表，本地按 PicType 缓存：0 照片, 1 视频）
 * ID 为本地行号，FolderID 为服务端编号；IsDefault 为 1 是默认文件夹；PicNew 为最新文件的封面地址
 */
public class FolderInfo extends DataSupport {
    private int ID;
    private int FolderID;
    private String FolderName;
    private int Count;
    private String PicNew;
    /**
     * An int flag, not a boolean: only 1 marks the default folder, so any other value, including
     * the 0 a new instance starts with, means not default.
     */
    private int IsDefault;
    /**
     * A new instance has PicType 0, which reads as photos, until setPicType is called.
     */
    private int PicType;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getFolderID() {
        return FolderID;
    }

    public void setFolderID(int folderID) {
        FolderID = folderID;
    }

    public String getFolderName() {
        return FolderName;
    }

    public void setFolderName(String folderName) {
        FolderName = folderName;
    }

    public int getCount() {
        return Count;
    }

    public void setCount(int count) {
        Count = count;
    }

    public String getPicNew() {
        return PicNew;
    }

    public void setPicNew(String picNew) {
        PicNew = picNew;
    }

    public int getIsDefault() {
        return IsDefault;
    }

    public void setIsDefault(int isDefault) {
        IsDefault = isDefault;
    }

    public int getPicType() {
        return PicType;
    }

    public void setPicType(int picType) {
        PicType = picType;
    }
}
