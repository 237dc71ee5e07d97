package com.lorranix.android.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.lorranix.android.ActivityCommon;

/**
 * A server call for a screen: doSearch() runs in the background (android.os.AsyncTask), then
 * doneLoading() runs on the main thread. The style says what the user sees meanwhile:
 * SPLASH (0) calls setupSplash(), PROGRESS (1) shows a progress dialog with the message, 2 shows
 * nothing.
 */
public abstract class SearchRunnable {
	private static final int SPLASH = 0;
	private static final int PROGRESS = 1;

	/** True while any SearchRunnable's background work runs. */
	public static boolean isServerCallActive = false;

	private final Activity srActivity;
	private final int srStyle;
	private final String srMessage;
	private final boolean srCancelable;
	private ProgressDialog srDialog;
	private boolean srRunning = false;

	public SearchRunnable(Activity act, int style, String message, boolean cancelable) {
		this.srActivity = act;
		this.srStyle = style;
		this.srMessage = message;
		this.srCancelable = cancelable;
	}

	public SearchRunnable(Activity act, int style, String message) {
		this(act, style, message, true);
	}

	public SearchRunnable(Activity act, int style) {
		this(act, style, "Loading...", true);
	}

	public SearchRunnable(ActivityCommon act) {
		this(act, PROGRESS, "Loading...", true);
	}

	protected abstract void doSearch();

	protected abstract void doneLoading();

	/**
	 * The splash of a SPLASH job; screens without a splash of their own get the progress dialog.
	 */
	protected void setupSplash() {
		showProgress();
	}

	public boolean isRunning() {
		return srRunning;
	}

	public void go() {
		srRunning = true;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				isServerCallActive = true;
				if (srStyle == SPLASH) {
					setupSplash();
				} else if (srStyle == PROGRESS) {
					showProgress();
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				doSearch();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (srDialog != null && srDialog.isShowing()) {
					srDialog.dismiss();
				}
				srDialog = null;
				srRunning = false;
				isServerCallActive = false;
				doneLoading();
			}
		}.execute();
	}

	private void showProgress() {
		srDialog = ProgressDialog.show(srActivity, "", srMessage, true, srCancelable);
	}
}
