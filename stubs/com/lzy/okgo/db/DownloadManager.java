// Stand-in for OkGo's DownloadManager (not served by any registry here): the saved download progress,
// kept in memory for the life of the process instead of in a database.
package com.lzy.okgo.db;

import com.lzy.okgo.model.Progress;

import java.util.ArrayList;
import java.util.List;

public class DownloadManager {

    private static final DownloadManager instance = new DownloadManager();

    private final List<Progress> saved = new ArrayList<>();

    public static DownloadManager getInstance() {
        return instance;
    }

    public synchronized List<Progress> getAll() {
        return new ArrayList<>(saved);
    }

    /** 同一 tag 只保存一份 */
    public synchronized void replace(Progress progress) {
        for (int i = 0; i < saved.size(); i++) {
            if (saved.get(i).tag.equals(progress.tag)) {
                saved.set(i, progress);
                return;
            }
        }
        saved.add(progress);
    }
}
