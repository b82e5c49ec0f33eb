// Stand-in for OkGo's Progress (not served by any registry here): the state of one download, as
// OkDownload fills it in and DownloadManager keeps it.
package com.lzy.okgo.model;

public class Progress {

    public String tag;
    public String url;
    public String folder;
    public String fileName;
    /** 0..1 */
    public float fraction;
    public long currentSize;
    /** -1 when the server gives no length */
    public long totalSize = -1;
    /** bytes per second */
    public long speed;
}
