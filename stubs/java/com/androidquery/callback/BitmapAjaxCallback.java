/*
 * Stand-in for the bundled android-query library (stubs/, see README): an image load. The reply is
 * decoded with BitmapFactory (scaled down by powers of two towards the target width, if one is
 * given) and, by default, set into the ImageView, or the fallback resource when the load failed.
 * A reply for a view that has since been given another URL (a recycled list row) is dropped.
 */
package com.androidquery.callback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

public class BitmapAjaxCallback extends AjaxCallback<Bitmap> {
    private static final Map<ImageView, String> lastUrl = new WeakHashMap<ImageView, String>();

    private ImageView imageView;
    private int targetWidth;
    private int fallback;

    /** Sets the view to load into, the target width (0: full size) and the fallback resource (0: none). */
    public BitmapAjaxCallback target(ImageView imageView, String url, int targetWidth, int fallback) {
        this.imageView = imageView;
        this.targetWidth = targetWidth;
        this.fallback = fallback;
        lastUrl.put(imageView, url);
        return this;
    }

    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
        if (bm != null) {
            iv.setImageBitmap(bm);
        } else if (fallback != 0) {
            iv.setImageResource(fallback);
        }
    }

    @Override
    Bitmap transform(byte[] data, Class<Bitmap> type) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (targetWidth > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= targetWidth) sample *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    @Override
    void deliver(String url, Bitmap result, AjaxStatus status) {
        if (Objects.equals(url, lastUrl.get(imageView))) {
            callback(url, imageView, result, status);
        }
    }
}
