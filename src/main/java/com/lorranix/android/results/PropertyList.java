/*
 * Lists the properties of one location that is fetched from the shared DataDictionary under the
 * key passed in the intent. doOnCreate reads the search position and page, then either runs a
 * ListGetter, whose doSearch appends server results to the location and whose doneLoading builds
 * the list, or builds the list at once. setupPropertyList attaches the adapter and the brand
 * header and starts a thread that downloads the thumbnails. Menu actions hand data to the map,
 * photo, save, refine and area screens through static setters or DataDictionary before sending
 * intents. A row tap opens the detail screen, except for the extra row after the loaded places,
 * which loads the next page.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.mapper.SearchMapper;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.adapters.PropertyListAdapter;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;

import java.util.HashMap;
import java.util.Map;

public class PropertyList extends ActivityCommon implements ISearchResultsList, AdapterView.OnItemClickListener
{
	protected ListView _lv;

	protected View _callButton;

	protected Location _currentLocation;

	/**
	 * MENU_MAP and MENU_PHOTO are never added to the menu; they are reached only through the View
	 * dialog in handleOptionsItemSelection.
	 */
	private static final int MENU_MAP = 0;

	private static final int MENU_SAVE = 1;

	protected static final int MENU_REFINE = 2;

	protected static final int MENU_VIEW = 6;

	private static final int MENU_PHOTO = 7;

	private static final int MENU_HOME = 4;

	/**
	 * Index of this location in the search results, or -1 when the intent lacks it; sent to the
	 * server by ListGetter.
	 */
	private int _searchpos;

	/**
	 * Page requested from the server, 0 by default; onItemClick increments it before each further
	 * fetch.
	 */
	protected int _searchpage;

	private static final int MENU_AREA = 5;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(ProjectUtil.isAppKilled(this))
		{
		}
	}


	public void doOnCreate()
	{

		_searchpos = getIntent().getIntExtra("searchpos", -1);
		_searchpage = getIntent().getIntExtra("proppage", 0);
		String key = getIntent().getStringExtra("chacheParam");
		// The key is read from the "chacheParam" extra; when it is missing or unknown the location
		// is null and neither branch below runs, so no layout is set.
		_currentLocation = (Location) DataDictionary.getInstance().getData(key);

		// if the location still needs data fetch it, otherwise show the list
		ListGetter proplist = new ListGetter(this);

		if (_currentLocation != null)
		{
			if (_currentLocation.needsData())
				proplist.go();
			else
				setupPropertyList();
		}
	}

	protected void setupPropertyList()
	{
		setContentView(R.layout.results);

		if (_currentLocation == null)
		{
			doAlertDialog(getString(R.string.proplist_error), true);
		}
		else
		{
			// addHeaderBar later replaces this brand with the location's brand again, or with the
			// home brand when the location has none.
			_brandConfig = _currentLocation.getBrand();
			_lv = (ListView) findViewById(R.id.ResultList);

			// set list adapter
			_lv.setAdapter(new PropertyListAdapter(_currentLocation, _brandConfig));
			_lv.setOnItemClickListener(this);
			_lv.setVerticalScrollBarEnabled(false);
			_lv.setVerticalFadingEdgeEnabled(false);
			// A transparent hint keeps the brand background visible while scrolling.
			_lv.setCacheColorHint(Color.TRANSPARENT);
			_lv.setBackgroundColor(_brandConfig != null ? _brandConfig.getBackgroundColor() : Color.BLACK);

			// draw the brand colored header bar
			addHeaderBar(true);
			// Looked up after addHeaderBar so that a TopBarCall view inflated into the header bar
			// can be found.
			_callButton = findViewById(R.id.TopBarCall);

			// get all thumbnails for a search
			backgroundThumbGet(this);

			// add onclicklisteners to any buttons in the header bar
			setupButtonListeners();
		}
	}

	private void doMapView()
	{
		// The map screen receives a single-entry result set and the brand through static setters
		// before its intent is sent.
		PlaceResults p = getPlaceResults();
		CrashReporter.logCrashLyticsLog("Show Listing on Map:");
		SearchMapper.setResultSet(p);
		SearchMapper.setBrandConfig(_brandConfig);
		sendIntent("com.lorranix.android.mapper.SearchMapper", "searchtype", SearchResults.getSearchType());
	}

	private PlaceResults getPlaceResults()
	{
		// Copy the current location into a single-entry result set.
		Location location = new Location(_currentLocation.placeCount());
		// A new Location sized to the current place count receives a copy of the current one, so
		// the map works on the copy.
		location.copyFrom(_currentLocation);
		PlaceResults p = new PlaceResults();
		p.init(1, 1, 1, 1);
		p.setPlaceCoordinates(location.getLatitude(), location.getLongitude());

		p.addPlace(location);
		return p;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean res = false;
		// While a server call is active no items are added and false is returned, so no menu is
		// shown.
		if (!SearchRunnable.isServerCallActive) {
			// The is_c21_build string resource is parsed as a boolean; the toast below is shown on
			// every menu creation while the login count is under 3.
			if(Boolean.parseBoolean(getString(R.string.is_c21_build))){
				menu.add(Menu.NONE, MENU_AREA, 1, "Area").setIcon(R.drawable.area);
										
				if(getLoginCount()<3){
					final String txt = getResources().getString(R.string.area_toast_prompt);
					Toast t = Toast.makeText(this, txt, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
				
			}
			
			// The order values place Area (1) first, then View (2), Refine (3), Save (5) and Home
			// (6).
			menu.add(Menu.NONE, MENU_REFINE, 3, "Refine").setIcon(R.drawable.menu_refine);
			if (ProjectUtil.isSaveEnabled(SearchProvider.getInstance().getApplication()))
			{				
				menu.add(Menu.NONE, MENU_SAVE, 5, "Save").setIcon(R.drawable.menu_save);
			}
			menu.add(Menu.NONE, MENU_VIEW, 2, "View").setIcon(R.drawable.menu_view);
			menu.add(Menu.NONE, MENU_HOME, 6, "Home").setIcon(R.drawable.menu_home);
			res = true;
		}
		return res;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		return handleOptionsItemSelection(item.getItemId());
	}

	/**
	 * Returns true for every id it handles and false for any other, so unknown items fall through
	 * to the caller.
	 */
	private boolean handleOptionsItemSelection(int itemid)
	{
		boolean result = false;
		switch (itemid)
		{
		case MENU_MAP:
		{
			doMapView();
			result = true;
			break;
		}
		case MENU_SAVE:
		{
			onSave();
			result = true;
			break;
		}
		case MENU_REFINE:
		{
			CrashReporter.logCrashLyticsLog("Refine List");
			sendIntent("com.lorranix.android.search.AdvanceFilterSearch", "searchType", SearchResults.getSearchType());
			result = true;
			break;
		}
		case MENU_HOME:
		{
		    ProjectUtil.goHome(this);
			result = true;
			break;		
		}
		case MENU_AREA:
		{
			// Copies the location's street, zip, city and state into ProjectUtil.saLocation before
			// the area dialog opens.
			setLocationParams();
			ProjectUtil.setAreaViewDataType(_server.getApplication());
			FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "Area");
			ProjectUtil.displayAreaViewDialog(PropertyList.this, ProjectUtil.getAreaViewDataType(), 0);
			result = true;
			break;
		}
		case MENU_VIEW:
		{
			final String[] vtitles = new String[] { "List", "Photo", "Map" };

			final int[] itemIcons = new int[] { R.drawable.menu_list, R.drawable.photo_view, R.drawable.menu_map };
			ProjectUtil.displayViewTypes("Search Result View As", 0, this, vtitles, itemIcons, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Choice 0 ("List") has no case, so choosing it does nothing.
					switch (which)
					{
					case 1:
					{
						handleOptionsItemSelection(MENU_PHOTO);
						break;
					}
					case 2:
					{
						handleOptionsItemSelection(MENU_MAP);
						break;
					}
					}

				}
			});
			result = true;
			break;
		}
		case MENU_PHOTO:
		{
			switchToPhoto();
			result = true;
			break;
		}

		}
		return result;
	}

	protected void onSave()
	{
		// Saves the first place, so the location must hold at least one place and that place must
		// be a Property.
		Property p = (Property) _currentLocation.getPlace(0);
		CrashReporter.logCrashLyticsLog("Save Listing:" + p.getAddress());
		SaveSearch.setSaveName(null, p);
		_savedBrand = _brandConfig;
		sendIntent("com.lorranix.android.search.SaveSearch", "savetype", 0, "saveid", p.getPropertyId());
	}

	protected void setupButtonListeners()
	{
		if (_callButton != null)
		{
			final PropertyList list = this;
			_callButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Passes the first place when the location has one, otherwise null, tagged
					// with "SR".
					ProjectUtil.displayContactDialog(list, _currentLocation.getBrand(), _currentLocation != null && _currentLocation.placeCount() > 0 ? _currentLocation.getPlace(0) : null, "SR");
				}
			});
		}
	}

	private void switchToPhoto()
	{
		CrashReporter.logCrashLyticsLog("Switch to Photo View");
		PlaceResults p = new PlaceResults();
		// Copies every loaded place into a new result set for the photo view. The first place also
		// supplies the disclaimer and logo URL.
		final int totalPlaces = _currentLocation.getTotalPlaces();
		// The size comes from the server total, while the loop below copies only the loaded
		// places; e.g. total 25 with 10 loaded gives a set sized 25 that holds 10 places.
		p.init(totalPlaces, totalPlaces, 2, 1);
		p.setPlaceCoordinates(_currentLocation.getLatitude(), _currentLocation.getLongitude());
		// add all properties in the location to the PlaceResults
		for (int i = 0; i < _currentLocation.placeCount(); i++)
		{
			p.addPlace(_currentLocation.getPlace(i));
			if (i == 0)
			{
				p.setDisclaimerLogo(_currentLocation.getPlace(i).getDisclaimerLogoURL());
				p.setDisclaimer(_currentLocation.getPlace(i).getDisclaimer());
			}
		}
		PhotoView.setResultSet(p);
		PhotoView.setBrandConfig(_brandConfig);
		ProjectUtil.sendIntent(this, "com.lorranix.android.results.PhotoView", "searchtype", SearchResults.getSearchType());
	}

	public void onStop()
	{
		super.onStop();
	}

	public void onRestart()
	{
		super.onRestart();
		// Resets the area data type and rewires the call button when the activity returns to the
		// foreground.
		ProjectUtil.setAreaViewDataType(_server.getApplication());
		setupButtonListeners();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// compare the position of the item clicked with the location size
		// the row right after the loaded places is the more button, which loads the next page.
		int ignoreindex = _currentLocation.placeCount();
		int total = _currentLocation.getTotalPlaces();
		int nextpage = -1;
		if (total > 10 && ignoreindex < total)
		{
			nextpage = ignoreindex;
			ignoreindex++;
		}
		if (position < ignoreindex)
		{
			if (position == nextpage)
			{
				// Incremented before the fetch so doSearch requests the next page; doneLoading
				// then rebuilds the whole list with setContentView.
				_searchpage++;
				ListGetter list = new ListGetter(this);
				list.go();
			}
			else
				showDetails(position);
		}
	}

	/**
	 * Follows _parent links recursively up to the topmost place; null input gives null.
	 */
	private AbstractPlace getRoot(AbstractPlace current)
	{
		if (current != null)
		{
			if ( current._parent != null)
				current = getRoot(current._parent);

		}
		else
			current = null;

		return current;
	}

	// launch detail view for the props on the list
	protected void showDetails(int position)
	{
		CrashReporter.logCrashLyticsLog("Selected Listing Index " + position);
		// The root is cast to PlaceResults, so the location must hang under a PlaceResults tree.
		PlaceResults results = (PlaceResults) getRoot(_currentLocation);
		// Stored under "searchresults", and that same key goes out as "chacheParam" so the detail
		// screen can fetch the results.
		DataDictionary.getInstance().putData("searchresults", results);

		Map<String, Object> extras = new HashMap<String, Object>();

		extras.put("searchpos", _currentLocation._myIndex);
		extras.put("unitpos", position);
		extras.put("chacheParam", "searchresults");

		ProjectUtil.sendIntentWithFilters(this, "ResultDetail", extras, false);
	}

	// get thumbnails for all listings
	// thumbs added to the list after they're downloaded asynchronously
	protected void backgroundThumbGet(final Activity parent)
	{
		final Runnable update = new Runnable()
		{
			public void run()
			{
				PropertyListAdapter adapter = (PropertyListAdapter) _lv.getAdapter();
				adapter.notifyDataSetChanged();
			}
		};

		// Downloads thumbnails one by one on a single new thread and posts an adapter refresh
		// after each one, e.g. 10 refreshes for 10 places; placeCount is re-read on every pass.
		Thread thumbs = new Thread()
		{
			public void run()
			{
				for (int i = 0; i < _currentLocation.placeCount(); i++)
				{
					_currentLocation.getPlace(i).downloadThumbnail();
					parent.runOnUiThread(update);
				}
			}
		};
		thumbs.start();
	}
	
	public void setLocationParams(){
		if(_currentLocation != null){
				ProjectUtil.clearSALocationParams();
				ProjectUtil.saLocation.setStreet(_currentLocation.getStreet());
	            ProjectUtil.saLocation.setZip(_currentLocation.getZip());
	            ProjectUtil.saLocation.setCity(_currentLocation.getCity());
	            ProjectUtil.saLocation.setState(_currentLocation.getState());
		}
	}

	
	/**
	 * doSearch fetches one page of properties and appends it to the current location; doneLoading
	 * then builds the list from it.
	 */
	public class ListGetter extends SearchRunnable
	{
		public ListGetter(ActivityCommon p)
		{
			super(p);
		}

		@Override
		protected void doSearch()
		{
			PlaceResults pr = ProjectUtil.getSearchPlaceResults(_currentLocation);
			// Uses the search type of the matching place results, or -1 when there are none.
			Property[] proparr = _server.getLocationView(_currentLocation, _searchpos, _searchpage, pr != null ? pr.getSearchType() : -1);
			// A null array leaves the location unchanged; otherwise each returned property is
			// appended in order.
			if (proparr != null)
			{
				for (Property p : proparr)
					_currentLocation.addPlace(p);
			}
		}

		@Override
		protected void doneLoading()
		{
			setupPropertyList();
		}
	}
	
	public void addHeaderBar(boolean showCallButton)
	{
		ViewGroup hdr = (ViewGroup)findViewById(R.id.HeaderBar);
		// Does nothing when the layout has no HeaderBar container.
		if (hdr != null)
		{
			_showCallButton = showCallButton;

			_headerBar = (RelativeLayout)RelativeLayout.inflate(this, R.layout.header_bar, null);
			_headerBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			
			_brandConfig = _currentLocation != null ? _currentLocation.getBrand() : null;

			if (_brandConfig == null)
				_brandConfig = SearchProvider.getHomeBrand();
			
			if(_brandConfig == null)
			{
				_brandConfig = SearchProvider.getHomeBrand();
			}

			ImageView iv = (ImageView) _headerBar.findViewById(R.id.ImageView01);

			// The header bar is attached only when a brand was found; otherwise the inflated bar
			// stays detached.
			if (_brandConfig != null && _headerBar != null)
			{	
				_headerBar.setBackgroundColor(_brandConfig.getHeaderColor());

				Bitmap headerImage = _brandConfig.getHeaderImage();
				BitmapDrawable drawable = null;
	
					if (headerImage != null)
	                        drawable = new BitmapDrawable(getResources(), headerImage);
	
				// Falls back to the bundled login_header image; the bar height is the image's
				// minimum height plus 10, e.g. 80 gives 90.
				if (drawable == null)
                        drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.login_header));
	
					if (drawable != null)
	                        iv.setImageDrawable(drawable);

					RelativeLayout.LayoutParams headerLayoutParms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, drawable.getMinimumHeight()+10);
					hdr.addView(_headerBar, headerLayoutParms);

			}

			View callButton = _headerBar.findViewById(R.id.TopBarCall);

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

				

			if (callButton != null)
			{
				// A visible call button also aligns the logo to the right; INVISIBLE hides the
				// button but keeps its space.
				if (showCallButton)
					{
						callButton.setVisibility(View.VISIBLE);

						((RelativeLayout.LayoutParams)iv.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					}
				else
						callButton.setVisibility(View.INVISIBLE);
			}
		}
		
	}

}
