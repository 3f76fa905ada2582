// Stand-in for Universal Image Loader (its early API, which the app calls): why an image did not load.
package com.nostra13.universalimageloader.core;

public enum FailReason {
    /** It could not be fetched: a bad URL, a network error or timeout, an HTTP error status. */
    IO_ERROR,
    /** The bytes fetched are no image BitmapFactory can decode. */
    DECODING_ERROR,
    OUT_OF_MEMORY,
    UNKNOWN
}
