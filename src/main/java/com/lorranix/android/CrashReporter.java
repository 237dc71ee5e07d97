/*
 * Records uncaught exceptions before passing them on. The constructor stores the context in a
 * static field that the static Log shares, so Log appends to the file only once a reporter exists;
 * before that it writes to logcat alone. uncaughtException builds one entry with device and
 * network state, logs it, reports the exception to Crashlytics, and only then calls the earlier
 * handler.
 */
package com.lorranix.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Default uncaught-exception handler: writes the crash, with device and network state, to the
 * crash log (files/crash.log) and to the crash-report service, then hands it on to the handler
 * that was installed before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
	public static final String CRASH_LOG = "crash.log";
	private static final String TAG = "CrashReporter";

	private static Context appContext;

	private final Thread.UncaughtExceptionHandler previous;
	private final ConnectivityManager connectivity;

	public CrashReporter(Thread.UncaughtExceptionHandler previous, ConnectivityManager cm, Context ctx) {
		this.previous = previous;
		this.connectivity = cm;
		appContext = ctx;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// No connectivity manager or no active network is written as "none".
		NetworkInfo info = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
		Log("CRASH in thread " + thread.getName() + " (" + Build.MANUFACTURER + " " + Build.MODEL
				+ ", Android " + Build.VERSION.RELEASE + ", network "
				+ (info != null ? info.getTypeName() + " " + info.getState() : "none") + ")\n"
				+ getStackTrace(ex));
		Crashlytics.logException(ex);
		// The earlier handler runs last, after both records are made; with none installed, the
		// exception stops here.
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}

	/**
	 * Appends a dated entry to the crash log.
	 */
	public static void Log(String message) {
		android.util.Log.e(TAG, message);
		if (appContext == null) {
			return;
		}
		try {
			// Opened in append mode, so each crash adds an entry to the log instead of replacing
			// it.
			FileWriter w = new FileWriter(new File(appContext.getFilesDir(), CRASH_LOG), true);
			w.write(new Date() + " " + message + "\n");
			w.close();
		} catch (IOException e) {
			android.util.Log.e(TAG, "crash log not written", e);
		}
	}

	public static void logCrashLyticsLog(String message) {
		Crashlytics.log(message);
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
