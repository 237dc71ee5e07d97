package com.lorranix.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;

/**
 * Base of the screens that show search results (the result list, the units of a place, a
 * listing's detail). onCreate hands over to the screen's doOnCreate.
 */
public abstract class ActivityCommon extends AppActivity {

	protected SearchProvider _server;
	protected BrandingInformation _brandConfig;
	/** Brand of the place being saved, kept while the save screen is open. */
	protected static BrandingInformation _savedBrand;
	protected RelativeLayout _headerBar;
	protected boolean _showCallButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_server = SearchProvider.getInstance();
		_brandConfig = SearchProvider.getHomeBrand();
		doOnCreate();
	}

	/** Reads the screen's intent and cached data and builds it. */
	public abstract void doOnCreate();

	/**
	 * Colours a layout's back header (header_bar_back: HeaderBar with its back arrow and
	 * ImageView01) with the brand's header colour and image.
	 */
	protected void setupBackHeader() {
		View hdr = findViewById(R.id.HeaderBar);
		int color = _brandConfig.getHeaderColor();
		hdr.setBackgroundColor(color);
		((ImageView) hdr.findViewById(R.id.headerBackAction)).setImageResource(
				ProjectUtil.isDarkColor(color) ? R.drawable.header_back : R.drawable.header_back_dark);
		Bitmap bm = _brandConfig.getHeaderImage();
		((ImageView) hdr.findViewById(R.id.ImageView01)).setImageBitmap(bm != null ? bm
				: BitmapFactory.decodeResource(getResources(), R.drawable.login_header));
	}

	/** Shows msg; with finishOnOk the screen closes when the alert is dismissed. */
	public void doAlertDialog(String msg, boolean finishOnOk) {
		ProjectUtil.doAlertDialog(msg, this, finishOnOk);
	}

	public int getLoginCount() {
		return RatingAppUtil.getLoginCount(this);
	}

	/** Starts the activity named by its class name with one int extra. */
	public void sendIntent(String className, String key, int value) {
		Intent i = new Intent();
		i.setClassName(this, className);
		i.putExtra(key, value);
		startActivity(i);
	}

	public void sendIntent(String className, String key, int value, String key2, String value2) {
		Intent i = new Intent();
		i.setClassName(this, className);
		i.putExtra(key, value);
		i.putExtra(key2, value2);
		startActivity(i);
	}
}
