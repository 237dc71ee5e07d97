package com.lorranix.android.mapper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorranix.android.AppActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the map of search results. No map tiles or map view are available, so the result
 * set's places are drawn as markers (their price) on a plain pane, placed by latitude and
 * longitude scaled into the pane; a marker opens the place's detail, or a building's units.
 * The result set and brand are handed over with setResultSet and setBrandConfig before the screen
 * starts.
 */
public class SearchMapper extends AppActivity {
	private static PlaceResults resultSet;
	private static BrandingInformation brandConfig;

	public static void setResultSet(PlaceResults results) {
		resultSet = results;
	}

	public static void setBrandConfig(BrandingInformation brand) {
		brandConfig = brand;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(createMapView(this, resultSet, brandConfig));
	}

	/**
	 * The map of a result set: a title with the result position and a pane with a marker per
	 * loaded place; a marker opens the place's detail, or a building's units.
	 */
	public static View createMapView(final Activity act, final PlaceResults results, BrandingInformation brand) {
		LinearLayout root = new LinearLayout(act);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(act);
		int pad = ProjectUtil.getPixels(8);
		title.setPadding(pad, pad, pad, pad);
		root.addView(title);
		MapPane pane = new MapPane(act);
		root.addView(pane, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		if (brand != null) {
			title.setBackgroundColor(brand.getHeaderColor());
			title.setTextColor(brand.getHeaderTextColor());
			pane.setBackgroundColor(brand.getBackgroundColor());
		}
		if (results == null)
			return root;
		title.setText(results.getPositionText());
		for (int i = 0; i < results.placeCount(); i++) {
			final int position = i;
			AbstractPlace place = results.getPlace(i);
			TextView marker = new TextView(act);
			marker.setText(place.getPrice());
			marker.setBackgroundColor(Color.WHITE);
			marker.setTextColor(Color.BLACK);
			marker.setPadding(pad / 2, pad / 4, pad / 2, pad / 4);
			marker.setTag(place);
			marker.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPlace(act, results, position);
				}
			});
			pane.addView(marker);
		}
		return root;
	}

	/** Opens a place of the result set: a listing its detail, a building its units. */
	public static void openPlace(Activity act, PlaceResults results, int position) {
		AbstractPlace p = results.getPlace(position);
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("searchpos", position);
		if (p instanceof Property) {
			DataDictionary.getInstance().putData(DataDictionary.RESULT_LIST, results);
			extras.put("chacheParam", DataDictionary.RESULT_LIST);
			ProjectUtil.sendIntentWithFilters(act, "ResultDetail", extras, false);
		} else {
			DataDictionary.getInstance().putData(DataDictionary.LOCATION_LIST, p);
			extras.put("chacheParam", DataDictionary.LOCATION_LIST);
			ProjectUtil.sendIntentWithFilters(act, "AdvancedUIPropertyList", extras, false);
		}
	}

	/** Lays each marker out at its place's position within the bounds of all the places. */
	static class MapPane extends ViewGroup {
		MapPane(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
					getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
			for (int i = 0; i < getChildCount(); i++) {
				AbstractPlace p = (AbstractPlace) getChildAt(i).getTag();
				minLat = Math.min(minLat, p.getLatitude());
				maxLat = Math.max(maxLat, p.getLatitude());
				minLon = Math.min(minLon, p.getLongitude());
				maxLon = Math.max(maxLon, p.getLongitude());
			}
			// A single place (or places at one point) sits in the middle of the pane.
			double latSpan = maxLat - minLat, lonSpan = maxLon - minLon;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				AbstractPlace p = (AbstractPlace) child.getTag();
				int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
				double fx = lonSpan > 0 ? (p.getLongitude() - minLon) / lonSpan : 0.5;
				double fy = latSpan > 0 ? (maxLat - p.getLatitude()) / latSpan : 0.5;
				int x = (int) (fx * Math.max(0, r - l - w));
				int y = (int) (fy * Math.max(0, b - t - h));
				child.layout(x, y, x + w, y + h);
			}
		}
	}
}
