/*
 * Persists one uploaded file as a LitePal row through the DataSupport base, linking a file number
 * and folder number to the local paths the file was stored under. Every method is a plain getter
 * or setter with no checks, so the fields are only as consistent as the code that fills them.
 */
package com.elbelio.photo.idata;

import org.litepal.crud.DataSupport;

/**
 * 已上传的文件（本地数据库记录）
 * FileNameNew 为文件地址，PicNew 为视频封面地址，FileSize 为 KB；
 * SaveLocalName 为本地保存路径，DownloadPath 为下载到公共目录的路径
 */
public class FileInfo extends DataSupport {
    /**
     * ID and FileID are independent fields; nothing in this class keeps them equal or related.
     */
    private int ID;
    private int FileID;
    private String FileNameNew;
    private String PicNew;
    private int FolderID;
    /**
     * Counted in KB, unlike LoadInfoForDB.Size and CurrentSize which count bytes, so a size copied
     * between the two records needs converting.
     */
    private long FileSize;
    private String LocalName;
    /**
     * SaveLocalName and LocalName are separate fields; setting one leaves the other unchanged.
     */
    private String SaveLocalName;
    private String DownloadPath;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getFileID() {
        return FileID;
    }

    public void setFileID(int fileID) {
        FileID = fileID;
    }

    public String getFileNameNew() {
        return FileNameNew;
    }

    public void setFileNameNew(String fileNameNew) {
        FileNameNew = fileNameNew;
    }

    public String getPicNew() {
        return PicNew;
    }

    public void setPicNew(String picNew) {
        PicNew = picNew;
    }

    public int getFolderID() {
        return FolderID;
    }

    public void setFolderID(int folderID) {
        FolderID = folderID;
    }

    public long getFileSize() {
        return FileSize;
    }

    public void setFileSize(long fileSize) {
        FileSize = fileSize;
    }

    public String getLocalName() {
        return LocalName;
    }

    public void setLocalName(String localName) {
        LocalName = localName;
    }

    public String getSaveLocalName() {
        return SaveLocalName;
    }

    public void setSaveLocalName(String saveLocalName) {
        SaveLocalName = saveLocalName;
    }

    public void setDownloadPath(String downloadPath) {
        DownloadPath = downloadPath;
    }
}
