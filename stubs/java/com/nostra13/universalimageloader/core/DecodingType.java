// Stand-in for Universal Image Loader (its early API, which the app calls): how a fetched image
// is decoded.
package com.nostra13.universalimageloader.core;

public enum DecodingType {
    /** Full size, ARGB_8888. */
    FAST,
    /** Scaled down by a power of two to about the view's size (or the screen's), RGB_565. */
    MEMORY_SAVING
}
