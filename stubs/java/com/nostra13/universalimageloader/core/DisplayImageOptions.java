// Stand-in for Universal Image Loader (its early API, which the app calls): how one displayImage
// call shows and caches its image.
package com.nostra13.universalimageloader.core;

public final class DisplayImageOptions {
    final int stubImage;
    final boolean cacheInMemory;
    final boolean cacheOnDisc;
    final DecodingType decodingType;

    private DisplayImageOptions(Builder builder) {
        stubImage = builder.stubImage;
        cacheInMemory = builder.cacheInMemory;
        cacheOnDisc = builder.cacheOnDisc;
        decodingType = builder.decodingType;
    }

    public static class Builder {
        private int stubImage;
        private boolean cacheInMemory;
        private boolean cacheOnDisc;
        private DecodingType decodingType = DecodingType.FAST;

        /** The drawable shown while the image loads (without one the view is cleared). */
        public Builder showStubImage(int drawableId) {
            stubImage = drawableId;
            return this;
        }

        public Builder cacheInMemory() {
            cacheInMemory = true;
            return this;
        }

        /** Keeps the fetched bytes in the context's cache dir, so the URL is fetched only once. */
        public Builder cacheOnDisc() {
            cacheOnDisc = true;
            return this;
        }

        public Builder decodingType(DecodingType type) {
            decodingType = type;
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
