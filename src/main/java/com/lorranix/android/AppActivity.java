package com.lorranix.android;

import android.app.Activity;
import android.view.View;

import com.lorranix.android.lib.R;

/**
 * Base of the app's plain screens. A layout that carries the header's back arrow
 * (headerBackAction) gets it wired to close the screen.
 */
public class AppActivity extends Activity {

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View back = findViewById(R.id.headerBackAction);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
}
