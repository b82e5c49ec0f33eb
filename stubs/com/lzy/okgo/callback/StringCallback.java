// Stand-in for OkGo's StringCallback (not served by any registry here): the body as a String; all
// methods are called on the main thread.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

public abstract class StringCallback {

    /** 发送之前 */
    public void onStart(Request<String, ? extends Request> request) {
    }

    /** HTTP 2xx */
    public abstract void onSuccess(Response<String> response);

    /** 其他状态码，或没有响应（code 为 -1） */
    public void onError(Response<String> response) {
    }

    public void onFinish() {
    }
}
