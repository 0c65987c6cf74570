/*
 * Lets Glide load GlideUrl images as input streams through an OkHttp Call.Factory. Factory either
 * takes a client from its caller or lazily takes one from HttpConnections and keeps it in a static
 * field shared by every no-argument Factory. Each build hands that client to a new loader, and
 * buildLoadData wraps the requested URL in an OkHttpStreamFetcher, which runs the request when
 * Glide asks for the data.
 */
package com.tormevex.base.util;

import com.bumptech.glide.load.Options;

import androidx.annotation.NonNull;

import okhttp3.Call;

import java.io.InputStream;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;

import network.HttpConnections;

public class OkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {
    private final Call.Factory client;

    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private static volatile Call.Factory internalClient;
        private final Call.Factory client;

        private static Call.Factory getInternalClient() {
            // Double-checked locking: the volatile field plus the second null check inside the
            // lock stop concurrent first callers from each storing their own factory.
            if (internalClient == null) {
                synchronized (Factory.class) {
                    if (internalClient == null) {
                        internalClient = HttpConnections.getCallFactory();

                    }
                }
            }
            return internalClient;
        }

        public Factory() {
            this(getInternalClient());
        }

        public Factory(@NonNull Call.Factory client) {
            this.client = client;
        }

        @Override
        @NonNull
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new OkHttpUrlLoader(client);
        }

        @Override
        public void teardown() {
            // Do nothing, this instance doesn't own the client.
        }
    }

    public OkHttpUrlLoader(@NonNull Call.Factory client) {
        this.client = client;
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(@NonNull GlideUrl model, int width, int height,
                                                  @NonNull Options options) {
        // The GlideUrl doubles as the source cache key, so equal URLs share cache entries; the
        // width, height and options play no part in the request.
        return new ModelLoader.LoadData<>(model, new OkHttpStreamFetcher(client, model));
    }

    @Override
    public boolean handles(@NonNull GlideUrl model) {
        // Claims every GlideUrl, so Glide never looks for another loader for this model type.
        return true;
    }
}
