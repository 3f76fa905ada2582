// Stand-in for Universal Image Loader (its early API, which the app calls): what displayImage
// tells the caller, always on the main thread.
package com.nostra13.universalimageloader.core;

public interface ImageLoadingListener {
    /** The stub image is shown and the image is being loaded. */
    void onLoadingStarted();

    void onLoadingFailed(FailReason failReason);

    /** The image is set on the view. */
    void onLoadingComplete();
}
