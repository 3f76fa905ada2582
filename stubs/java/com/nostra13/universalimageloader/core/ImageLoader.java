// Stand-in for Universal Image Loader (its early API, which the app calls): a small working loader.
// displayImage shows the stub, fetches the URL on a worker thread (HttpURLConnection with the
// configured timeouts, or the disc cache), decodes it with BitmapFactory, and on the main thread
// sets it on the view and tells the listener. A view bound to a newer request (or a loader
// stopped since) drops the older result.
package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    private volatile ImageLoaderConfiguration config;
    private volatile LruCache<String, Bitmap> memoryCache;
    private ExecutorService executor;
    /** Each view's latest request; only that request may set its image. Main thread only. */
    private final Map<ImageView, Object> requests = new WeakHashMap<ImageView, Object>();

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /** Takes the settings; a later call replaces them and empties the memory cache. */
    public void init(ImageLoaderConfiguration configuration) {
        int bytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        memoryCache = new LruCache<String, Bitmap>(bytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        config = configuration;
    }

    /** Call on the main thread; the listener is called there too. */
    public void displayImage(final String url, final ImageView view, final DisplayImageOptions options,
            final ImageLoadingListener listener) {
        final ImageLoaderConfiguration config = this.config;
        final LruCache<String, Bitmap> memoryCache = this.memoryCache;
        if (config == null) {
            throw new IllegalStateException("ImageLoader.init was not called");
        }
        final Object request = new Object();
        requests.put(view, request);
        final String key = config.denyCacheImageMultipleSizesInMemory ? url : url + "#" + options.decodingType;
        Bitmap cached = options.cacheInMemory && url != null ? memoryCache.get(key) : null;
        // A null listener throws here; the real ImageLoader puts an empty listener in its place.
        listener.onLoadingStarted();
        if (cached != null) {
            view.setImageBitmap(cached);
            listener.onLoadingComplete();
            return;
        }
        if (options.stubImage != 0) {
            view.setImageResource(options.stubImage);
        } else {
            view.setImageDrawable(null);
        }
        DisplayMetrics screen = view.getResources().getDisplayMetrics();
        final int width = view.getWidth() > 0 ? view.getWidth() : screen.widthPixels;
        final int height = view.getHeight() > 0 ? view.getHeight() : screen.heightPixels;
        final Handler main = new Handler(Looper.getMainLooper());

        executor().execute(new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                FailReason failure = null;
                try {
                    bitmap = decode(fetch(config, url, options.cacheOnDisc), options.decodingType, width, height);
                    if (bitmap == null) {
                        failure = FailReason.DECODING_ERROR;
                    } else if (options.cacheInMemory) {
                        memoryCache.put(key, bitmap);
                    }
                } catch (IOException e) {
                    failure = FailReason.IO_ERROR;
                } catch (OutOfMemoryError e) {
                    failure = FailReason.OUT_OF_MEMORY;
                } catch (RuntimeException e) {
                    failure = FailReason.UNKNOWN;
                }
                final Bitmap result = bitmap;
                final FailReason reason = failure;
                main.post(new Runnable() {
                    public void run() {
                        if (requests.get(view) != request) {
                            return; // the view shows another URL now, or the loader was stopped
                        }
                        requests.remove(view);
                        if (result != null) {
                            view.setImageBitmap(result);
                            listener.onLoadingComplete();
                        } else {
                            listener.onLoadingFailed(reason);
                        }
                    }
                });
            }
        });
    }

    /** Drops all pending work (its listeners are not called); later displayImage calls work again. */
    public void stop() {
        synchronized (this) {
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }
        }
        requests.clear();
    }

    private synchronized ExecutorService executor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(3, runnable -> {
                Thread thread = new Thread(runnable, "ImageLoader");
                thread.setDaemon(true);
                return thread;
            });
        }
        return executor;
    }

    /** The image's bytes, from the disc cache when asked and there, otherwise from the network. */
    private static byte[] fetch(ImageLoaderConfiguration config, String url, boolean cacheOnDisc)
            throws IOException {
        File file = cacheOnDisc ? new File(new File(config.context.getCacheDir(), "images"), sha1(url)) : null;
        if (file != null && file.length() > 0) {
            return readAll(new FileInputStream(file));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(config.httpConnectTimeout);
        connection.setReadTimeout(config.httpReadTimeout);
        byte[] data;
        try {
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            data = readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
        if (file != null) {
            File part = new File(file.getPath() + ".part");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(part)) {
                out.write(data);
            } catch (IOException e) {
                // not kept on disc this time; the image is shown all the same
            }
            part.renameTo(file);
        }
        return data;
    }

    private static Bitmap decode(byte[] data, DecodingType type, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (type == DecodingType.MEMORY_SAVING) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
