// Stand-in for OkServer's OkDownload (not served by any registry here): the download tasks of this
// process, one per tag.
package com.lzy.okserver;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;
import com.lzy.okserver.download.DownloadTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OkDownload {

    private static final OkDownload instance = new OkDownload();

    private final Map<String, DownloadTask> taskMap = new HashMap<>();

    public static OkDownload getInstance() {
        return instance;
    }

    /** 已有同 tag 的任务时返回它（保留其进度和监听），否则新建 */
    public static DownloadTask request(String tag, Request request) {
        synchronized (instance.taskMap) {
            DownloadTask task = instance.taskMap.get(tag);
            if (task == null) {
                Progress progress = new Progress();
                progress.tag = tag;
                progress.url = request.getUrl();
                task = new DownloadTask(progress, request);
                instance.taskMap.put(tag, task);
            }
            return task;
        }
    }

    /** 由保存的进度重建任务；已在内存中的不动 */
    public static void restore(List<Progress> progressList) {
        synchronized (instance.taskMap) {
            for (Progress progress : progressList) {
                if (!instance.taskMap.containsKey(progress.tag)) {
                    // The task is rebuilt with a bare GET of the saved url, so the first request's
                    // parameters are lost; OkServer's Progress keeps the whole request.
                    instance.taskMap.put(progress.tag, new DownloadTask(progress, OkGo.get(progress.url)));
                }
            }
        }
    }

    public DownloadTask getTask(String tag) {
        synchronized (taskMap) {
            return taskMap.get(tag);
        }
    }
}
