/*
 * Thin wrapper over OkGo form POSTs and Qiniu upload configuration. post prefixes the path with
 * baseUrl, drops empty parameters, and logs the URL and parameters. It then forwards request
 * events to a TextCallback: onRequest at start, the body on success and "" on error. The base
 * address and the upload host can both be overridden with JVM system properties.
 */
package com.elbelio.photo.iutil;

import android.content.Context;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.base.Request;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;

import java.util.Map;

/**
 * http请求的工具类
 */
public class HttpUtils {
    private static final String BASE_URL = "https://service.example/";

    /**
     * 拼接基础地址后发送post请求
     */
    public static void post(final Context context, String url, Map<String, String> params, final TextCallback callback) {
        // url is a relative path appended directly to baseUrl, which ends with "/".
        executePost(baseUrl() + url, params, callback);
    }

    /**
     * 基础地址；设置了系统属性 photo.base_url 时用它
     */
    public static String baseUrl() {
        // The property is read on every call, so a later change applies to the requests that
        // follow.
        return System.getProperty("photo.base_url", BASE_URL);
    }

    /**
     * 两个上传管理器共用的七牛配置：设置了系统属性 photo.upload_host（如 "127.0.0.1:8090"）时
     * 上传到该主机（http），否则用SDK自带的区域
     */
    public static Configuration.Builder uploadConfigBuilder() {
        String host = System.getProperty("photo.upload_host");
        if (TextUtils.isEmpty(host)) {
            return new Configuration.Builder();
        }
        // A FixedZone with the single given host, reached over plain HTTP.
        return new Configuration.Builder().zone(new FixedZone(new String[]{host})).useHttps(false);
    }

    /**
     * okgo 的post请求，空值参数不提交
     */
    private static void executePost(String url, Map<String, String> params, final TextCallback callback) {
        PostRequest postRequest = OkGo.<String>post(url);
        // Keys whose value is null or "" are skipped, and params itself must not be null.
        for (String key : params.keySet()) {
            if (!TextUtils.isEmpty(params.get(key))) {
                postRequest.params(key, params.get(key));
            }
        }
        LogUtils.log("url", url);
        LogUtils.log("请求参数", postRequest.getParams().toString());
        postRequest.execute(new StringCallback() {
            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
                if (callback != null) {
                    // The callback is optional in each handler.
                    callback.onRequest(request);
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.log("返回码", response.code() + "");
                LogUtils.log("postRequest_result", response.body());
                if (callback != null) {
                    callback.onResult(response.body());
                }

            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                LogUtils.log("返回码", "error--" + response.code());
                if (callback != null) {
                    // Errors reach the caller as "", so from the result alone a failure looks the
                    // same as an empty body.
                    callback.onResult("");
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

}
