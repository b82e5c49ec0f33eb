// Stand-in for OkServer's DownloadTask (not served by any registry here): downloads one url into
// folder/fileName with okhttp 3 on a background thread, resuming a partial file with an HTTP Range
// header, and reports to the registered listeners on the main thread.
package com.lzy.okserver.download;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadTask {

    private static final long REFRESH_NANOS = 300_000_000L;  // 进度回调的最短间隔
    private static final int START = 0, PROGRESS = 1, ERROR = 2, FINISH = 3;

    private final Progress progress;
    private final Request request;
    /** 只在主线程上读写 */
    private final Map<Object, DownloadListener> listeners = new LinkedHashMap<>();
    private Run current;

    public DownloadTask(Progress progress, Request request) {
        this.progress = progress;
        this.request = request;
    }

    public DownloadTask fileName(String fileName) {
        progress.fileName = fileName;
        return this;
    }

    public DownloadTask folder(String folder) {
        progress.folder = folder;
        return this;
    }

    public DownloadTask save() {
        // DownloadManager here keeps progress in memory only, so nothing saved survives the
        // process; OkServer writes it to its database.
        DownloadManager.getInstance().replace(progress);
        return this;
    }

    public DownloadTask register(DownloadListener listener) {
        listeners.put(listener.tag, listener);
        return this;
    }

    public void unRegister(String tag) {
        listeners.remove(tag);
    }

    /** 从已有的部分文件继续下载；正在下载时不做什么 */
    public synchronized void start() {
        if (current == null) {
            begin(true);
        }
    }

    /** 删除部分文件，从头下载 */
    public synchronized void restart() {
        pause();
        new File(progress.folder, progress.fileName).delete();
        progress.currentSize = 0;
        progress.fraction = 0;
        progress.totalSize = -1;
        begin(false);
    }

    /** 停止传输，不回调 onError */
    public synchronized void pause() {
        if (current != null) {
            current.cancel();
            current = null;
        }
    }

    private void begin(boolean resume) {
        current = new Run(resume);
        // Every started task runs at once on its own thread; OkDownload queues tasks in a pool
        // that by default runs three at a time.
        new Thread(current, "okdownload").start();
    }

    private synchronized void ended(Run run) {
        if (current == run) {
            current = null;
        }
    }

    private void post(final Run run, final int event, final File file) {
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                if (run.cancelled) {
                    return;
                }
                for (DownloadListener listener : new ArrayList<>(listeners.values())) {
                    if (event == START) {
                        listener.onStart(progress);
                    } else if (event == PROGRESS) {
                        listener.onProgress(progress);
                    } else if (event == ERROR) {
                        listener.onError(progress);
                    } else {
                        listener.onFinish(file, progress);
                    }
                }
            }
        });
    }

    private class Run implements Runnable {
        private final boolean resume;
        private volatile boolean cancelled;
        private volatile Call call;

        Run(boolean resume) {
            this.resume = resume;
        }

        void cancel() {
            cancelled = true;
            Call c = call;
            if (c != null) {
                c.cancel();
            }
        }

        @Override
        public void run() {
            File file = new File(progress.folder, progress.fileName);
            progress.speed = 0;
            post(this, START, null);
            long start = resume && file.exists() ? file.length() : 0;
            try {
                if (start > 0 && start == progress.totalSize) {  // 上次已下完
                    finish(file);
                    return;
                }
                File dir = file.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                okhttp3.Request.Builder builder = request.generateRequest();
                if (start > 0) {
                    builder.header("Range", "bytes=" + start + "-");
                }
                call = OkGo.getInstance().getOkHttpClient().newCall(builder.build());
                if (cancelled) {
                    return;
                }
                try (Response response = call.execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    if (response.code() != 206) {
                        start = 0;  // 服务器没有按 Range 回答，从头写
                    }
                    ResponseBody body = response.body();
                    long length = body.contentLength();
                    progress.totalSize = length < 0 ? -1 : start + length;
                    progress.currentSize = start;
                    try (InputStream in = body.byteStream();
                         OutputStream out = new FileOutputStream(file, start > 0)) {
                        byte[] buffer = new byte[8192];
                        long lastTime = System.nanoTime();
                        long lastSize = start;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            if (cancelled) {
                                return;
                            }
                            out.write(buffer, 0, n);
                            progress.currentSize += n;
                            long now = System.nanoTime();
                            if (now - lastTime >= REFRESH_NANOS) {
                                progress.speed = (progress.currentSize - lastSize) * 1_000_000_000L / (now - lastTime);
                                progress.fraction = progress.totalSize > 0
                                        ? (float) progress.currentSize / progress.totalSize : 0;
                                post(this, PROGRESS, null);
                                lastTime = now;
                                lastSize = progress.currentSize;
                            }
                        }
                    }
                }
                if (!cancelled) {
                    finish(file);
                }
            } catch (IOException | IllegalArgumentException e) {
                if (!cancelled) {
                    post(this, ERROR, null);
                }
            } finally {
                ended(this);
            }
        }

        private void finish(File file) {
            progress.totalSize = file.length();
            progress.currentSize = progress.totalSize;
            progress.fraction = 1;
            progress.speed = 0;
            post(this, PROGRESS, null);
            post(this, FINISH, file);
        }
    }
}
