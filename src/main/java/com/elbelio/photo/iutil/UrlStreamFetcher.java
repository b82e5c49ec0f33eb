/*
 * Implements Glide's DataFetcher by reading the whole response body into memory over
 * HttpURLConnection, then handing Glide a ByteArrayInputStream over those bytes. Buffering the
 * full body is what makes the Base64 step possible, since decode works on a complete byte array.
 * Glide runs loadData on a worker thread, may call cancel from another thread, and calls cleanup
 * afterwards to close the stream and the connection.
 */
package com.elbelio.photo.iutil;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Glide 的网络图片读取：保险箱上传的缩略图、封面是编码后的（对象名含 "DD."），读取后先解码
 */
public class UrlStreamFetcher implements DataFetcher<InputStream> {

    private static final int TIMEOUT = 15000;

    private final GlideUrl glideUrl;
    private HttpURLConnection connection;
    private InputStream stream;
    /**
     * volatile because cancel runs on a different thread than loadData and the read loop must see
     * the change.
     */
    private volatile boolean isCancelled;

    public UrlStreamFetcher(GlideUrl glideUrl) {
        this.glideUrl = glideUrl;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        URL url = glideUrl.toURL();
        connection = (HttpURLConnection) url.openConnection();
        // Headers carried by the GlideUrl are sent with the request.
        for (Map.Entry<String, String> header : glideUrl.getHeaders().entrySet()) {
            connection.addRequestProperty(header.getKey(), header.getValue());
        }
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // Caching is off, so each load goes to the network.
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        connection.connect();
        // Cancellation is checked only here and between chunks, so a blocked connect or read still
        // runs until its 15-second timeout.
        if (isCancelled) {
            return null;
        }
        int code = connection.getResponseCode();
        // Integer division maps any 2xx code to 2, e.g. 206 / 100 = 2, while 304 or 404 throw.
        if (code / 100 != 2) {
            throw new IOException("Request failed " + code + ": " + connection.getResponseMessage());
        }

        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                if (isCancelled) {
                    return null;
                }
                out.write(buffer, 0, len);
            }
        } finally {
            // Closing in finally releases the response stream even when a cancellation returns
            // early.
            in.close();
        }

        byte[] bytes = out.toByteArray();
        // Only the URL path is checked, not the query, so the marker appearing only in a query
        // string does not trigger decoding.
        if (url.getPath().contains("DD.")) {
            // An invalid Base64 body makes decode throw IllegalArgumentException, which leaves
            // loadData as a failed load.
            bytes = Base64Utils.decode(bytes);
        }
        // Kept in a field so cleanup can close it.
        stream = new ByteArrayInputStream(bytes);
        return stream;
    }

    @Override
    public void cleanup() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // 忽略
            }
        }
        // cleanup can run even when loadData threw early, so both fields are null-checked before
        // use.
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public String getId() {
        // GlideUrl's cache key identifies this load, so requests with the same key share cached
        // results.
        return glideUrl.getCacheKey();
    }

    @Override
    public void cancel() {
        isCancelled = true;
    }
}
