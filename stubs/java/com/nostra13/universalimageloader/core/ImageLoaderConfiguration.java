// Stand-in for Universal Image Loader (its early API, which the app calls): the loader's settings,
// given once to ImageLoader.init.
package com.nostra13.universalimageloader.core;

import android.content.Context;

public final class ImageLoaderConfiguration {
    final Context context;
    final int httpConnectTimeout;
    final int httpReadTimeout;
    final boolean denyCacheImageMultipleSizesInMemory;

    private ImageLoaderConfiguration(Builder builder) {
        context = builder.context;
        httpConnectTimeout = builder.httpConnectTimeout;
        httpReadTimeout = builder.httpReadTimeout;
        denyCacheImageMultipleSizesInMemory = builder.denyCacheImageMultipleSizesInMemory;
    }

    /**
     * This builder has only these settings; the real one also sets the thread pool and memory
     * cache sizes, which ImageLoader fixes here.
     */
    public static class Builder {
        private final Context context;
        private int httpConnectTimeout = 5000;
        private int httpReadTimeout = 20000;
        private boolean denyCacheImageMultipleSizesInMemory;

        /** context: its cache dir holds the disc cache. */
        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /** Milliseconds. */
        public Builder httpReadTimeout(int timeout) {
            httpReadTimeout = timeout;
            return this;
        }

        /** Milliseconds. */
        public Builder httpConnectTimeout(int timeout) {
            httpConnectTimeout = timeout;
            return this;
        }

        /** The memory cache keeps one decoding of a URL, whatever the options asking for it. */
        public Builder denyCacheImageMultipleSizesInMemory() {
            denyCacheImageMultipleSizesInMemory = true;
            return this;
        }

        public ImageLoaderConfiguration build() {
            return new ImageLoaderConfiguration(this);
        }
    }
}
