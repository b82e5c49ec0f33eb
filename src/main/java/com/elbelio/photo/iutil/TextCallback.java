/*
 * Callback for HttpUtils posts: onRequest is an optional hook at request start, and onResult gets
 * the response body, or "" on error.
 */
package com.elbelio.photo.iutil;

import com.lzy.okgo.request.base.Request;

public abstract class TextCallback {

    public void onRequest(Request request) {
    }

    public abstract void onResult(String result);
}
