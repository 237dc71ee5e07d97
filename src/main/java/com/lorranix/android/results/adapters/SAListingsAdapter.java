/*
 * Shows the loaded places of a result set as rows of a caller-supplied layout, reusing the rows
 * the list hands back. getView inflates a row only when none is given, then populateLayout fills
 * its text views and starts an asynchronous thumbnail download through AQuery. Subclasses can
 * override populateLayout, which receives the row and an AQuery already bound to that row.
 */
package com.lorranix.android.results.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;

/**
 * Adapter over the loaded places of a result set, one row of the given layout per place: photo,
 * price, street, city and state, beds and baths, open house and courtesy line.
 */
public class SAListingsAdapter extends AbstractResultAdapter {
	protected PlaceResults mResults;
	protected Activity act;
	protected int layout;
	/**
	 * One AQuery for the activity is re-pointed at each row by recycle, so each row does not need
	 * its own instance.
	 */
	private final AQuery listAQ;

	public SAListingsAdapter(PlaceResults results, BrandingInformation brand, Activity act, int layout) {
		this.mResults = results;
		this._currentBrand = brand;
		this.act = act;
		this.layout = layout;
		this.listAQ = new AQuery(act);
	}

	@Override
	public int getCount() {
		// An adapter made with null results shows an empty list instead of failing.
		return mResults != null ? mResults.placeCount() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mResults.getPlace(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = act.getLayoutInflater().inflate(layout, parent, false);
		populateLayout(position, convertView, listAQ.recycle(convertView));
		return convertView;
	}

	protected void populateLayout(int position, View convertView, AQuery aq) {
		AbstractPlace place = mResults.getPlace(position);
		// A null place leaves the row's views as they were.
		if (place == null)
			return;
		((TextView) convertView.findViewById(R.id.price)).setText(place.getPrice());
		((TextView) convertView.findViewById(R.id.street)).setText(place.getStreet());
		((TextView) convertView.findViewById(R.id.cityState)).setText(place.getCity() + ", " + place.getState());
		DisplayAttributes da = place.getDisplayAttr();
		StringBuilder sb = new StringBuilder();
		// Only the known parts are joined: beds 3 and baths 2 with no square footage give "3 bd 2
		// ba ". With no display attributes the line is empty.
		if (da != null && da.getBeds() != null)
			sb.append(da.getBeds()).append(" bd ");
		if (da != null && da.getBaths() != null)
			sb.append(da.getBaths()).append(" ba ");
		if (da != null && da.getSqft() != null)
			sb.append(da.getSqft()).append(" sq.ft.");
		((TextView) convertView.findViewById(R.id.beds)).setText(sb.toString());
		// The open-house line shows the place's open-house indicator, if it has one.
		String openHouse = null;
		Indicators indicators = place.getShortIndicators();
		if (indicators != null && indicators.getIndicators() != null) {
			// The loop has no break, so when several indicators have type "OH" in any letter case,
			// the last one's message is shown.
			for (Indicator indicator : indicators.getIndicators()) {
				if ("OH".equalsIgnoreCase(indicator.getType()))
					openHouse = indicator.getMessage();
			}
		}
		((TextView) convertView.findViewById(R.id.openHouseText)).setText(openHouse);
		// The open-house block is hidden when there is no such indicator, so a reused row does not
		// keep an earlier place's block.
		convertView.findViewById(R.id.openHouseLayout).setVisibility(openHouse != null ? View.VISIBLE : View.GONE);
		String lister = place.getLister();
		((TextView) convertView.findViewById(R.id.ResultLister)).setText(lister);
		// The courtesy block shows only when the lister is non-null and non-empty.
		convertView.findViewById(R.id.courtesyLayout).setVisibility(lister != null && lister.length() > 0 ? View.VISIBLE : View.GONE);
		// The thumbnail is requested at half the device width and quality 0.5, for example
		// "&width=540&quality=0.5" on a 1080-pixel-wide device. AQuery shows progressBarLayout
		// while the image loads and caches it in memory but not on file.
		if (place.getThumbnailUrl() != null)
			aq.id(R.id.ResultThumbnail).progress(R.id.progressBarLayout)
					.image(place.getThumbnailUrl() + "&width=" + ProjectUtil.DEVICE_WIDTH / 2 + "&quality=0.5", true, false);
	}
}
