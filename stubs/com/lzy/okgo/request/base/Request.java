// Stand-in for OkGo's base Request (not served by any registry here): url and parameters, and
// execute(), which sends the call through okhttp 3 on its own thread and reports to a StringCallback
// on the main thread (onStart before sending, then onSuccess or onError, then onFinish).
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.LinkedHashMap;

public abstract class Request<T, R extends Request> {

    protected final String url;
    protected final LinkedHashMap<String, String> params = new LinkedHashMap<>();

    public Request(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    public LinkedHashMap<String, String> getParams() {
        return params;
    }

    /** okhttp 的请求，由子类按请求方式生成 */
    public abstract okhttp3.Request.Builder generateRequest();

    @SuppressWarnings("unchecked")
    public void execute(final StringCallback callback) {
        final Handler delivery = OkGo.getInstance().getDelivery();
        final Runnable send = new Runnable() {
            @Override
            public void run() {
                Response<String> response;
                boolean ok;
                try {
                    okhttp3.Response raw = OkGo.getInstance().getOkHttpClient()
                            .newCall(generateRequest().build()).execute();
                    try {
                        ok = raw.isSuccessful();
                        response = new Response<>(raw.code(), raw.body() == null ? "" : raw.body().string());
                    } finally {
                        raw.close();
                    }
                } catch (IOException | IllegalArgumentException e) {
                    ok = false;
                    // A failed call here gives code -1 and a null body and keeps no exception,
                    // whereas OkGo's Response also carries the exception through getException().
                    response = new Response<>(-1, null);  // 没有收到响应（含地址无效）
                }
                final Response<String> result = response;
                final boolean success = ok;
                delivery.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(result);
                        }
                        callback.onFinish();
                    }
                });
            }
        };
        final Request<String, ? extends Request> self = (Request<String, ? extends Request>) this;
        Runnable begin = new Runnable() {
            @Override
            public void run() {
                callback.onStart(self);
                // Each request gets its own new thread, with no cap on how many run at once; OkGo
                // enqueues the call on okhttp's dispatcher instead.
                new Thread(send, "okgo-request").start();
            }
        };
        // onStart 在主线程上先于发送执行
        if (Looper.myLooper() == Looper.getMainLooper()) {
            begin.run();
        } else {
            delivery.post(begin);
        }
    }
}
