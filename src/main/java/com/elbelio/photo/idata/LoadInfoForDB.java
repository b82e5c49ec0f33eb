/*
 * Persists one upload or download task as a LitePal row, holding its source path, target folder,
 * state, progress, sizes and the tokens and keys its transfer uses. Apart from getDurationStr
 * every method is a plain getter or setter with no checks, so the value ranges listed in the class
 * comment are kept only by the callers. getDurationStr is the one derived value: it turns the
 * stored milliseconds into display text through DialogUtils.formatDuration.
 */
package com.elbelio.photo.idata;

import com.elbelio.photo.iutil.DialogUtils;

import org.litepal.crud.DataSupport;

/**
 * 上传/下载任务（本地数据库记录）
 * LoadType: 1 上传, 2 下载；PicType: 0 照片, 1 视频, 2 录音；
 * Status: 1 等待, 2 传输中, 3 暂停, 4 失败, 6 完成, 7 加密中, 8 解密中；
 * Progress: 0..1000；Size、CurrentSize 为字节；Duration 为毫秒
 */
public class LoadInfoForDB extends DataSupport {
    /**
     * id is LitePal's row id (update(getId()) writes this row). FileEncryptPath starts as "" because
     * it is read (new File(...)) before the encoded copy is made.
     */
    private long id;
    private String FileName;
    private int FolderID;
    private String FilePath;
    /**
     * A new instance starts at 0, which is neither upload (1) nor download (2), until setLoadType
     * runs.
     */
    private int LoadType;
    private int PicType;
    /**
     * A new instance starts at 0, outside the listed states, so a task must be given a status
     * before its state is read.
     */
    private int Status;
    private long Size;
    private long CreateTime;
    /**
     * Milliseconds in an int, which holds up to 2147483647 ms, roughly 24.8 days, before it
     * overflows.
     */
    private int Duration;
    private String UpTokenPic;
    private String UpTokenVideo;
    private String UpTokenID;
    private boolean IsMustDelLocalPath;
    private String QiuNiuKey;
    private String FileEncryptPath = "";
    private boolean Thumb_Success;
    /**
     * Counts in tenths of a percent: 1000 means complete, so a value of 437 reads as 43.7%.
     */
    private int Progress;
    private String UploadSpeed;
    private String FailedReason;
    /**
     * Bytes transferred so far, in the same unit as Size.
     */
    private long CurrentSize;
    private int FileID;
    private boolean OnlyAppCache;
    private String VideoPicPath;

    public long getId() {
        return id;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public int getFolderID() {
        return FolderID;
    }

    public void setFolderID(int folderID) {
        FolderID = folderID;
    }

    public String getFilePath() {
        return FilePath;
    }

    public void setFilePath(String filePath) {
        FilePath = filePath;
    }

    public int getLoadType() {
        return LoadType;
    }

    public void setLoadType(int loadType) {
        LoadType = loadType;
    }

    public int getPicType() {
        return PicType;
    }

    public void setPicType(int picType) {
        PicType = picType;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public long getSize() {
        return Size;
    }

    public void setSize(long size) {
        Size = size;
    }

    public long getCreateTime() {
        return CreateTime;
    }

    public void setCreateTime(long createTime) {
        CreateTime = createTime;
    }

    public int getDuration() {
        return Duration;
    }

    public void setDuration(int duration) {
        Duration = duration;
    }

    public String getUpTokenPic() {
        return UpTokenPic;
    }

    public void setUpTokenPic(String upTokenPic) {
        UpTokenPic = upTokenPic;
    }

    public String getUpTokenVideo() {
        return UpTokenVideo;
    }

    public void setUpTokenVideo(String upTokenVideo) {
        UpTokenVideo = upTokenVideo;
    }

    public String getUpTokenID() {
        return UpTokenID;
    }

    public void setUpTokenID(String upTokenID) {
        UpTokenID = upTokenID;
    }

    public boolean isMustDelLocalPath() {
        return IsMustDelLocalPath;
    }

    public void setIsMustDelLocalPath(boolean isMustDelLocalPath) {
        IsMustDelLocalPath = isMustDelLocalPath;
    }

    public String getQiuNiuKey() {
        return QiuNiuKey;
    }

    public void setQiuNiuKey(String qiuNiuKey) {
        QiuNiuKey = qiuNiuKey;
    }

    public String getFileEncryptPath() {
        return FileEncryptPath;
    }

    public void setFileEncryptPath(String fileEncryptPath) {
        FileEncryptPath = fileEncryptPath;
    }

    public boolean isThumb_Success() {
        return Thumb_Success;
    }

    public void setThumb_Success(boolean thumb_Success) {
        Thumb_Success = thumb_Success;
    }

    public int getProgress() {
        return Progress;
    }

    public void setProgress(int progress) {
        Progress = progress;
    }

    public String getUploadSpeed() {
        return UploadSpeed;
    }

    public void setUploadSpeed(String uploadSpeed) {
        UploadSpeed = uploadSpeed;
    }

    public String getFailedReason() {
        return FailedReason;
    }

    public void setFailedReason(String failedReason) {
        FailedReason = failedReason;
    }

    public long getCurrentSize() {
        return CurrentSize;
    }

    public void setCurrentSize(long currentSize) {
        CurrentSize = currentSize;
    }

    public int getFileID() {
        return FileID;
    }

    public void setFileID(int fileID) {
        FileID = fileID;
    }

    public boolean isOnlyAppCache() {
        return OnlyAppCache;
    }

    public void setOnlyAppCache(boolean onlyAppCache) {
        OnlyAppCache = onlyAppCache;
    }

    public String getVideoPicPath() {
        return VideoPicPath;
    }

    /** 视频时长 "mm:ss" */
    public String getDurationStr() {
        // Integer division drops the fractional second before formatting: 65999 ms becomes 65 s,
        // shown as "01:05", and 3725000 ms becomes 3725 s, shown as "1:02:05", so the text is not
        // always mm:ss.
        return DialogUtils.formatDuration(Duration / 1000);
    }

}
