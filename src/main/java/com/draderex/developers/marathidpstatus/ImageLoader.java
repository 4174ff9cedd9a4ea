/*
 * Fetches a picture over HTTP and decodes it, or writes a bitmap to a file, and reports back
 * through callbacks. load starts one new thread per call, which runs download and posts either
 * onImageLoaded or onError to the main looper. onProgress is instead called straight from that
 * worker thread as bytes arrive. saveBitmap does its file work on the calling thread and posts
 * only the callback. HTTP, I/O and decode failures reach callers as an ImageError carrying a
 * message.
 */
package com.draderex.developers.marathidpstatus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a picture on a worker thread and hands it to the listener on the main thread.
 * Progress is reported from the worker thread as the bytes arrive.
 */
public class ImageLoader {

    public interface ImageListener {
        void onImageLoaded(Bitmap bitmap);

        void onError(ImageError error);

        void onProgress(int progress);
    }

    public interface SaveCallback {
        void onSaved();

        void onSaveError(ImageError error);
    }

    public static class ImageError extends Exception {
        public ImageError(String message) {
            super(message);
        }
    }

    private final ImageListener listener;

    public ImageLoader(ImageListener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once; each call starts its own thread, which ends after posting exactly one
     * result.
     */
    public void load(final String url, final boolean reportProgress) {
        new Thread() {
            public void run() {
                try {
                    final Bitmap bitmap = download(url, reportProgress);
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onImageLoaded(bitmap);
                        }
                    });
                } catch (final ImageError error) {
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                }
            }
        }.start();
    }

    private Bitmap download(String url, boolean reportProgress) throws ImageError {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 fails here, before the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ImageError("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // This is -1 when the server sends no length, and progress is then skipped rather than
            // divided by it.
            int total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // Percent of bytes so far, e.g. 4096 of 16384 gives 409600 / 16384 = 25; this runs
                // on the worker thread, so a listener touching views must post itself.
                if (reportProgress && total > 0) {
                    listener.onProgress(out.size() * 100 / total);
                }
            }
            in.close();
            byte[] data = out.toByteArray();
            // The whole body is buffered first because decodeByteArray needs all of it; it returns
            // null for bytes it can't decode.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                throw new ImageError("Not a picture: " + url);
            }
            return bitmap;
        } catch (IOException e) {
            // Connection and read failures become the one error type the listener knows.
            throw new ImageError(e.toString());
        } finally {
            // Runs on success and on every error path, including the ImageError thrown above.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes the bitmap in the given format, making the folders it needs. The callback runs on the
     * main thread.
     */
    public static void saveBitmap(File file, Bitmap bitmap, final SaveCallback callback,
                                  Bitmap.CompressFormat format, boolean overwrite) {
        // Null means success; the checks run in order, so a null bitmap is reported even when the
        // file already exists.
        ImageError error = null;
        if (bitmap == null) {
            error = new ImageError("No picture to save");
        } else if (file.exists() && !overwrite) {
            error = new ImageError("Already there: " + file);
        } else {
            // Its result is ignored; if the folders can't be made, opening the stream fails and
            // lands in the catch below.
            file.getParentFile().mkdirs();
            try {
                FileOutputStream out = new FileOutputStream(file);
                // Quality 100 is the best for lossy formats and is ignored for PNG; compress
                // returns false when it could not encode.
                boolean written = bitmap.compress(format, 100, out);
                out.close();
                if (!written) {
                    error = new ImageError("Could not write " + file);
                }
            } catch (IOException e) {
                error = new ImageError(e.toString());
            }
        }
        final ImageError result = error;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    callback.onSaved();
                } else {
                    callback.onSaveError(result);
                }
            }
        });
    }

    /**
     * post always queues, even from the main thread, so callbacks run later and never inside the
     * caller's own call.
     */
    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
