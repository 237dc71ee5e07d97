/*
 * Gets one spoken address by launching the platform speech recognizer with a free-form model and
 * at most one result. It returns the first match wrapped in an xml.Address under RETPARAM with
 * RESULT_OK, or returns RESULT_CANCELED, and then finishes.
 */
package com.lorranix.android.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import com.lorranix.android.xml.Address;

import java.util.ArrayList;

/**
 * Voice input of an address: asks the device's speech recognizer and hands the recognised text
 * back to the caller as "RETPARAM" (an xml.Address), then closes.
 */
public class VoiceRecognitionActivity extends Activity {
	public static final String RETPARAM = "RETPARAM";
	private static final int RECOGNIZE_REQUEST = 1234;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The recognizer is launched only on first creation, because a recreated activity would
		// otherwise start a second recognizer while the first result is still pending.
		if (savedInstanceState == null) {
			Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say an address");
			i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
			startActivityForResult(i, RECOGNIZE_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != RECOGNIZE_REQUEST)
			return;
		ArrayList<String> matches = data != null ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
		// A cancelled recognizer, missing data or an empty match list all end as RESULT_CANCELED,
		// so callers need to check only the result code.
		if (resultCode == RESULT_OK && matches != null && !matches.isEmpty()) {
			setResult(RESULT_OK, new Intent().putExtra(RETPARAM, new Address(matches.get(0))));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
