/*
 * Stand-in for the bundled android-query library (stubs/, see README): picks a view by id inside
 * its root (an activity or a view; recycle() re-roots it) and loads images into it, and sends GET,
 * POST and PUT requests with JSON bodies, through the callback classes. The progress view or dialog
 * given by progress() applies to the next request only.
 */
package com.androidquery;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;

import org.json.JSONObject;

public class AQuery {
    private Activity activity;
    private View root;
    private View view;
    private Object progress;

    public AQuery(Activity activity) {
        this.activity = activity;
    }

    public AQuery(View root) {
        this.root = root;
        this.view = root;
    }

    public AQuery recycle(View root) {
        this.root = root;
        this.view = root;
        this.progress = null;
        return this;
    }

    private View find(int id) {
        return root != null ? root.findViewById(id) : activity != null ? activity.findViewById(id) : null;
    }

    public AQuery id(int id) {
        view = find(id);
        return this;
    }

    public AQuery progress(int id) {
        progress = find(id);
        return this;
    }

    public AQuery progress(Dialog dialog) {
        progress = dialog;
        return this;
    }

    public AQuery gone() {
        if (view != null) view.setVisibility(View.GONE);
        return this;
    }

    public AQuery image(int resId) {
        if (view instanceof ImageView) ((ImageView) view).setImageResource(resId);
        return this;
    }

    /** The cache flags are accepted; every load is fetched again. */
    public AQuery image(String url, boolean memCache, boolean fileCache) {
        return image(url, memCache, fileCache, 0, 0, null);
    }

    public AQuery image(String url, boolean memCache, boolean fileCache, int targetWidth, int fallbackId) {
        return image(url, memCache, fileCache, targetWidth, fallbackId, null);
    }

    public AQuery image(String url, boolean memCache, boolean fileCache, int targetWidth, int fallbackId,
            BitmapAjaxCallback callback) {
        if (view instanceof ImageView) {
            BitmapAjaxCallback cb = callback != null ? callback : new BitmapAjaxCallback();
            cb.target((ImageView) view, url, targetWidth, fallbackId).async("GET", url, null, Bitmap.class, progress);
        }
        progress = null;
        return this;
    }

    public <T> AQuery ajax(String url, Class<T> type, AjaxCallback<T> callback) {
        return send("GET", url, null, type, callback);
    }

    public <T> AQuery post(String url, JSONObject params, Class<T> type, AjaxCallback<T> callback) {
        return send("POST", url, params, type, callback);
    }

    public <T> AQuery put(String url, JSONObject params, Class<T> type, AjaxCallback<T> callback) {
        return send("PUT", url, params, type, callback);
    }

    private <T> AQuery send(String method, String url, JSONObject params, Class<T> type, AjaxCallback<T> callback) {
        callback.async(method, url, params, type, progress);
        progress = null;
        return this;
    }
}
