/*
 * Glide model loader that hands each GlideUrl request to UrlStreamFetcher. It first passes the URL
 * through a ModelCache so that equal URLs reuse one cached GlideUrl instance. The factory holds
 * one 500-entry cache and gives it to every loader it builds, while the no-argument constructor
 * uses no cache.
 */
package com.elbelio.photo.iutil;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

/**
 * @Description: glide提供的文件加载类实现自定义
 */
public class GlideStreamLoader implements ModelLoader<GlideUrl, InputStream> {

    /**
     * When null, each model is passed through without a cache lookup.
     */
    private final ModelCache<GlideUrl, GlideUrl> urlCache;

    public GlideStreamLoader() {
        this(null);
    }

    public GlideStreamLoader(ModelCache<GlideUrl, GlideUrl> cache) {
        this.urlCache = cache;
    }


    @Override
    public DataFetcher<InputStream> getResourceFetcher(final GlideUrl model, int width, int height) {
        GlideUrl cachedUrl = model;
        if (urlCache != null) {
            // Both lookup and put use width and height 0, so the requested size never splits cache
            // entries.
            cachedUrl = urlCache.get(model, 0, 0);
            if (cachedUrl == null) {
                urlCache.put(model, 0, 0, model);
                cachedUrl = model;
            }
        }
        return new UrlStreamFetcher(cachedUrl);
    }

    /**
     * Glide的文件加载类工厂
     */
    public static class StreamLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * Shared by every loader built by this factory instance.
         */
        private final ModelCache<GlideUrl, GlideUrl> cache = new ModelCache<GlideUrl, GlideUrl>(500);

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory multiFactory) {
            return new GlideStreamLoader(cache);
        }

        @Override
        public void teardown() {
        }
    }

}
