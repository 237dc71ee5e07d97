/*
 * Lists a place's units for a results list: one row per loaded unit, and a final row with the
 * loaded and total counts while more units exist than are loaded. getCount decides through
 * hasMoreRow whether that extra row exists. getView tells the extra row apart by position alone:
 * any position at or past the loaded count is that row. Each row is built fresh in the brand's
 * colours.
 */
package com.lorranix.android.results.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.ProjectUtil;

/**
 * The units of a place: one row per loaded unit with its thumbnail, then a "more" row while the
 * place has more units than are loaded (more than 10 in all).
 */
public class PropertyListAdapter extends AbstractResultAdapter {
	private final Location _location;

	public PropertyListAdapter(Location location, BrandingInformation brand) {
		_location = location;
		_currentBrand = brand;
		// Without a brand the rows fall back to white text on black.
		bgColor = brand != null ? brand.getBackgroundColor() : Color.BLACK;
		textColor = brand != null ? brand.getTextColor() : Color.WHITE;
	}

	/**
	 * True only for a place with more than 10 units and fewer than all of them loaded: total 25
	 * with 10 loaded gives true, while total 8 with 5 loaded gives false because 8 is not over 10.
	 */
	private boolean hasMoreRow() {
		int total = _location.getTotalPlaces();
		return total > 10 && _location.placeCount() < total;
	}

	@Override
	public int getCount() {
		// With 10 of 25 units loaded this is 11, and position 10 is the "more" row.
		return _location.placeCount() + (hasMoreRow() ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return _location.getPlace(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused; each call returns a newly built row.
		Context ctx = parent.getContext();
		LinearLayout row = new LinearLayout(ctx);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setBackgroundColor(bgColor);
		int pad = ProjectUtil.getPixels(5);
		row.setPadding(pad, pad, pad, pad);
		TextView tv = new TextView(ctx);
		tv.setTextColor(textColor);
		// Position 10 with 10 of 25 units loaded lands here and shows "More... (10 of 25)".
		if (position >= _location.placeCount()) {
			tv.setText("More... (" + _location.placeCount() + " of " + _location.getTotalPlaces() + ")");
			row.addView(tv);
			return row;
		}
		AbstractPlace place = _location.getPlace(position);
		ImageView thumb = new ImageView(ctx);
		Bitmap bm = place.getThumbnail();
		if (bm != null)
			thumb.setImageBitmap(bm);
		else
			thumb.setImageResource(R.drawable.no_photo);
		thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The thumbnail is a quarter of the device width at a 4:3 aspect; on a 1080-pixel-wide
		// device that is 270 by 202 pixels, after integer division.
		int w = ProjectUtil.DEVICE_WIDTH / 4;
		row.addView(thumb, new LinearLayout.LayoutParams(w, w * 3 / 4));
		// The street comes first, or nothing when it is null. A Property adds its unit on the same
		// line and its basic display on the next, and the price always goes on a last line.
		StringBuilder sb = new StringBuilder(place.getStreet() != null ? place.getStreet() : "");
		if (place instanceof Property)
			sb.append(' ').append(((Property) place).getUnit()).append('\n').append(((Property) place).getBasicDisplay());
		sb.append('\n').append(place.getPrice());
		tv.setText(sb.toString());
		tv.setPadding(pad, 0, 0, 0);
		row.addView(tv);
		return row;
	}
}
