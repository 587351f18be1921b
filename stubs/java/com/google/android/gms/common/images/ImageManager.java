// Stand-in for ImageManager of Google Play services (play-services-base), which needs the Google
// Play services app on the device. It loads the image of a content, file or http(s) Uri on a
// background thread and hands it back on the main thread, or the default drawable when the Uri is
// null or cannot be loaded.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

public final class ImageManager {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context);
    }

    public void loadImage(final OnImageLoadedListener listener, final Uri uri, final int defaultResId) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = uri != null ? decode(uri) : null;
                final Drawable drawable = bitmap != null
                        ? new BitmapDrawable(context.getResources(), bitmap)
                        : (defaultResId != 0 ? context.getResources().getDrawable(defaultResId) : null);
                final boolean isRequestedDrawable = bitmap != null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onImageLoaded(uri, drawable, isRequestedDrawable);
                    }
                });
            }
        });
    }

    /**
     * Returns null when the Uri cannot be read or holds no image.
     */
    private Bitmap decode(Uri uri) {
        String scheme = uri.getScheme();
        try {
            InputStream in = "http".equals(scheme) || "https".equals(scheme)
                    ? new URL(uri.toString()).openStream()
                    : context.getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }
}
