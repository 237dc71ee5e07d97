/*
 * Builds a home screen that shows one listing at a time in an auto-scrolling gallery, fed by
 * location-based searches, with a side drawer holding a server-defined menu and a search bar for
 * typed or voice entry. After the UI is built, onResume or a GPS update calls getNextPage. Its
 * background search fills the shared PlaceResults, and its completion installs a PlaceAdapter and
 * starts the scroll timer. Binding the last loaded row asks for the next page, so paging and
 * scrolling feed each other. Menu icons that are not loaded yet are queued for one download
 * worker, which refreshes the menu list as each bitmap arrives.
 */
package com.lorranix.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HomeScreen4 extends HomeActivity  {
	/**
	 * Search results shared by the gallery adapter, the search callbacks and the scroll timer.
	 * They stay null until the first search runs with a known location, and a null value is what
	 * makes onResume and onGPSUpdate start a search.
	 */
	PlaceResults results = null;
	/**
	 * Created once and reused for every page request. getNextPage only starts it when it is not
	 * already running.
	 */
	SearchRunnable searchThread = null;
	/**
	 * Autoscroll timer. Null means no timer is active; stopScroll cancels it and resets it to null
	 * so setupScroll can create a new one.
	 */
	Timer scroll = null;
	/**
	 * Cleared through PlaceAdapter.clearBitmaps when the activity is destroyed.
	 */
	Map<Integer, byte[]> images = new HashMap<Integer, byte[]>();
	PlaceAdapter placeAdapter = null;
	/**
	 * The one worker that drains imageDownloadQueue. A new worker is started only when this is
	 * null or has finished.
	 */
	private Thread largeImageDownloadThread = null;
	private Queue<Image> imageDownloadQueue = new ConcurrentLinkedQueue<Image>();
	/**
	 * Menu rows whose icon is already queued for download. It keeps repeated binds of the same row
	 * from queueing the same image again; a row is dropped from the set once its bitmap is
	 * available.
	 */
	private Set<Integer> downloadToken = new HashSet<Integer>();
	MenuAction actionListener = null;
	AQuery listAQ;
	int backgroundColor;
	int textColor;
	private DrawerLayout mDrawerLayout; // the main drawer
	
	@Override
	protected void continueBuildingUI() {
		listAQ = new AQuery(this);
		_brandConfig = SearchProvider.getHomeBrand();
		setContentView(R.layout.home_layout_4);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		setupTextContoll();
		addHeaderBar();
		showMenuItems();
	}
	
	private void setupTextContoll() {
		AutoCompleteTextView textFiled = (AutoCompleteTextView) this.findViewById(R.id.addressField);
		if (textFiled != null) {
			textFiled.setHintTextColor(Color.WHITE);
			textFiled.setTextColor(Color.WHITE);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// With no results yet, a first search starts. Otherwise the adapter is rebuilt over the
		// existing results and the previous selection is restored, so the listing shown before the
		// pause stays in place. The autoscroll, which onPause stopped, restarts after 5 seconds.
		Gallery g = (Gallery) this.findViewById(R.id.propGallery);
		if (results == null) {
			getNextPage();
		} else if ((results != null) && (g != null)) {
			// On Resume
			int currentpos = g.getSelectedItemPosition();
			placeAdapter = new PlaceAdapter(results);
			g.setAdapter(placeAdapter);
			g.invalidate();
			g.setSelection(currentpos);
			setupScroll(5000);
		}
		 
	}
	
	@Override
	public void onBackPressed()  {
		// An open drawer takes the back press and closes; only a closed drawer lets the activity
		// handle back normally.
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawers();
		}
		else {
		super.onBackPressed();
		}
	}

	
	/**
	 * Walks the login response down to the first main-menu entry's submenu and lists that
	 * submenu's items. Any missing step leaves menuItems null, and that null is passed on to
	 * buildListMenu as it is.
	 */
	private void showMenuItems() {
		Response loginResponse = _server.getLoginServerResp();
		Menu mainmenu = null;
		if (loginResponse != null) {
			mainmenu = loginResponse.getMainMenu().getMenu();
		}
		List<MenuItem> mainMenuitemList = null;
		if (mainmenu != null) {
			mainMenuitemList = mainmenu.getMenuItems();
		}
		Menu menu = null;
		if ((mainMenuitemList != null) && (mainMenuitemList.size() > 0)) {
			menu = mainMenuitemList.get(0).getMenu();
		}
		List<MenuItem> menuItems = null;
		if (menu != null) {
			menuItems = menu.getMenuItems();
		}
		actionListener = new MenuAction();
		buildListMenu(menuItems);
	}

	private void buildListMenu(List<MenuItem> menuItems) {
		ListView lv = (ListView) findViewById(R.id.menuList);
		lv.setAdapter(new MenuAdapter(menuItems, this, R.layout.home_menu_list_item) {
			@Override
			protected View populateView(int row, View convertView,
					ViewGroup parent) {
				// Each row is tagged with its MenuItem so that MenuAction can recover the item
				// from the clicked view.
				MenuItem item = (MenuItem) getItem(row);
				TextView menuLabel = (TextView) convertView
						.findViewById(R.id.menuItem);
				ImageView iv = (ImageView) convertView.findViewById(R.id.menuIcon);
				Image bimg = null;
				View progressLayout = convertView.findViewById(R.id.progressLayout);
				menuLabel.setText(item.getName());
				menuLabel.setTextColor(_brandConfig.getTextColor());

				if (item != null) {
					bimg = item.getImage();
				}
				convertView.setTag(item);
				
				// The icon stays hidden until a bitmap is present. On later binds after a
				// download, getImageBitMap(false) returns the bitmap and the row switches to it.
				iv.setVisibility(View.INVISIBLE);
				if (bimg != null) {
					Bitmap bm = null;
					if (bimg != null) {
						// The false argument is used for rebinds, while the worker thread calls
						// getImageBitMap(true). A null here means the icon still has to be
						// fetched.
						bm = bimg.getImageBitMap(false);
					}

					if (bm != null) {
						
						iv.getLayoutParams().width = getResources()
								.getDimensionPixelSize(R.dimen.flyout_home_screen_menu_item_image_width);
						iv.getLayoutParams().height = getResources()
								.getDimensionPixelSize(R.dimen.flyout_home_screen_menu_item_image_height);
						iv.setImageBitmap(bm);
						downloadToken.remove(row);
						iv.setVisibility(View.VISIBLE);
						progressLayout.setVisibility(View.GONE);
					} else if (!downloadToken.contains(row) && bimg != null) {
						downloadToken.add(row);
						downloadCurrentImage(this, bimg);
						progressLayout.setVisibility(View.VISIBLE);
					}

				} else {
					progressLayout.setVisibility(View.GONE);
					iv.setVisibility(View.GONE);
				}
				
				// Pressed rows take the brand header color as their background.
				StateListDrawable sdl = new StateListDrawable();
				sdl.addState(new int[] { android.R.attr.stateNotNeeded },
						new ColorDrawable(0xeeeeee));
				sdl.addState(new int[] { android.R.attr.state_pressed },
						new ColorDrawable(_brandConfig.getHeaderColor()));
				convertView.setBackgroundDrawable(sdl);

				return convertView;
			}
			
		});
		lv.setOnItemClickListener(actionListener);
	}
	
	/**
	 * Synchronized with downloadInNewThread, so two callers cannot both see a dead worker and
	 * start two threads. If a worker is alive, the image is only enqueued, and that worker picks
	 * it up before its loop ends.
	 */
	private synchronized void downloadCurrentImage(final MenuAdapter adapter, Image img) {
		if ((largeImageDownloadThread == null)
				|| !largeImageDownloadThread.isAlive()) {
			imageDownloadQueue.offer(img);
			downloadInNewThread(adapter);
		} else {
			imageDownloadQueue.offer(img);
		}
	}

	private synchronized void downloadInNewThread(final MenuAdapter adapter) {
		largeImageDownloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// A single worker drains the shared queue. Each image is tried once and removed,
				// so one that yields no bitmap does not hold up the images behind it.
				while (imageDownloadQueue.size() > 0) {
					// The image is peeked and removed only after the fetch, so it stays in the
					// queue while it downloads. The blocking getImageBitMap(true) call runs on
					// this worker, off the UI thread.
					Image img = imageDownloadQueue.peek();
					Bitmap bmp = img.getImageBitMap(true);
					imageDownloadQueue.remove(img);
					if (bmp != null) {
						// notifyDataSetChanged must run on the UI thread. It rebinds the rows, and
						// populateView then finds the fetched bitmap.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		});
		largeImageDownloadThread.start();
	}
	
	class MenuAction implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tag was set in populateView, so a row bound with a null item passes null on to
			// onClickAction.
			onClickAction((MenuItem) view.getTag());
		}
		
	}

	public void closeMenu(View v) {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawers();
		}
	}
	
	public void showDetails(View v) {
		// The timer is stopped first so it cannot move the gallery while the selected listing
		// opens.
		stopScroll();
		Gallery gal = (Gallery) findViewById(R.id.propGallery);
		handleItemSelect(gal.getSelectedItemPosition());
	}
	
	public void openMenu(View v) {
		if (mDrawerLayout != null) {
			mDrawerLayout.openDrawer(Gravity.LEFT);
		}
	}
	
	@Override
	public void listenVoice(View v) {
		// Request code 0 marks voice input; onActivityResult matches on it.
		Intent voiceListen = new Intent();
		voiceListen.setClassName(HomeScreen4.this,
				"com.lorranix.android.util.VoiceRecognitionActivity");
		startActivityForResult(voiceListen, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == RESULT_OK) {
			// The voice activity returns an Address under the "RETPARAM" extra. Its display text
			// fills the search field, and the user still has to press search.
			Address address = (Address) data.getSerializableExtra("RETPARAM");
			EditText addressField = (EditText) findViewById(R.id.searchBarLayout).findViewById(R.id.addressField);
			addressField.setText(address.getDisplayAddress());
			FlurryLogger.logFlurryEvent("01-Main Menu",
					"Menu Items",
					"Voice Search");
			FlurryLogger.logFlurryEvent(
					"01-Single line entry",
					"What was Used",
					"Voice");
		} else if (resultCode == RESULT_OK && requestCode == 1) {
			// Request code 1 clears the current menu, returns home and closes this screen.
			curMenu = null;
			ProjectUtil.goHome(this);
			this.finish();
		}
	}

	@Override
	protected void addHeaderBar() {
		ViewGroup hdr = (ViewGroup) findViewById(R.id.homeHeader);
		ViewGroup drawerHeader = (ViewGroup) findViewById(R.id.home_left_drawer_header);
		// For set header image
		setHeaderImage(hdr);
		// The main header and the drawer header both get the same brand image.
		setHeaderImage(drawerHeader);
	}
	
	@Override
	public void onSearch(View v) {
		CrashReporter.logCrashLyticsLog("Search button Clicked");
		int defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new");
		FlurryLogger.logFlurryEvent("01-Single line entry",
									"Where Used",
									"Home Screen");
		View root = HomeScreen4.this.findViewById(R.id.searchBarLayout);
		EditText searchText = (EditText) root.findViewById(R.id.addressField);
		// The entered text decides the action. "debug" in any case opens the debug screen. Exactly
		// "CRASH" throws a RuntimeException. Any other non-empty text runs a for-sale address
		// search. Text that is null or empty brings up an alert instead.
		String address = ProjectUtil.textFromEntry(searchText);
		// Bring up the debug screen
		if (address != null && address.equalsIgnoreCase("debug")) {
			showDebugScreen();
		} else if (address != null && address.length() >= 1) {
			if("CRASH".equals(address)) {
				// Force crash for CrashLytics test.
				throw new RuntimeException("You ask me to crash");
			}
			// Log Flurry events
			FlurryLogger.logFlurryEvent("01-Main Menu",
					"Menu Items",
					"Single Line Entry");
			FlurryLogger.logFlurryEvent(
					"01-Single line entry",
					"What was Used",
					"Keyboard");
			// The advanced parameters are cleared before the address is set, so filters from an
			// earlier search do not carry over into this one.
			_server.clearAdvancedSearchParams();
			_server.setApplication("FOR_SALE");
			_server.setAdvancedSearchParams("address", address);
			ProjectUtil.hideKeyboard(this, searchText);
			storeUserInput(address);
			ProjectUtil.callSearchResults(HomeScreen4.this, 2,defaultView, resultsPerPage);
		} else {
			ProjectUtil.doAlertDialog("Address Please!!.", this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
		}
	}
	
	public void onContact(View v) {
		BrandingInformation placeBrand = null;
		// With the drawer open, the contact dialog opens without a place and with source "F".
		// Otherwise it concerns the listing shown in the gallery, with source "M".
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
			ProjectUtil.displayContactDialog(this, _brandConfig, null,"etype=I", "F" );
		} else {
			Gallery gal = (Gallery) this.findViewById(R.id.propGallery);
			final int currentPos = gal.getSelectedItemPosition();
			// No valid selection, for example -1 when the gallery is empty, falls back to the
			// general contact dialog.
			if ((currentPos < 0) || (currentPos >= gal.getCount())) {
				ProjectUtil.displayContactDialog(this, _brandConfig, null,"etype=I", "M");
				return;
			}
			AbstractPlace ap = results.getPlace(currentPos);
			// A place whose data is incomplete is filled in the background first. The dialog then
			// uses the first sub-place when the filled place has any, and the place's own brand
			// when it has one, falling back to the results brand.
			if ((ap != null) && ap.needsData()) {
				SearchRunnable sr = new SearchRunnable(HomeScreen4.this, 1,
						"Fetching Property information...", false) {
					@Override
					protected void doSearch() {
						ap.forwardFill();
					}

					@Override
					protected void doneLoading() {
						AbstractPlace place;
						if (ap.placeCount() > 0) {
							place = ap.getPlace(0);
						} else {
							place = ap;
						}
						BrandingInformation br = results.getBrand();
						BrandingInformation placeBrand = place.getBrand();
						if (placeBrand != null) {
							br = placeBrand;
						}
						ProjectUtil.displayContactDialog(HomeScreen4.this, br, place, "M");
					}
				};
				sr.go();
			} else {
				BrandingInformation br = results.getBrand();
				if (ap != null) {
					placeBrand = ap.getBrand();
				}
				if (placeBrand != null) {
					br = placeBrand;
				}
				ProjectUtil.displayContactDialog(HomeScreen4.this, br, ap, "M");
			}
		}
	}
	
	protected void handleItemSelect(final int position) {
		// Positions at or beyond the total place count are ignored.
		if (position < results.getTotalPlaces()) {
			final AbstractPlace p = results.getPlace(position);
			CrashReporter.logCrashLyticsLog("Details : Selected Listing:"
					+ (p != null ? p.getAddress() : null));
			// Incomplete places are filled by forwardFill in the background before the details
			// screen opens; complete ones open at once.
			if ((p != null) && p.needsData()) {
				SearchRunnable sr = new SearchRunnable(HomeScreen4.this, 1,
						"Retrieving information...", false) {
					@Override
					protected void doSearch() {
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
		 FlurryLogger.logFlurryEvent("01- Dynamic Interactive Window",
			        				 "Selected", "Details");
		    // The payload goes through DataDictionary, and only its key travels in the intent
		    // extras. A Property stores the whole result set, so the detail screen can page
		    // through it from searchpos. Any other place is stored by itself and opens as a
		    // property list.
		    if (p instanceof Property) {
		        DataDictionary.getInstance().putData("searchresults", results);
		        Map<String, Object> extras = new HashMap<String, Object>();
	            extras.put("searchpos", position);
	            extras.put("chacheParam", "searchresults");
	            ProjectUtil.sendIntentWithFilters(this, "ResultDetail", extras, false);
		    } else {
		        DataDictionary.getInstance().putData("locationlist", p);
		        Map<String, Object> extras = new HashMap<String, Object>();
	            extras.put("searchpos", position);
	            extras.put("chacheParam", "locationlist");
	            ProjectUtil.sendIntentWithFilters(this, "AdvancedUIPropertyList", extras, false);
		    }
	}
	
	protected void setHeaderImage(ViewGroup hdr) {
		if ((hdr != null)) {
			// When no brand config exists, the header image is left as it is. Otherwise a missing
			// brand image falls back to the bundled login_header drawable.
			if (_brandConfig != null) {
				BitmapDrawable drawable = null;
				Bitmap headerImage = _brandConfig.getHeaderImage();
				if (headerImage != null) {
					drawable = new BitmapDrawable(getResources(), headerImage);
				}
				if (drawable == null) {
					drawable = new BitmapDrawable(getResources(),
							BitmapFactory.decodeResource(getResources(),
									R.drawable.login_header));
				}
				if (drawable != null) {
					ImageView iv = (ImageView) hdr.findViewById(R.id.headerimage);
					iv.setImageDrawable(drawable);
				}
			}
		}
	}

	private void getNextPage() {
		if (searchThread == null) {
			searchThread = new SearchRunnable(this, 2, "", false) {
				@Override
				protected void doSearch() {
					// The progress bar is shown by posting to the UI thread, since this view
					// change cannot be made from the search's background work.
					runOnUiThread(new Runnable() { public void run() { findViewById(R.id.progressBarMain).setVisibility(View.VISIBLE); } });
					// Without a location so far, the best last-known fix is used. If there is
					// still none, no search runs and results stay null, so a later onGPSUpdate
					// tries again.
					if ((curentLocation == null) && (gpsManager != null)) {
						curentLocation = gpsManager.getBestLastKnownLocation(HomeScreen4.this);
					}
					if (curentLocation != null) {
						// The first search creates the results and asks for page 0. Later calls
						// ask for the page after the current one, and the server adds it into the
						// same PlaceResults object.
						int page = 0;
						if (results == null) {
							results = new PlaceResults();
						} else {
							page = results.getCurrentPage() + 1;
						}
						_server.search(16, page, results, resultsPerPage);
					}
				}

				@Override
				protected void doneLoading() {
					findViewById(R.id.progressBarMain).setVisibility(View.GONE);
					// On success, a new adapter over the grown results replaces the old one. The
					// selection is restored only when it was past the first item, and autoscroll
					// restarts after 5 seconds.
					if ((results != null) && !results.isError()
							&& (results.getTotalPlaces() > 0)) {
						Gallery gal = (Gallery) findViewById(R.id.propGallery);
						int currentPos = gal.getSelectedItemPosition();
						placeAdapter = new PlaceAdapter(results);
						gal.setAdapter(placeAdapter);
						findViewById(R.id.placeHolderLayout).setVisibility(View.GONE);
						gal.setVisibility(View.VISIBLE);
						if (currentPos > 0) {
							gal.setSelection(currentPos);
						}
						setupScroll(5000);
						// Any touch on the gallery stops autoscroll. Returning false still lets
						// the gallery handle the touch as a swipe or tap.
						gal.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								stopScroll();
								return false;
							}
						});
					} else {
						// On an error or an empty page, any places that were already loaded are
						// still refreshed in the existing adapter.
						int totalCount = 0;
						if (results != null) {
							totalCount = results.placeCount();
						}
						if ((totalCount > 0) && (placeAdapter != null)) {
							placeAdapter.notifyDataSetChanged();
						}
					}
				}
			};
		}
		// A request made while a search is running is dropped rather than queued.
		if ((searchThread != null) && !searchThread.isRunning()) {
			searchThread.go();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		stopScroll();
	}

	private void setupScroll(int initialdelay) {
		// This is the code that does the scrolling
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The gallery is read and moved on the UI thread, because TimerTask runs
						// on the timer's own thread.
						Gallery g = (Gallery) findViewById(R.id.propGallery);
						int pos = g.getSelectedItemPosition();
						// At or past the last place, the selection jumps back to the first one;
						// otherwise it takes the right-key step.
						if (pos >= (results != null ? results.getTotalPlaces() : 0) - 1) {
							g.setSelection(0);
						} else
							g.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					}
				});

			}
		};
		if (scroll == null) {
			scroll = new Timer();
			// After initialdelay milliseconds the gallery advances every 3000 ms. For example,
			// setupScroll(5000) moves it first at 5 s, then at 8 s, 11 s and so on.
			scroll.scheduleAtFixedRate(tt, initialdelay, 3000);
		}
	}

	private void stopScroll() {
		if (scroll != null) {
			// A cancelled Timer cannot be scheduled again, so the field is nulled, and setupScroll
			// then makes a fresh one.
			scroll.cancel();
			scroll = null;
		}
	}

	@Override
	public void onGPSUpdate(Location location) {
		super.onGPSUpdate(location);
		// The first GPS fix starts the initial search if none has loaded yet; later fixes do not
		// trigger a search here.
		if (results == null) {
			getNextPage();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (placeAdapter != null) {
			placeAdapter.clearBitmaps();
		}
	}

	// This is where I get the images for the listings

	class PlaceAdapter extends BaseAdapter {
		PlaceResults pr = null;

		public PlaceAdapter(PlaceResults results) {
			pr = results;
		}

		@Override
		public int getCount() {
			int totalPlaces = pr != null ? pr.getTotalPlaces() : 0;
			// While the results report an error, only the places already loaded are counted.
			// Otherwise the server's total is used, and it can exceed what is loaded: for example,
			// a total of 100 with 20 loaded gives 100 rows.
			return (pr.isError()) ? pr.placeCount() : totalPlaces;
		}

		@Override
		public Object getItem(int position) {
			return pr.getPlace(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		public void clearBitmaps() {
			// This clears the activity-wide images map, not a map owned by the adapter.
			images.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused as they are; only a missing view is inflated.
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(),
						R.layout.home_full_scr_listing_photo_item, null);
			}
			populateData(convertView, position);
			return convertView;
		}

		private void populateData(final View convertView,
				final int position) {
			final AbstractPlace place = pr.getPlace(position);
			if (place != null) {
				TextView price = (TextView) convertView.findViewById(R.id.price);
				TextView indicatorText = (TextView) convertView
						.findViewById(R.id.indicatorText);
				TextView address = (TextView) convertView
						.findViewById(R.id.address);
				TextView bedBaths = (TextView) convertView
						.findViewById(R.id.bedBath);
				TextView brText = (TextView) convertView
						.findViewById(R.id.brText);
				TextView count = (TextView) convertView.findViewById(R.id.count);
				final String baseURL = place.getThumbnailUrl();
				// The thumbnail request asks for half the device width at quality 0.4. On a
				// 1080-pixel-wide device this appends "&width=540&quality=0.4".
				StringBuilder url = new StringBuilder(baseURL);
				url.append("&width=").append(ProjectUtil.DEVICE_WIDTH / 2);
				url.append("&quality=").append("0.4");
				// recycle binds the shared AQuery to this row's view. The load call passes false
				// for both its memory and file cache flags.
				AQuery aq = listAQ.recycle(convertView);
				Log.i("Image Download", url.toString());
				aq.id(R.id.listingPhoto).progress(R.id.progressBar).image(url.toString(), false, false);
				price.setText(place.getPrice());
				address.setText(place.getAddress());
				String brString = place.getLister();
				// The lister line is hidden when there is no lister text, so it leaves no gap in
				// the layout.
				if ((brString != null) && (brString.length() > 0)) {
					brText.setText(brString);
					brText.setVisibility(View.VISIBLE);
				} else {
					brText.setVisibility(View.GONE);
				}
				// This shows one-based position against the server total, for example "5  of  100
				// ".
				count.setText((position + 1) + "" + "  of  "
						+ pr.getTotalPlaces() + " ");
				DisplayAttributes da = place.getDisplayAttr();
				String beds = da.getBeds();
				String baths = da.getBaths();
				StringBuilder sb = new StringBuilder();
				// Beds and baths are added only when present. For example, 3 and 2 give "3 bd 2 ba
				// ", and only baths of 2 give "2 ba ".
				if ((beds != null) && (beds.length() > 0)) {
					sb.append(beds).append(" bd ");
				}
				if ((baths != null) && (baths.length() > 0)) {
					sb.append(baths).append(" ba ");
				}

				bedBaths.setText(sb.toString());
				// The indicator is hidden by default and shown only when an NL or OH indicator is
				// found.
				indicatorText.setVisibility(View.GONE);
				Indicators indicators = place.getShortIndicators();
				Collection<Indicator> listIndicators = null;
				if (indicators != null) {
					listIndicators = indicators.getIndicators();
				}
				if ((listIndicators != null) && (listIndicators.size() > 0)) {
					String ohString = null;
					// An NL indicator sets the text and ends the scan. Every OH seen before that
					// point overwrites ohString, and the last one then replaces the text. For
					// example, [OH "Sun 1-4", NL "New"] shows "Sun 1-4  ", while [NL "New", OH
					// "Sun 1-4"] shows "New".
					for (Indicator indicator : listIndicators) {
						String indType = indicator.getType();
						if ("NL".equalsIgnoreCase(indType)) {
							indicatorText.setText(indicator.getMessage());
							indicatorText.setVisibility(View.VISIBLE);
							break;
						} else if ("OH".equalsIgnoreCase(indType)) {
							ohString = indicator.getMessage();
						}
					}
					if (ohString != null) {
						indicatorText.setText(ohString + "  ");
						indicatorText.setVisibility(View.VISIBLE);
					}
				}
				// When the row for the last loaded place is bound and the server reports more
				// pages, the next page is requested. For example, position 19 with 20 places
				// loaded gives shownCount = 20, and with currentPage 0 and lastPage 3 the test 3 > 1
				// holds. Autoscroll is stopped first and restarts when the page arrives.
				int shownCount = position + 1;
				if ((shownCount >= pr.placeCount())
						&& (pr.getLastPage() > (pr.getCurrentPage() + 1))) {
					stopScroll();
					getNextPage();
				}
			}
		}
	}
}
