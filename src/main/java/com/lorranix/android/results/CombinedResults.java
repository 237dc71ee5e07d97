/*
 * Shows a cached result set either as a list or as SearchMapper's map, both drawn from the same
 * PlaceResults object. doOnCreate reads the set from DataDictionary, builds the list adapter and
 * picks the starting view, and showView swaps list and map inside mapContainer. When the adapter
 * populates its last row it calls loadNextPage, whose completion refreshes the list and, if the
 * map is visible, rebuilds it; onResume does the same after the detail screen. Taps in the list go
 * through SearchMapper.openPlace, so list and map open places the same way.
 */
package com.lorranix.android.results;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.lorranix.android.ActivityCommon;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.fav.SaveSearchActivity;
import com.lorranix.android.lib.R;
import com.lorranix.android.mapper.SearchMapper;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.results.adapters.SAListingsAdapter;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;


/**
 * The search results (action "CombinedResultScreen"): the result set cached under the
 * "chacheParam" key, as a list starting at "position", or as the map (SearchMapper) when the
 * "defaultView" extra (else the default_view_new preference) is 2. The next page loads when the
 * list's last row shows; the options menu switches between list and map. A listing opens its detail, a building its units.
 */
public class CombinedResults extends ActivityCommon implements ISearchResultsList {
	/**
	 * These are the menu item ids read back in onOptionsItemSelected, where List and Map share one
	 * branch that compares against MENU_MAP.
	 */
	private static final int MENU_LIST = 3, MENU_MAP = 0, MENU_SAVE = 1, MENU_HOME = 2;
	/**
	 * Only this value of defaultView selects the map; any other value starts on the list.
	 */
	private static final int VIEW_MAP = 2;
	private PlaceResults results;
	private String key;
	private SAListingsAdapter adapter;
	private SearchRunnable pageLoader;
	private ListView lv;
	/**
	 * Kept so that refreshes rebuild the map only while it is the visible view.
	 */
	private boolean showingMap;

	@Override
	public void doOnCreate() {
		// A missing key falls back to DataDictionary.RESULT_LIST.
		key = getIntent().getStringExtra("chacheParam");
		if (key == null)
			key = DataDictionary.RESULT_LIST;
		Object o = DataDictionary.getInstance().getData(key);
		// Anything other than a PlaceResults under the key counts as no results.
		results = o instanceof PlaceResults ? (PlaceResults) o : null;
		int defaultView = getIntent().getIntExtra("defaultView", ProjectUtil.readPrefIntParam(this, "default_view_new"));
		setContentView(R.layout.search_results);
		// A missing, failed or empty set shows the provider's last error or the fallback text and
		// returns before lv and adapter exist, which is why onResume checks adapter for null.
		if (results == null || results.isError() || results.placeCount() == 0) {
			String err = DataProvider.getLastError();
			doAlertDialog(err != null && err.length() > 0 ? err : "No listings found.", true);
			return;
		}
		// The result set's brand takes precedence over the screen's own brand.
		if (results.getBrand() != null)
			_brandConfig = results.getBrand();
		setupBackHeader();
		lv = (ListView) findViewById(R.id.resultList);
		lv.setBackgroundColor(_brandConfig.getBackgroundColor());
		adapter = new SAListingsAdapter(results, _brandConfig, this, R.layout.home_location_item_v2) {
			@Override
			protected void populateLayout(int position, View convertView, AQuery aq) {
				super.populateLayout(position, convertView, aq);
				convertView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				// Populating the last row means the user reached the end of the loaded places;
				// with 20 loaded, binding row 19 asks for the next page.
				if (position == getCount() - 1)
					loadNextPage();
			}
		};
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SearchMapper.openPlace(CombinedResults.this, results, position);
			}
		});
		// The initial scroll comes from the "position" extra, or 0.
		lv.setSelection(getIntent().getIntExtra("position", 0));
		showView(defaultView == VIEW_MAP);
	}

	/** Shows the map (SearchMapper's map of the loaded places) or the list. */
	private void showView(boolean map) {
		showingMap = map;
		ViewGroup mapContainer = (ViewGroup) findViewById(R.id.mapContainer);
		// The map is rebuilt each time because createMapView makes markers only for the places
		// loaded at that moment.
		mapContainer.removeAllViews();
		if (map) {
			CrashReporter.logCrashLyticsLog("Show Listing on Map:");
			mapContainer.addView(SearchMapper.createMapView(this, results, _brandConfig), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		mapContainer.setVisibility(map ? View.VISIBLE : View.GONE);
		lv.setVisibility(map ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The detail screen may have loaded more pages of the same result set.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			if (showingMap)
				showView(true);
		}
	}

	/** Asks for the result set's next page, once at a time, while there are pages left. */
	private void loadNextPage() {
		// Stops when no page is left or a load is still running; with current page 2 and last page
		// 3, 3 >= 3 and nothing is fetched.
		if (results.getCurrentPage() + 1 >= results.getLastPage() || (pageLoader != null && pageLoader.isRunning()))
			return;
		pageLoader = new SearchRunnable(this, 2, "", false) {
			@Override
			protected void doSearch() {
				results.forwardFill();
			}

			@Override
			protected void doneLoading() {
				// The adapter's count grows with the appended places once this runs.
				adapter.notifyDataSetChanged();
				if (showingMap)
					showView(true);
			}
		};
		pageLoader.go();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (results == null)
			return false;
		menu.add(Menu.NONE, MENU_LIST, 0, "List").setIcon(R.drawable.menu_list);
		menu.add(Menu.NONE, MENU_MAP, 1, "Map").setIcon(R.drawable.menu_map);
		// Save appears only when saving is enabled for the application.
		if (ProjectUtil.isSaveEnabled(_server.getApplication()))
			menu.add(Menu.NONE, MENU_SAVE, 2, "Save").setIcon(R.drawable.menu_save);
		menu.add(Menu.NONE, MENU_HOME, 3, "Home").setIcon(R.drawable.menu_home);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_LIST:
		case MENU_MAP:
			showView(item.getItemId() == MENU_MAP);
			return true;
		case MENU_SAVE:
			Intent save = new Intent(this, SaveSearchActivity.class);
			// The same cache key is passed so the save screen reads this very result set.
			save.putExtra("chacheParam", key);
			save.putExtra("searchtype", results.getSearchType());
			save.putExtra("brandCode", _brandConfig.getBrinfoXmlObject().getBrandNumber());
			startActivity(save);
			return true;
		case MENU_HOME:
			ProjectUtil.goHome(this);
			return true;
		}
		return false;
	}
}
