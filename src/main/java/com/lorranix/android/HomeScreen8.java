/*
 * Runs the branded home screen: a grid of menu tiles, a fly-out options menu and a gallery of
 * nearby listings that advances by itself. continueBuildingUI sets the brand and calls
 * setupScreen, which tints the screen, creates the fly-out observer and fills both menus from the
 * login response. onResume and GPS updates start a background fetch of the next page of listings
 * into the shared results field. updateListings then gives those results to a fresh pager adapter
 * and starts a Timer that steps the pager. A touch, onPause or opening a listing's details cancels
 * that timer.
 */
package com.lorranix.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.lorranix.android.addons.FlyOutObserver;
import com.lorranix.android.addons.InternationalSearchBarObserver;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Home screen with a scrolling listings gallery and a menu grid
 */
public class HomeScreen8 extends HomeActivity implements
		InternationalSearchBarObserver.PerformSearch {

	// Listings shown in the gallery; also tracks the current result page
	PlaceResults results = null;

	// Runnable that fetches the next page of listings
	SearchRunnable searchThread = null;

	// Timer variable; for scrolling
	Timer scroll = null;
	/**
	 * Replaced on every updateListings call; the scroll timer reads its count on each tick to know
	 * where to wrap.
	 */
	protected PagerAdapter adapter;

	// location spinners
	private Spinner citySpinner;
	private RefineSettings cities = null;

	private ViewPager viewPager = null;
	/**
	 * Created by initBehaviours during setupScreen; the view click handlers check it for null
	 * before delegating to it.
	 */
	FlyOutObserver flyOutObserver = null;
	int textColor;
	int backgroundColor;
	/**
	 * Shared AQuery that the adapter recycles onto each gallery page view as the page is built.
	 */
	AQuery listAQ;

	@Override
	protected void continueBuildingUI() {
		// Created before setupScreen so it exists before any gallery adapter can use it.
		listAQ = new AQuery(this);

		// brand
		_brandConfig = SearchProvider.getHomeBrand();
		// setupScreen reads _brandConfig for colors and the header image, so the brand must be
		// assigned first.
		setupScreen();
	}

	private void initBehaviours() {
		// Receives the location known at this moment; later fixes reach it through onGPSUpdate.
		flyOutObserver = new FlyOutObserver(this, _server, curentLocation);
	}

	/*
	 * Processes the layout of the screen
	 */
	public void setupScreen() {
		setContentView(R.layout.home_layout_8);
		// One tinted color is computed here and applied to both the screen area and the left
		// drawer.
		int screenBgColor = ProjectUtil.adjustAlpha(
				_brandConfig.getBackgroundColor(), 34.0F);
		ProjectUtil.adjustAlpha(
				_brandConfig.getHeaderTextColor(), 221.0F);
		findViewById(R.id.screenArea).setBackgroundColor(screenBgColor);
		findViewById(R.id.leftDrawerScreen).setBackgroundColor(screenBgColor);
		addHeaderBar();
		// Must run before buildMenuItems below, which calls the observer this creates.
		initBehaviours();
		List<MenuItem> optionsSectionMenuItems = null;
		List<MenuItem> mainMenuGridItemList = null;
		Response loginResponse = _server.getLoginServerResp();
		// With no login response, both segment lists stay null: the fly-out gets null and the grid
		// is left empty.
		Menu mainMenu = (loginResponse != null) ? loginResponse.getMainMenu()
				.getMenu() : null;
		if (mainMenu != null)
			optionsSectionMenuItems = mainMenu.getMenuItemsBySegment("2");
		if (mainMenu != null)
			mainMenuGridItemList = mainMenu.getMenuItemsBySegment("1");

		flyOutObserver.buildMenuItems(optionsSectionMenuItems);

		buildHomeScreenMenuItems(mainMenuGridItemList);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Looked up again on each resume, after setupScreen has set the content view.
		viewPager = (ViewPager) findViewById(R.id.propGallery);

		// Three cases: no results yet starts the first fetch; a loaded but empty result shows the
		// placeholder image; otherwise the adapter is rebuilt, which restarts the scroll that
		// onPause cancelled.
		if (results == null) {
			getNextPage();
		} else if (results.getTotalPlaces() < 1) {
			findViewById(R.id.background_image_view)
					.setBackgroundResource(R.drawable.home_listings_placeholder);
			findViewById(R.id.progressBar).setVisibility(View.GONE);
		} else if (viewPager != null) {
			updateListings(results);
		}

	}

	@Override
	public void onBackPressed() {
		// If the fly-out handles the back press (for example by closing itself), the activity is
		// not finished.
		if (flyOutObserver.onBackPressed()) {
			return;
		} else
			super.onBackPressed();
	}

	private void buildHomeScreenMenuItems(List<MenuItem> menuItems) {
		ViewGroup hsv = (ViewGroup) findViewById(R.id.menuItems);
		// Cleared first so that a rebuild does not add duplicate tiles; a null list leaves the
		// grid empty.
		hsv.removeAllViews();
		if (menuItems == null)
			return;
		for (MenuItem item : menuItems) {
			View menuUI = View.inflate(HomeScreen8.this,
					R.layout.home_menu_item_v2, null);
			populateMenuItem(menuUI, item);
			hsv.addView(menuUI);
		}
	}

	private void populateMenuItem(View menuUI, final MenuItem menuData) {
		if (menuData != null) {
			menuUI.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String menuLabel = menuData.getName();
					FlurryLogger.logFlurryEvent("01-Grid Menu", "Menu Items",
							menuLabel);
					CrashReporter.logCrashLyticsLog("Menu Icon:" + menuLabel
							+ " pressed.");
					onClickActionWithoutLog(menuData, menuLabel);

				}
			});
			AQuery aq = new AQuery(menuUI);

			// Each tile icon is a square a quarter of the device width. For example, 1080 gives
			// 270 px, and the same value is sent as the height and width query parameters.
			int imageSize = ProjectUtil.DEVICE_WIDTH / 4;
			menuUI.findViewById(R.id.menuImage).getLayoutParams().width = imageSize;
			menuUI.findViewById(R.id.menuImage).getLayoutParams().height = imageSize;
			IconImage image = menuData.getIcon();
			String url = (image != null) ? image.getImageURL() : null;
			// Appended with '&', so the icon URL must already carry a query string; the
			// last-modified value makes a changed icon produce a new URL.
			if (url != null)
				url += "&height=" + imageSize + "&width=" + imageSize + "&t="
						+ image.getLastModifed();
			Log.i("Image Download", url + "");
			if (url != null) {
				aq.id(R.id.menuImage).progress(R.id.progressBarLayout)
						.image(url, true, true);
				menuUI.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE, so a tile with no icon still keeps its place in the
				// grid.
				menuUI.setVisibility(View.INVISIBLE);
			}
		} else {
			menuUI.setVisibility(View.INVISIBLE);
		}
	}

	public void onContact(View v) {
		if (flyOutObserver != null) {
			flyOutObserver.onContact(v);
		}
	}

	// for the scrolling
	private void setupScroll(int initialdelay) {
		CrashReporter.logCrashLyticsLog("Start scrolling images:");
		// Timer tasks run on a background thread, so the page change is posted to the UI thread.
		final TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						int count = adapter.getCount();
						int currentItem = viewPager.getCurrentItem();
						// Wraps to the first page after the last. With 5 pages and current item 4,
						// 4+1 >= 5 gives 0.
						viewPager.setCurrentItem((currentItem + 1) >= count ? 0
								: currentItem + 1);
					}
				});
			}
		};
		// Only one timer may run. If one exists, the new task is dropped, so repeated calls never
		// stack timers.
		if (scroll == null) {
			scroll = new Timer();
			scroll.scheduleAtFixedRate(tt, initialdelay, 3000);
		}
	}

	// Stops scrolling if the timer is running
	private void stopScroll() {
		if (scroll != null) {
			// A cancelled Timer cannot be rescheduled, so the field is cleared to let setupScroll
			// create a new one.
			scroll.cancel();
			scroll = null;
		}
	}

	public void closeMenu(View v) {
		if (flyOutObserver != null) {
			flyOutObserver.closeMenu(v);
		}
	}

	public void showDetails(View v) {
		if (viewPager != null) {
			// Stops auto-scroll first so the current item cannot change before it is read.
			stopScroll();
			handleItemSelect(viewPager.getCurrentItem());
		}
	}

	public void openMenu(View v) {
		if (flyOutObserver != null)
			flyOutObserver.openMenu(v);
	}

	protected void handleItemSelect(final int position) {
		// Positions at or beyond the total place count are ignored.
		if (position < results.getTotalPlaces()) {
			final AbstractPlace p = results.getPlace(position);
			CrashReporter.logCrashLyticsLog("Details : Selected Listing:"
					+ p.getAddress());
			// Places that still need data are filled by forwardFill on a SearchRunnable, and
			// details open only in doneLoading. Places already complete open immediately.
			if (p != null && p.needsData()) {
				SearchRunnable sr = new SearchRunnable(this, 1,
						"Retrieving information...") {
					@Override
					protected void doSearch(){
						p.forwardFill();
					}

					@Override
					protected void doneLoading() {

						showDetails(position, p);
					}
				};
				sr.go();
			} else if (p != null) {
				showDetails(position, p);
			}
		}
	}
	
	public void showDetails(int position, AbstractPlace p) {
		FlurryLogger.logFlurryEvent(
				"01- Dynamic Interactive Window", "Selected", "Details");
		if (p instanceof Property) {
			// Details screens receive a cache key, not the data: properties pass the whole result
			// set under "searchresults", and other places pass themselves under "locationlist".
			DataDictionary.getInstance().putData("searchresults",
					results);
			Map<String, Object> extras = new HashMap<String, Object>();
			extras.put("searchpos", position);
			extras.put("chacheParam", "searchresults");
			ProjectUtil.sendIntentWithFilters(this,"ResultDetail", extras, false);
		} else {
			DataDictionary.getInstance().putData("locationlist", p);
			Map<String, Object> extras = new HashMap<String, Object>();
			extras.put("searchpos", position);
			extras.put("chacheParam", "locationlist");
			ProjectUtil.sendIntentWithFilters(this, "AdvancedUIPropertyList", extras, false);
		}
	}

	@Override
	protected void addHeaderBar() {
		ViewGroup hdr = (ViewGroup) findViewById(R.id.homeHeader);
		setHeaderImage(hdr);
		hdr.findViewById(R.id.searchIcon).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clears saved search values, then opens advanced search with the package
						// name and the configured template as categories. The template defaults to
						// "0" when not configured.
						AdvancedSearch.cleanRetainedValues();
						List<String> categoryList = new ArrayList<String>();
						categoryList.add(getPackageName());
						String value = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
						if(value == null)
							value = "0";
						categoryList.add(value);
						ProjectUtil.sendIntentWithFiltersAndCategory(
								HomeScreen8.this, "AdvancedSearch", null, null,
								categoryList,false);
					}
				});
		// A tap on the header outside the search icon goes to onContact.
		hdr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onContact(v);
			}
		});
	}

	protected void setHeaderImage(ViewGroup hdr) {
		// Header image
		if (hdr != null && _brandConfig != null) {
			BitmapDrawable headerDrawable = null;
			Bitmap headerImage = _brandConfig.getHeaderImage();
			if (headerImage != null) {
				headerDrawable = new BitmapDrawable(getResources(), headerImage);
			}
			// Falls back to the bundled login header when the brand supplies no image.
			if (headerDrawable == null) {
				headerDrawable = new BitmapDrawable(getResources(),
						BitmapFactory.decodeResource(getResources(),
								R.drawable.login_header));
			}
			if (headerDrawable != null) {
				ImageView iv = (ImageView) hdr
						.findViewById(R.id.headerimage);

				iv.setImageDrawable(headerDrawable);
			}
		}
	}

	// calls the search runnable and for every new page we're plotting to the
	// results
	private void getNextPage() {
		// One SearchRunnable is created and reused for every page.
		if (searchThread == null) {
			searchThread = new SearchRunnable(this, 2, "", false) {
				@Override
				protected void doneLoading() {

					// The gallery is shown only for a non-error result with at least one place.
					// Otherwise the progress bar and gallery are hidden.
					if (results != null && !results.isError()
							&& results.getTotalPlaces() > 0) {
						updateListings(results);
					} else {
						findViewById(R.id.progressBar).setVisibility(
								View.GONE);
						findViewById(R.id.propGallery).setVisibility(
								View.INVISIBLE);
					}
				}

				@Override
				protected void doSearch() {
					// make a search against the starting point first
					if (curentLocation == null && gpsManager != null) {
						curentLocation = gpsManager
								.getBestLastKnownLocation(HomeScreen8.this);
					}
					if (curentLocation != null) {
						// The first fetch asks for page 0 into a new PlaceResults. Later fetches
						// ask for currentPage + 1 into the same object.
						int page = 0;
						if (results == null) {
							results = new PlaceResults();
						} else {
							page = results.getCurrentPage() + 1;
						}
						_server.search(16, page, results,
								resultsPerPage);
					}

				}
			};
		}
		// Skips starting the runnable while a fetch is still running, so fetches never overlap.
		if (searchThread != null && !searchThread.isRunning()) {
			searchThread.go();
		}
	}

	private void updateListings(PlaceResults results) {
		if (viewPager == null) {
			viewPager = (ViewPager) findViewById(R.id.propGallery);
		}
		// The position is kept across the adapter swap and restored only when it is past the first
		// page.
		int currentPos = viewPager.getCurrentItem();
		adapter = new HomeListingAdapter(this, results);

		findViewById(R.id.progressBar).setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);
		findViewById(R.id.propGalleryLayout).setBackgroundResource(
				android.R.color.transparent);
		// adds properties to viewpager -from persisent data results
		viewPager.setAdapter(adapter);
		viewPager.invalidate();
		if (currentPos > 0)
			viewPager.setCurrentItem(currentPos);
		// for the scrolling
		setupScroll(5000);
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				// Any touch-down cancels auto-scroll until updateListings runs again, for example
				// from onResume.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					stopScroll();
					handled = true;
				}
				return handled;
			}
		});
	}

	// stops the scrolling
	@Override
	public void onPause() {
		super.onPause();
		// Cancelled so the timer does not keep changing pages while the screen is not visible.
		stopScroll();
	}

	/*
	 * This method is called when we received an updated system location from
	 * the GPS manager
	 */
	@Override
	public void onGPSUpdate(Location location) {
		super.onGPSUpdate(location);
		// The fly-out always gets the new fix. A fetch starts only if no results exist yet, such
		// as when there was no location earlier.
		if (flyOutObserver != null) {
			flyOutObserver.setCurrentLocation(location);
		}
		if (results == null)
			getNextPage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// makes the property pictures to be displayed as a list
	class HomeListingAdapter extends PagerAdapter {
		private LayoutInflater inflater;
		private Activity _activity;
		private PlaceResults results;

		// passes our properties(results)
		public HomeListingAdapter(Activity activity, PlaceResults results) {
			this._activity = activity;
			this.results = results;
		}

		// places the number of visible properties dynamically
		@Override
		public int getCount() {
			// Page count comes from placeCount; null results give zero pages.
			return results != null ? results.placeCount() : 0;

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is keyed by its own root view, which instantiateItem returns.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			inflater = (LayoutInflater) _activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View viewLayout = inflater.inflate(
					R.layout.home_location_item_v4, container,
					false);

			final AbstractPlace ap = results.getPlace(position);
			// Requests the thumbnail scaled to the device width at reduced quality; this needs the
			// thumbnail URL to already have a query string.
			String baseURL = ap.getThumbnailUrl() + "&width="
					+ ProjectUtil.DEVICE_WIDTH + "&quality=0.5";
			AQuery aq = listAQ.recycle(viewLayout);
			Log.i("Image Download", baseURL + "");
			final TextView street = (TextView) viewLayout
					.findViewById(R.id.street);
			final TextView cityState = (TextView) viewLayout
					.findViewById(R.id.cityState);
			final TextView price = (TextView) viewLayout
					.findViewById(R.id.price);
			street.setText(ap.getStreet());
			cityState.setText(ap.getCity() + ", " + ap.getState());
			price.setText(ap.getPrice());
			aq.id(R.id.ResultThumbnail).progress(R.id.progressBarLayout)
					.image(baseURL, true, true, 0, 0, new BitmapAjaxCallback() {
						@Override
						public void callback(String url, ImageView thumb,
								Bitmap bmp, AjaxStatus status) {
							// The bitmap is set only on HTTP 200; any other status leaves the
							// thumbnail view as it was.
							if (status.getCode() == 200) {
								thumb.setImageBitmap(bmp);
							}
						}
					});
			((ViewPager) container).addView(viewLayout);
			// Returning the view itself makes isViewFromObject's identity check match.
			return viewLayout;
		}

		/**
		 * The cast requires the root of home_location_item_v4 to be a RelativeLayout.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((RelativeLayout) object);
		}

	}

}
