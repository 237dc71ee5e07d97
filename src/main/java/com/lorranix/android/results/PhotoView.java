/*
 * Lists the loaded places of a result set as full-width photo rows. The set and brand arrive
 * through static fields set before the activity starts, and onCreate copies the set into an
 * instance field that the adapter and click listener read. Each row binds price, address, position
 * out of the total, beds and baths and lister, and loads the first photo or the thumbnail through
 * AQuery. A tap caches the set under RESULT_LIST and opens ResultDetail at the row's position.
 */
package com.lorranix.android.results;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.lorranix.android.AppActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

import java.util.HashMap;
import java.util.Map;

/**
 * The photo view of a result set: each place's photo one after another with its price, address
 * and beds and baths; a tap opens the place's detail. The set is handed over with setResultSet
 * before the screen starts.
 */
public class PhotoView extends AppActivity {
	/**
	 * Static hand-off from the starting screen, read once in onCreate.
	 */
	private static PlaceResults resultSet;
	private static BrandingInformation brandConfig;
	private PlaceResults results;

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
		results = resultSet;
		ListView lv = new ListView(this);
		if (brandConfig != null)
			lv.setBackgroundColor(brandConfig.getBackgroundColor());
		setContentView(lv);
		// Without a set the screen keeps an empty list.
		if (results == null)
			return;
		final AQuery listAQ = new AQuery(this);
		lv.setAdapter(new BaseAdapter() {
			public int getCount() {
				// Rows cover only the places loaded so far, not the total; this screen fetches no
				// further pages.
				return results.placeCount();
			}

			public Object getItem(int position) {
				return results.getPlace(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(PhotoView.this, R.layout.home_full_scr_listing_photo_item, null);
					// Rows are three quarters of the device width tall, e.g. 810 pixels on a
					// 1080-pixel-wide device.
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
							ProjectUtil.DEVICE_WIDTH * 3 / 4));
				}
				AbstractPlace place = results.getPlace(position);
				((TextView) convertView.findViewById(R.id.price)).setText(place.getPrice());
				((TextView) convertView.findViewById(R.id.address)).setText(place.getAddress());
				((TextView) convertView.findViewById(R.id.count)).setText((position + 1) + " of " + results.getTotalPlaces());
				DisplayAttributes da = place.getDisplayAttr();
				String bedBath = "";
				if (da != null)
					bedBath = (da.getBeds() != null ? da.getBeds() + " bd " : "") + (da.getBaths() != null ? da.getBaths() + " ba" : "");
				((TextView) convertView.findViewById(R.id.bedBath)).setText(bedBath);
				((TextView) convertView.findViewById(R.id.brText)).setText(place.getLister());
				convertView.findViewById(R.id.indicatorText).setVisibility(View.GONE);
				// The first gallery image is preferred, and the thumbnail URL is used when the
				// place has no images.
				String url = place.getImageCount() > 0 ? place.getImageUrl(0) : place.getThumbnailUrl();
				if (url != null)
					listAQ.recycle(convertView).id(R.id.listingPhoto).progress(R.id.progressBar)
							.image(url + "&width=" + ProjectUtil.DEVICE_WIDTH + "&quality=0.5", true, false);
				return convertView;
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The set is cached before opening so the detail screen finds it under
				// RESULT_LIST.
				DataDictionary.getInstance().putData(DataDictionary.RESULT_LIST, results);
				Map<String, Object> extras = new HashMap<String, Object>();
				extras.put("searchpos", position);
				extras.put("chacheParam", DataDictionary.RESULT_LIST);
				ProjectUtil.sendIntentWithFilters(PhotoView.this, "ResultDetail", extras, false);
			}
		});
	}
}
