// Stand-in for LitePal's async save handle (not served by any registry here): a small working
// replacement returned by DataSupport.saveAllAsync; reports the result on the main thread.
package org.litepal.crud;

import android.os.Handler;
import android.os.Looper;

import org.litepal.crud.callback.SaveCallback;

public class SaveExecutor {

    private final Handler handler = new Handler(Looper.getMainLooper());
    // 以下字段只在主线程读写
    private SaveCallback callback;
    private boolean done, success;

    SaveExecutor() {
    }

    /**
     * Only stores the callback; in LitePal, listen also starts the queued save.
     */
    public void listen(SaveCallback callback) {
        this.callback = callback;
        if (done) {
            callback.onFinish(success);
        }
    }

    /** 后台线程保存结束时调用 */
    void finish(final boolean result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                done = true;
                success = result;
                if (callback != null) {
                    callback.onFinish(result);
                }
            }
        });
    }
}
