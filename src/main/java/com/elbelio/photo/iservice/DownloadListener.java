/*
 * Adds nothing to the okserver listener; the constructor only forwards the tag.
 */
package com.elbelio.photo.iservice;

/**
 * 下载监听器的基类，DownloadService 的监听器继承它
 */
public abstract class DownloadListener extends com.lzy.okserver.download.DownloadListener {

    public DownloadListener(Object tag) {
        super(tag);
    }
}
