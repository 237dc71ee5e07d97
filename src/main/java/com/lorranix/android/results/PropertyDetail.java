/*
 * Shows one listing from a cached result set and steps through the set. The position is held as
 * searchpos, the index in the set, plus unitpos, the index among a building's units or -1, and
 * current() resolves the pair to a place. load fetches the next page if needed, fills the listing
 * and its disclaimer logo in a SearchRunnable, then show builds a PropertyAdapter, hands a
 * building to the unit list, or reports an error. shownSearchpos and shownUnitpos remember the
 * listing on screen so a failed move rolls back to it.
 */
package com.lorranix.android.results;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.fav.SavePropertyActivity;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.adapters.PropertyAdapter;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A listing's detail (action "ResultDetail"): PropertyAdapter's rows for the listing at
 * "searchpos" (and "unitpos" within a building) of the result set cached under "chacheParam".
 * A listing that still needs data is filled from the server first; previous and next move
 * through the result set, loading its next page when needed; the gallery opens PhotoShow.
 */
public class PropertyDetail extends ActivityCommon {
	private static final int MENU_SAVE = 0, MENU_HOME = 1;
	private PlaceResults results;
	private String key;
	/**
	 * The requested position, changed by move before it is known to load.
	 */
	private int searchpos, unitpos;
	/**
	 * The position of the listing actually on screen; restored on failure and used by Save.
	 */
	private int shownSearchpos, shownUnitpos;
	private Property property;
	private PropertyAdapter adapter;
	private ListView lv;

	@Override
	public void doOnCreate() {
		searchpos = getIntent().getIntExtra("searchpos", 0);
		// -1 means the place at searchpos itself rather than a unit inside it.
		unitpos = getIntent().getIntExtra("unitpos", -1);
		key = getIntent().getStringExtra("chacheParam");
		Object o = DataDictionary.getInstance().getData(key);
		results = o instanceof PlaceResults ? (PlaceResults) o : null;
		setContentView(R.layout.property_detail);
		setupBackHeader();
		lv = (ListView) findViewById(R.id.detailList);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The info, description, features and compare rows open and close.
				if (position >= 2 && position < adapter.getCount() - 1) {
					adapter.setClickSelection(position);
					adapter.notifyDataSetChanged();
				}
			}
		});
		load();
	}

	private AbstractPlace current() {
		AbstractPlace p = results != null ? results.getPlace(searchpos) : null;
		// unitpos applies only when the place at searchpos is a Location; otherwise it is ignored.
		if (unitpos >= 0 && p instanceof Location)
			p = p.getPlace(unitpos);
		return p;
	}

	private BrandingInformation brand() {
		// The listing's own brand wins over the screen's brand.
		return property != null && property.getBrand() != null ? property.getBrand() : _brandConfig;
	}

	/** Loads the place at the current position (its page, then its data) and shows it. */
	private void load() {
		new SearchRunnable(this, 1, "Retrieving information...", false) {
			@Override
			protected void doSearch() {
				// One page is fetched when searchpos runs past the loaded places; with 20 loaded
				// and searchpos 20 the next page is loaded, and if the place is still missing
				// current() returns null and show reports an error.
				if (unitpos < 0 && results != null && searchpos >= results.placeCount())
					results.forwardFill();
				AbstractPlace p = current();
				// Only listings are filled here; a building is handed on to the unit list in show.
				if (p instanceof Property && p.needsData())
					((Property) p).selfGetData();
				if (p != null)
					p.getDisclaimerLogo();
			}

			@Override
			protected void doneLoading() {
				show();
			}
		}.go();
	}

	private void show() {
		AbstractPlace p = current();
		if (p != null && !(p instanceof Property)) {
			// A building among the results opens its units.
			DataDictionary.getInstance().putData(DataDictionary.LOCATION_LIST, p);
			Map<String, Object> extras = new HashMap<String, Object>();
			extras.put("searchpos", searchpos);
			extras.put("chacheParam", DataDictionary.LOCATION_LIST);
			ProjectUtil.sendIntentWithFilters(this, "AdvancedUIPropertyList", extras, false);
			// With no listing shown yet, the screen closes since it has nothing to display.
			if (property == null) {
				finish();
				return;
			}
			// Otherwise the position falls back to the listing still on screen, so next and
			// previous continue from it.
			searchpos = shownSearchpos;
			unitpos = shownUnitpos;
			return;
		}
		if (p == null || ((Property) p).dataError()) {
			String err = DataProvider.getLastError();
			// The dialog's second argument is true only when no listing has been shown yet.
			doAlertDialog(err != null && err.length() > 0 ? err : getString(R.string.proplist_error), property == null);
			searchpos = shownSearchpos;
			unitpos = shownUnitpos;
			return;
		}
		property = (Property) p;
		// The position is committed only after the listing loaded successfully.
		shownSearchpos = searchpos;
		shownUnitpos = unitpos;
		adapter = new PropertyAdapter(this, property, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				move(1);
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				move(-1);
			}
		}, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PhotoShow.setProperty(property);
				startActivity(new Intent(PropertyDetail.this, PhotoShow.class));
			}
		}, brand());
		if (brand() != null)
			lv.setBackgroundColor(brand().getBackgroundColor());
		lv.setAdapter(adapter);
		loadPhotos(property);
	}

	private void move(int step) {
		// Inside a building the step moves through its units, otherwise through the result set.
		if (unitpos >= 0)
			unitpos += step;
		else
			searchpos += step;
		load();
	}

	/** Fetches the listing's photos for the gallery row. */
	private void loadPhotos(final Property p) {
		new SearchRunnable(this, 2, "", false) {
			final Map<Integer, Bitmap> photos = new HashMap<Integer, Bitmap>();

			@Override
			protected void doSearch() {
				for (int i = 0; i < p.getImageCount(); i++) {
					// Photos are requested at half the device width in height.
					Bitmap bm = DataProvider.downloadBitmap(p.getImageUrl(i) + "&height=" + ProjectUtil.DEVICE_WIDTH / 2 + "&quality=0.5");
					if (bm != null)
						photos.put(i, bm);
				}
			}

			@Override
			protected void doneLoading() {
				// Photos apply only if the listing is still the one shown; a move made meanwhile
				// drops them.
				if (p == property)
					adapter.updatePictures(photos);
			}
		}.go();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (ProjectUtil.isSaveEnabled(_server.getApplication()))
			menu.add(Menu.NONE, MENU_SAVE, 1, "Save").setIcon(R.drawable.menu_save);
		menu.add(Menu.NONE, MENU_HOME, 2, "Home").setIcon(R.drawable.menu_home);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SAVE) {
			Intent save = new Intent(this, SavePropertyActivity.class);
			// Save uses the shown position, not a pending one that may still be loading.
			save.putExtra("searchpos", shownSearchpos);
			save.putExtra("unitpos", shownUnitpos);
			save.putExtra("chacheParam", key);
			save.putExtra("searchtype", results.getSearchType());
			save.putExtra("brandCode", _brandConfig.getBrinfoXmlObject().getBrandNumber());
			startActivity(save);
			return true;
		} else if (item.getItemId() == MENU_HOME) {
			ProjectUtil.goHome(this);
			return true;
		}
		return false;
	}
}
