/*
 * Stand-in for the bundled android-query library (stubs/, see README): one HTTP request run in an
 * android.os.AsyncTask through java.net.HttpURLConnection, with the caller's headers and JSON body;
 * the reply (String or JSONObject, null for a code of 400 or above) and its AjaxStatus reach
 * callback() on the main thread. A progress view or dialog shows while the request runs.
 */
package com.androidquery.callback;

import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class AjaxCallback<T> {
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public AjaxCallback<T> header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** Called on the main thread when the request is done; the callers override it. */
    public void callback(String url, T object, AjaxStatus status) {
    }

    /** Runs the request (method GET, POST or PUT; body may be null) and hands on the reply. */
    public void async(final String method, final String url, final JSONObject body, final Class<T> type,
            final Object progress) {
        final AjaxStatus status = new AjaxStatus();
        showProgress(progress, true);
        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... unused) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method);
                    for (Map.Entry<String, String> h : headers.entrySet()) {
                        if (h.getValue() != null) conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    int code = conn.getResponseCode();
                    String message = conn.getResponseMessage();
                    InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    byte[] data = read(in);
                    conn.disconnect();
                    if (code >= 400) {
                        status.set(code, message, new String(data, StandardCharsets.UTF_8));
                        return null;
                    }
                    status.set(code, message, null);
                    return transform(data, type);
                } catch (Exception e) {
                    Log.w("AQuery", url + ": " + e);
                    if (status.getCode() == AjaxStatus.NETWORK_ERROR) status.set(AjaxStatus.NETWORK_ERROR, String.valueOf(e.getMessage()), null);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(T result) {
                showProgress(progress, false);
                deliver(url, result, status);
            }
        }.execute();
    }

    /** Turns the reply body into the type asked for. */
    @SuppressWarnings("unchecked")
    T transform(byte[] data, Class<T> type) throws Exception {
        String text = new String(data, StandardCharsets.UTF_8);
        return (T) (type == JSONObject.class ? new JSONObject(text) : text);
    }

    void deliver(String url, T result, AjaxStatus status) {
        callback(url, result, status);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) return out.toByteArray();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static void showProgress(Object progress, boolean show) {
        if (progress instanceof View) {
            ((View) progress).setVisibility(show ? View.VISIBLE : View.GONE);
        } else if (progress instanceof Dialog) {
            Dialog dialog = (Dialog) progress;
            if (show) dialog.show();
            else if (dialog.isShowing()) dialog.dismiss();
        }
    }
}
