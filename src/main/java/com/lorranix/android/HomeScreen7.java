/*
 * Home screen activity that combines a slide-out navigation drawer, an auto-scrolling gallery of
 * nearby listings and a search entry with optional country, province and city pickers.
 * continueBuildingUI calls setupScreen, which builds the layout, the header bar, the drawer menu
 * with its branded flyout header, and the address field. onResume and getNextPage run a
 * SearchRunnable that fills results from the current location, bind an SAListingsAdapter to the
 * gallery and start a Timer that advances it. onGPSUpdate retries the listing load and a flyout
 * header that was left incomplete for lack of a location. The country flow runs from
 * onCountryClick through displayCountrySelection, showProvinceList and callCityList, and writes
 * each choice into serverInputs.
 */
package com.lorranix.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.adapters.SAListingsAdapter;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.SearchableAdapter;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Fields used here but not declared here, such as _brandConfig, _server, curentLocation,
 * gpsManager, serverInputs, refineSettings, resources, countryCode, provinceParam and TAG, are
 * inherited from HomeActivity or its ancestors, so their lifetimes are managed there.
 */
public class HomeScreen7 extends HomeActivity {

	int backgroundColor;
	int textColor;

	/**
	 * Listing data behind the gallery. It stays null until the first search runs, and onResume and
	 * onGPSUpdate use that null to decide whether to start a search. getNextPage creates it once
	 * and then passes the same object back to the server for every later page.
	 */
	PlaceResults results = null;
	/**
	 * Built once, lazily, in getNextPage and reused after that, so only one listing search exists
	 * per activity instance.
	 */
	SearchRunnable searchThread = null;
	/**
	 * Timer that auto-advances the gallery. A null value means no scrolling is active. setupScroll
	 * only creates a timer when this is null, and stopScroll cancels it and resets it to null.
	 */
	Timer scroll = null;
	private RefineSettings cities=null;
	private Spinner citySpinner;
	/**
	 * Current gallery adapter. It is replaced with a new SAListingsAdapter whenever results are
	 * bound in onResume or getNextPage.
	 */
	SAListingsAdapter ga = null;
	/**
	 * Click handler for the drawer list. showMenuItems creates it before calling buildListMenu,
	 * which attaches it to the list, so that order must be kept.
	 */
	MenuAction actionListener = null;
	 /**
	  * Assigned in setupScreen. onBackPressed, openMenu and closeMenu check it for null, so they
	  * do nothing harmful if they run before the layout exists.
	  */
	 private DrawerLayout mDrawerLayout;           
	
	/**
	 * A single AQuery that buildListMenu recycles for every drawer row instead of creating a new
	 * one per row.
	 */
	AQuery listAQ;
	
	@Override
	protected void continueBuildingUI() {
		listAQ = new AQuery(this);
		_brandConfig = SearchProvider.getHomeBrand();
		setupScreen();
	}
	public void setupScreen() {
		// The content view must be set first, since every findViewById call below looks inside
		// home_layout_7.
		setContentView(R.layout.home_layout_7);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			// Belongs to this listener instance only. The GPS prompt appears the first time the
			// drawer opens while GPS is off, and never again until setupScreen creates a new
			// listener.
			boolean showGPSAlert = true;
			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				if(showGPSAlert && !ProjectUtil.isGPSEnabled(HomeScreen7.this)) {
					ProjectUtil.showGPSDisabledAlertToUser(HomeScreen7.this);
					showGPSAlert = false;
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
			}
		});
		
		// The main area and the drawer both get the same faded brand background color, so the two
		// surfaces match.
		int screenBgColor = ProjectUtil.adjustAlpha(_brandConfig.getBackgroundColor(), 34);
		ProjectUtil.adjustAlpha(_brandConfig.getHeaderTextColor(), 221);
		findViewById(R.id.screenArea).setBackgroundColor(screenBgColor);
		findViewById(R.id.leftDrawerScreen).setBackgroundColor(screenBgColor);
		// Steps run in a fixed order: the header bar, then the drawer menu (which also builds the
		// flyout header), then the address field listeners.
		addHeaderBar();
		showMenuItems();
		setupAddressField();
	}
	
	private void setupAddressField() {
		final Button search = (Button) findViewById(R.id.search);
		final EditText textInput  = (EditText)findViewById(R.id.addressField);
		search.setTextColor(Color.WHITE);

		textInput.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable s) {
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
                // Non-empty text shows the search button and hides voice input. Empty text brings
                // voice input back only while the address field is visible. When a non-US country
                // has hidden the field, the search button stays up for the spinner path.
                if(s != null && s.length()>0) {
               		findViewById(R.id.search).setVisibility(View.VISIBLE);
               		findViewById(R.id.voiceReco).setVisibility(View.GONE);
                } else if (textInput.getVisibility() != View.GONE){
                	findViewById(R.id.search).setVisibility(View.GONE);
                	findViewById(R.id.voiceReco).setVisibility(View.VISIBLE);
                }
			}
        });

		textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Either a hardware Enter key or the IME search action starts onSearch. Returning
	            // false lets the default editor handling run afterwards.
	            if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_SEARCH) {
	            	onSearch(null);
	            }
				return false;
			}
		});
    	// Boolean.parseBoolean returns false for null or for any value other than "true" in any
    	// letter case. So the country flag is hidden unless INTERNATIONAL_APP is exactly true.
    	boolean isInternational = Boolean.parseBoolean(ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));
    
    	View internationalFlag = findViewById(R.id.countrySelect);
    	if(isInternational) {
    		internationalFlag.setVisibility(View.VISIBLE);
    	} else {
    		internationalFlag.setVisibility(View.GONE);
    	}
    }
	
	@Override
	public void onResume() {
		super.onResume();
		Gallery g = (Gallery) findViewById(R.id.propGallery);
		if (results == null) {
			getNextPage();
		} else if (results.getTotalPlaces() < 1) {
			findViewById(R.id.background_image_view).setBackgroundResource(
					R.drawable.home_listings_placeholder);
			findViewById(R.id.progressBar).setVisibility(View.GONE);
		} else if (g != null) {
			// The selection is read before the adapter is replaced, because setAdapter resets the
			// gallery position.
			int currentpos = g.getSelectedItemPosition();
			// Anonymous adapter that binds one place per gallery item: street, city and state, zip
			// and price lines, each hidden when its value is null, plus a thumbnail that loads
			// asynchronously.
			ga = new SAListingsAdapter(results, _brandConfig, this, R.layout.home_location_item_v3) {
					@Override
					protected void populateLayout(int position, View convertView,
							AQuery aq) {
						AbstractPlace listing = null;
						if (mResults != null)
							listing = mResults.getPlace(position);
						// A position with no backing place returns early and leaves that item's
						// views as they are.
						if(mResults == null || listing == null) return;
						DisplayAttributes da = listing.getDisplayAttr();
						String priceStr = null;
						if (da != null) {
							priceStr = da.getDisplayPrice();
						}

						TextView streetView = (TextView) convertView
								.findViewById(R.id.street);
						TextView cityStateView = (TextView) convertView
								.findViewById(R.id.cityState);
						TextView zipView = (TextView) convertView
								.findViewById(R.id.zip);

						TextView priceView = (TextView) convertView
								.findViewById(R.id.price);

						String streetStr = listing.getStreet();
						String cityStateStr = listing.getCity()
								+ ", " + listing.getState();
						String zipStr = listing.getZip();

						if (streetStr != null) {
							streetView.setText(streetStr);
							streetView.setVisibility(View.VISIBLE);
						} else
							streetView.setVisibility(View.GONE);

						if (cityStateStr != null) {
							cityStateView.setText(cityStateStr);
							cityStateView.setVisibility(View.VISIBLE);
						} else
							cityStateView.setVisibility(View.GONE);

						if (priceStr != null) {
							priceView.setText(priceStr);
							priceView.setVisibility(View.VISIBLE);
						} else
							priceView.setVisibility(View.GONE);

						if (zipStr != null) {
							zipView.setText(zipStr);
							zipView.setVisibility(View.VISIBLE);
						} else
							zipView.setVisibility(View.GONE);

						// Size and quality parameters are appended with '&', so the place's
						// thumbnail URL is expected to carry a query string already. With
						// DEVICE_WIDTH 720 and DEVICE_HEIGHT 1280, the suffix is
						// "&width=720&height=1280&quality=0.5".
						String url = listing.getThumbnailUrl()  + "&width="+ ProjectUtil.DEVICE_WIDTH + "&height=" + ProjectUtil.DEVICE_HEIGHT +"&quality=0.5";
						Log.i("Image Download",url);
						// AQuery image(url, memCache, fileCache) keeps the thumbnail in the memory
						// cache only, not the file cache, and shows progressBarLayout while it
						// downloads.
						aq.id(R.id.ResultThumbnail)
								.progress(R.id.progressBarLayout)
								.image(url, true, false);
					}
				};
			g.setAdapter(ga);
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			g.setVisibility(View.VISIBLE);
			findViewById(R.id.propGalleryLayout).setBackgroundResource(
					android.R.color.transparent);
			// The first automatic advance comes 5000 ms after the gallery is shown.
			setupScroll(5000);
			// Any touch on the gallery cancels auto-scroll until the next resume or load.
			// Returning false lets the gallery still process the swipe or tap.
			g.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					stopScroll();
					return false;
				}

			});
			g.setAdapter(ga);
			g.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					handleItemSelect(position);
				}
			});
			g.invalidate();
			// Position 0 is already the default selection, so only a later position needs to be
			// restored.
			if (currentpos > 0)
				g.setSelection(currentpos);
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			findViewById(R.id.propGalleryLayout).setBackgroundResource(
					android.R.color.transparent);
			g.setVisibility(View.VISIBLE);
			setupScroll(5000);
			g.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					stopScroll();
					return false;
				}

			});
		}

	}
	 @Override
	public void onBackPressed() {
	         // If the nav drawer is open, close it.
	         if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START )) {
	             // Only the drawer closes on this press. The activity's default back handling runs
	             // on a later press, once the drawer is shut.
	             mDrawerLayout.closeDrawers();
	         } else {
	             super.onBackPressed();
	         }
	}

	/**
	 * Reads the main menu from the login response and keeps only the items whose segment is "2"
	 * for the drawer. Without a login response or menu, the list passed on stays null.
	 */
	private void showMenuItems() {
		List<MenuItem> listSegmentMenuItems = null;
		Response loginResponse = _server.getLoginServerResp();
		Menu menu = loginResponse != null ? loginResponse.getMainMenu().getMenu() : null;
		if(menu != null)
			listSegmentMenuItems	= menu.getMenuItemsBySegment("2");
		actionListener = new MenuAction();
		buildListMenu(listSegmentMenuItems);
	 }
	
	/**
	 * Fills a fixed 2x3 grid with the first six menu items, row by row. Missing slots get a null
	 * item and are hidden. For example, with four items r1c1, r1c2, r1c3 and r2c1 are filled, and
	 * r2c2 and r2c3 are invisible. Items after the sixth are ignored.
	 */
	private void buildHomeScreenMenuItems(final List<MenuItem> menuItems) {
		final View r1c1 = findViewById(R.id.r1c1);
		final View r1c2 = findViewById(R.id.r1c2);
		final View r1c3 = findViewById(R.id.r1c3);

		final View r2c1 = findViewById(R.id.r2c1);
		final View r2c2 = findViewById(R.id.r2c2);
		final View r2c3 = findViewById(R.id.r2c3);
		
		// tableRow2 gets full-width layout params with a height of ProjectUtil.getPixels(1).
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ProjectUtil.getPixels(1));
		findViewById(R.id.tableRow2).setLayoutParams(lp);
		
		MenuItem item1 =null;
		MenuItem item2 =null;
		MenuItem item3 =null;
		MenuItem item4 =null;
		MenuItem item5 =null;
		MenuItem item6 =null;

		int start = 0;
		int size = menuItems.size();
		if(start<size) {
			item1 = menuItems.get(start);
			start++;
		}
		
		if(start<size) {
			item2 = menuItems.get(start);
			start++;
		}
		
		if(start<size) {
			item3 = menuItems.get(start);
			start++;
		}
		
		if(start<size) {
			item4 = menuItems.get(start);
			start++;
		}
		
		if(start<size) {
			item5 = menuItems.get(start);
			start++;
		}
		
		if(start<size) {
			item6 = menuItems.get(start);
			start++;
		}
		
		populateMenuItem(r1c1, item1);
		populateMenuItem(r1c2, item2);
		populateMenuItem(r1c3, item3);
		
		populateMenuItem(r2c1, item4);
		populateMenuItem(r2c2, item5);
		populateMenuItem(r2c3, item6);
		
		
	}
	
	/**
	 * A null item, or an item with no icon URL, makes the cell INVISIBLE rather than GONE, so it
	 * still takes up its space and the grid stays aligned. A click logs the item's name to Flurry
	 * and to the crash log, then runs the inherited onClickActionWithoutLog.
	 */
	private void populateMenuItem(View menuUI, final MenuItem menuData) {
		if(menuData!=null) {
			menuUI.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					final String menuLabel = menuData.getName();
					FlurryLogger.logFlurryEvent(
							"01-Grid Menu",
							"Menu Items",
							menuLabel);
					CrashReporter.logCrashLyticsLog("Menu Icon:" + menuLabel + " pressed.");
					onClickActionWithoutLog(menuData,menuLabel);
				}

			});
			AQuery aq = new AQuery(menuUI);
			// The icon is a square one fifth of the device width, so a 1080 px wide device gives
			// 216 px icons. The same size is requested from the server.
			int imageSize = ProjectUtil.DEVICE_WIDTH/5;
			menuUI.findViewById(R.id.menuImage).getLayoutParams().width = imageSize;
			menuUI.findViewById(R.id.menuImage).getLayoutParams().height = imageSize;
			
			final IconImage image = menuData.getIcon(); 
			String url = image != null ? image.getImageURL() : null;
			if(url != null)	{
				// The icon's last-modified value is appended as t=, so a changed icon produces a
				// new URL and is not served from AQuery's URL-keyed cache.
				url += "&height=" + imageSize + "&width="+ imageSize + "&t="+ image.getLastModifed();
			}
			Log.i("Image Download",""+url);
			if(url != null) {
				aq.id(R.id.menuImage).progress(R.id.progressBarLayout).image(url, true, true);
				menuUI.setVisibility(View.VISIBLE); 
			} else {
				menuUI.setVisibility(View.INVISIBLE); 
			}
		} else {
			menuUI.setVisibility(View.INVISIBLE);
		}
	}
	
	@SuppressLint("InlinedApi")
	private void buildListMenu(List<MenuItem> menuItems) {
		 ListView lv =    (ListView) findViewById(R.id.menuList);
		 lv.setAdapter(new MenuAdapter(menuItems,this,R.layout.home_menu_list_item) {

				@Override
				protected View populateView(int position, View convertView,
						ViewGroup parent) {
					// recycle points the shared listAQ at this row's view, so the id lookups below
					// resolve inside the row being bound.
					AQuery aq = listAQ.recycle(convertView);
					MenuItem item = (MenuItem)this.getItem(position);
					TextView menuLabel = (TextView) convertView.findViewById(R.id.menuItem);
					final ImageView iv =  (ImageView) convertView.findViewById(R.id.menuIcon);
					final View progressLayout = convertView.findViewById(R.id.progressLayout);
					menuLabel.setText(item.getName());
					menuLabel.setTextColor(_brandConfig.getTextColor2());
					Image bimg = item!=null?item.getImage():null;
					// The row is tagged with its MenuItem so that MenuAction can read it back from
					// the clicked view.
					convertView.setTag(item);
					// The icon stays hidden until the download callback shows it. Rows without an
					// image hide both the icon and its progress layout.
					iv.setVisibility(View.INVISIBLE);
					if(bimg != null)
					{
						iv.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.flyout_home_screen_menu_item_image_width);
						 iv.getLayoutParams().height =  getResources().getDimensionPixelSize(R.dimen.flyout_home_screen_menu_item_image_height);
						String url =  bimg.getImageURLWithHeightAndWidth() + "&timeStamp="+ bimg.getLastModifed();
						Log.i("URL",url);

						// AQuery image(url, memCache, fileCache, targetWidth, fallbackId,
						// callback): a width of 0 means no downsampling, and no_photo is shown if
						// the download fails.
						aq.id(R.id.menuIcon).progress(R.id.progressBarLayout).image(url, true, true, 0,R.drawable.no_photo,new BitmapAjaxCallback() {
							@Override
							public void callback(String url, ImageView iv,
									Bitmap bm, AjaxStatus status) {
								// super.callback puts the downloaded or fallback bitmap into the
								// view before the icon is made visible and the spinner is hidden.
								super.callback(url, iv, bm, status);
								iv.setVisibility(View.VISIBLE);
								progressLayout.setVisibility(View.GONE);
							}
						});


					} else {
						progressLayout.setVisibility(View.GONE);
						iv.setVisibility(View.GONE);
					}

					// A new StateListDrawable is made for each bind, so every row owns its
					// background. The pressed state draws the brand header color.
					StateListDrawable sdl = new StateListDrawable();
					sdl.addState(new int []{android.R.attr.stateNotNeeded}, new ColorDrawable(0XEEEEEE));
					sdl.addState(new int []{android.R.attr.state_pressed}, new ColorDrawable(_brandConfig.getHeaderColor()));
					convertView.setBackgroundDrawable(sdl);
				return convertView;
				}
				
			});
		lv.setOnItemClickListener(actionListener);
		lv.setBackgroundColor(_brandConfig.getBackgroundColor2());
		// update the flyout header
		int height = getResources()
				.getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
		int width = getResources()
				.getDimensionPixelSize(R.dimen.home_scr_flyout_header_width);
		// The footer reuses the header_bar_no_back layout, takes the brand header color, and shows
		// the master image at the flyout header dimensions.
		View footer = View.inflate(this, R.layout.header_bar_no_back, null);
		footer.setBackgroundColor(_brandConfig.getHeaderColor());

		String imagePath = "";
		BrandingInfo brinfo = _brandConfig != null ? _brandConfig
				.getBrinfoXmlObject() : null;
		Image masterImage = brinfo != null ? brinfo.getMasterImage() : null;
		if (masterImage != null)
			imagePath = masterImage.getImageURL() + "&width=" + width
					+ "&height=" + height;
		if(imagePath != null ) {
			Log.i("Image Download",imagePath);
			(new AQuery(footer)).id(R.id.ImageView01).image(imagePath, true, true);
		}
			

		footer.findViewById(R.id.ImageView01).getLayoutParams().width = width;
		footer.findViewById(R.id.ImageView01).getLayoutParams().height = height;
		// addFooterView with isSelectable false makes the footer unclickable, so MenuAction only
		// receives clicks on tagged menu rows.
		lv.addFooterView(footer, null, false);

		updateFlyoutHeader();
	}
	/**
	 * Set when a brand level 1 header cannot request lead info because no location is known yet.
	 * onGPSUpdate rebuilds the header once and clears the flag.
	 */
	private boolean headerIncomplete = false;
	
	/**
	 * Picks one of two header panels by brand level. Level 4 shows the agent from local contact
	 * info. Level 1 shows a lead fetched from the server for the current location. Any other level
	 * shows the branding image. The chosen panel then gets its call, email and text buttons styled
	 * and shown or hidden.
	 */
	private void updateFlyoutHeader() {
		int height = getResources()
				.getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
		int width = getResources()
				.getDimensionPixelSize(R.dimen.home_scr_flyout_header_width);

		BrandingInfo brinfo = _brandConfig != null ? _brandConfig
				.getBrinfoXmlObject() : null;
		String imagePath = "";
		ContactInfo contactInfo = _brandConfig.getContactInfo();
		Image masterImage = brinfo != null ? brinfo.getMasterImage() : null;
		if (masterImage != null)
			imagePath = masterImage.getImageURL() + "&width=" + width
					+ "&height=" + height;
		final View v = findViewById(R.id.home_left_drawer_header);
		v.setBackgroundColor(_brandConfig.getBackgroundColor2());
		TextView agentNameTV = (TextView) v.findViewById(R.id.agentName);
		ImageView agentPhoto = (ImageView) v.findViewById(R.id.agentPhoto);
		String agentPhotoURL = null;
		View displayView = null;
		// Both panels are hidden first, so only the one chosen below is visible.
		findViewById(R.id.agentPhotoLayout).setVisibility(View.GONE);
		findViewById(R.id.brandingHeaderLayout).setVisibility(View.GONE);
		
		// brand level 4: agent branding
		if (_brandConfig.getBrandLevel() == 4) {
			displayView = findViewById(R.id.agentPhotoLayout);
			displayView.setVisibility(View.VISIBLE);
			if(contactInfo!=null)
			{
				agentNameTV.setText(contactInfo.getName());
				Image img;
				img = contactInfo.getAgentPhoto();
				if(img != null)
					agentPhotoURL = img.getImageURL();

				if (agentPhotoURL != null && agentPhotoURL.length() > 0) {
					// The photo is requested at getPixels(180) square but displayed at
					// getPixels(90), which is twice the displayed size.
					agentPhotoURL = agentPhotoURL + "&height=" +  ProjectUtil.getPixels(180) + "&width=" + ProjectUtil.getPixels(180);
					Log.i("Image Download",agentPhotoURL);
					(new AQuery(v)).id(R.id.agentPhoto).image(agentPhotoURL, true, true);
					v.findViewById(R.id.agentPhoto).getLayoutParams().width = ProjectUtil.getPixels(90);
					v.findViewById(R.id.agentPhoto).getLayoutParams().height = ProjectUtil.getPixels(90);
				} else {
					(new AQuery(v)).id(R.id.agentPhoto).image(R.drawable.no_agent_photo);
				}
			} else {
				agentNameTV.setText(brinfo.getName());
				(new AQuery(v)).id(R.id.agentPhoto).image(R.drawable.no_agent_photo);
			}
		} else if (_brandConfig.getBrandLevel() == 1){
			// brand level 1: lead info is fetched from the server for the current location
			displayView = findViewById(R.id.agentPhotoLayout);
			displayView.setVisibility(View.VISIBLE);
			// The name and photo are blanked until the asynchronous lead response fills them, so
			// stale values are not shown.
			agentPhoto.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			agentNameTV.setText("");
			// Without a location, no request is sent and headerIncomplete is set, so the header is
			// retried when a GPS fix arrives.
			if(curentLocation!=null)
			{
			StringBuilder sb = new StringBuilder(DataProvider._baseUrl);
			sb.append("GetLeadInfo.action?outputType=LESS")
			.append("&guid=").append(ProjectUtil.getGuid(this))
			.append("&sigapp=").append(ProjectUtil.getSignatureAppId(this))
			.append("&origin=MAIN&showJSON=false")
			.append("&latitude=").append(curentLocation.getLatitude())
			.append("&longitude=").append(curentLocation.getLongitude());
			// The raw XML response and the header view go to processGetLeadInfoResponse, which
			// replaces the panel contents.
			AjaxCallback<String> cb = new AjaxCallback<String>(){

				@Override
				public void callback(String url, String xml, AjaxStatus status) {
					processGetLeadInfoResponse(xml,status,v);
				}
			};
			_server.doAQGet(this,sb,String.class, cb);
			} else
				headerIncomplete=true;
		} else {
			displayView = findViewById(R.id.brandingHeaderLayout);
			displayView.setVisibility(View.VISIBLE);
			(new AQuery(HomeScreen7.this)).id(R.id.headerImage).image(imagePath, true, true);
		}

		// setup access buttons
		Button contactBtn = 	(Button) displayView.findViewById(R.id.contact);
		Button  emailBtn = (Button) displayView.findViewById(R.id.email);
		Button  textBtn = (Button) displayView.findViewById(R.id.text);

		contactBtn.setTextColor(_brandConfig.getHeaderTextColor());
		emailBtn.setTextColor(_brandConfig.getHeaderTextColor());
		textBtn.setTextColor(_brandConfig.getHeaderTextColor());
		
		agentNameTV.setTextColor(_brandConfig.getHeaderTextColor());

		// Button boxes contrast with the header color: white boxes on a dark header, black boxes
		// on a light one.
		if (ProjectUtil.isDarkColor(_brandConfig.getHeaderColor())) {
			displayView.findViewById(R.id.contactLayout).setBackgroundResource(
					R.drawable.white_box);
			displayView.findViewById(R.id.emailLayout).setBackgroundResource(
					R.drawable.white_box);
			displayView.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.white_box);
		} else {
			displayView.findViewById(R.id.contactLayout).setBackgroundResource(
					R.drawable.black_box);
			displayView.findViewById(R.id.emailLayout).setBackgroundResource(
					R.drawable.black_box);
			displayView.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.black_box);
		}

		// The phone from contact info is preferred, with the brand number as a fallback. The call
		// button is shown only when a non-empty number results.
		String contactNumber = null;
		ContactInfo ci = _brandConfig != null ? _brandConfig.getContactInfo() : null;
		contactNumber = ci != null ? ci.getPhone() : null;
		if (contactNumber == null)
			contactNumber = _brandConfig.getBrandNumber();
		displayView.findViewById(R.id.contactLayout).setVisibility(
				(contactNumber != null && contactNumber.length() > 0) ? View.VISIBLE
						: View.GONE);
		
		// The text button needs three things: brand level 4, the AGENT_CONTACT_SMS config set to
		// "true" in any letter case, and a non-empty number.
		if (_brandConfig.getBrandLevel() == 4
				&& "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG
						.getValue("AGENT_CONTACT_SMS"))
				&& contactNumber != null && contactNumber.length() > 0) {
			displayView.findViewById(R.id.textLayout).setVisibility(View.VISIBLE);
		} else {
			displayView.findViewById(R.id.textLayout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Parses the lead XML with Simple XML's Persister into a Response and builds a new
	 * BrandingInformation from its branding info. It then updates the name, photo or header image,
	 * and the contact buttons, from that local object. Any exception switches to the activity's
	 * own branding and cached header bitmap.
	 */
	private void processGetLeadInfoResponse(String xml, AjaxStatus status,View v) {
		BrandingInfo brinfo;
		ContactInfo cinfo;
		String contactNumber = null;
		String email = null; 
		// This local variable shadows the field. The lead's branding never replaces the activity's
		// _brandConfig and is kept only in the header view's tag at the end.
		BrandingInformation _brandConfig = null; 
		View displayView =null;
		try {
			Serializer serializer = new Persister();
			Response getLeadResponse = serializer.read(Response.class, xml);
			brinfo = getLeadResponse.getBrinfo();
			_brandConfig = new BrandingInformation(brinfo);
			
			cinfo = _brandConfig.getContactInfo();
			contactNumber = cinfo != null ? cinfo.getPhone() : null;
			email = cinfo != null ? cinfo.getEmail() : null; 
			// A phone number is applied only if it has more than 9 characters. A 10-character
			// number is set as the brand phone, while a 7-character one is not.
			if(contactNumber != null && contactNumber.length() > 9) {
				_brandConfig.setBrandPhone(contactNumber);
			}
			if(email != null && email.length() > 0) {
				_brandConfig.setEmail(email);
			}
			// update contact name with the response from server.
			String name = cinfo != null ? cinfo.getName() : null;
			if(name != null && name.length() >0)
			{
				_brandConfig.setBrandName(name);
				TextView agentNameTV = (TextView) v.findViewById(R.id.agentName);
				agentNameTV.setText(name);
				agentNameTV.setTextColor(_brandConfig.getTextColor2());

			}
			// update agent pic 
			findViewById(R.id.agentPhotoLayout).setVisibility(View.GONE);
			findViewById(R.id.brandingHeaderLayout).setVisibility(View.GONE);
			// The brand level here comes from the parsed lead, not from the activity's branding,
			// so the response decides which panel appears.
			if (_brandConfig.getBrandLevel() == 4) {
				displayView = findViewById(R.id.agentPhotoLayout);
				displayView.setVisibility(View.VISIBLE);
				Image iconImage = cinfo != null ? cinfo.getAgentPhoto() : null;
				if(iconImage != null) {
					String url = iconImage.getImageURL();
					if(url != null) {
						String agentPhotoURL = url + "&height=" +  ProjectUtil.getPixels(180) + "&width=" + ProjectUtil.getPixels(180);
						Log.i("Image Download",agentPhotoURL);
						(new AQuery(v)).id(R.id.agentPhoto).image(agentPhotoURL, true, true);
					} else {
						(new AQuery(v)).id(R.id.agentPhoto).image(R.drawable.icon);
					}
				}
			} else {
				// update contact image from response
				displayView = findViewById(R.id.brandingHeaderLayout);
				displayView.setVisibility(View.VISIBLE);
					int height = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
					int width = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_width);
					Image headerImage = brinfo != null ? brinfo.getMasterImage() : null;
					String headerURL = headerImage != null ? headerImage.getImageURL() : null;
					// The header image is requested at twice the flyout header dimensions. If the
					// response has no master image, the local config's image is tried, and an
					// empty URL is used as the last resort.
					String url = headerURL != null ? headerURL+ "&width=" + (width*2)
							+ "&height=" + (height*2) : null;
					if(url == null) {
						BrandingInfo binfo = _brandConfig != null ? _brandConfig.getBrinfoXmlObject() : null;
						Image image = binfo != null ? binfo.getMasterImage() : null;
						url = image != null ? (image.getImageURL()+ "&width=" + (width*2)
							+ "&height=" + (height*2)) : "";
					}
						(new AQuery(HomeScreen7.this)).id(R.id.headerImage).image(url, true, true);
			}
		} catch (Exception e) {
			// If the failure happened before the local config was built, the activity's branding
			// is used. The header image is then set from its cached bitmap at the flyout size.
			Log.i(TAG,""+e.toString());
			// reset to branding information.
			if (_brandConfig == null)
				_brandConfig = this._brandConfig;
			findViewById(R.id.agentPhotoLayout).setVisibility(View.GONE);
			displayView = findViewById(R.id.brandingHeaderLayout);
			displayView.setVisibility(View.VISIBLE);
			int height = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
			int width = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_width);
			ImageView iv = ((ImageView) displayView.findViewById(R.id.headerImage)); 
			iv.getLayoutParams().width = width;
			iv.getLayoutParams().height =height;
			iv.setImageBitmap(_brandConfig.getHeaderImage());				
		}
		// update access buttons--setupAccessButtons
		Button contactBtn = 	(Button) displayView.findViewById(R.id.contact);
		Button  emailBtn = (Button) displayView.findViewById(R.id.email);
		Button  textBtn = (Button) displayView.findViewById(R.id.text);
			
			// Unlike updateFlyoutHeader, text color and box contrast here come from getTextColor2
			// and getBackgroundColor2 of whichever config won.
			contactBtn.setTextColor(_brandConfig.getTextColor2());
			emailBtn.setTextColor(_brandConfig.getTextColor2());
			textBtn.setTextColor(_brandConfig.getTextColor2());

			if (ProjectUtil.isDarkColor(_brandConfig.getBackgroundColor2())) {
				displayView.findViewById(R.id.contactLayout).setBackgroundResource(
						R.drawable.white_box);
				displayView.findViewById(R.id.emailLayout).setBackgroundResource(
						R.drawable.white_box);
				displayView.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.white_box);
			} else {
				displayView.findViewById(R.id.contactLayout).setBackgroundResource(
						R.drawable.black_box);
				displayView.findViewById(R.id.emailLayout).setBackgroundResource(
						R.drawable.black_box);
				displayView.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.black_box);
			}
			
			// Same fallback and visibility rules as in updateFlyoutHeader, applied to the lead's
			// data.
			if(contactNumber== null)
			 contactNumber = _brandConfig.getBrandNumber();
	        displayView.findViewById(R.id.contactLayout).setVisibility((contactNumber!= null && contactNumber.length()> 0)?View.VISIBLE:View.GONE);
	        
			if (_brandConfig.getBrandLevel() == 4
					&& "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG
							.getValue("AGENT_CONTACT_SMS"))
					&& contactNumber != null && contactNumber.length() > 0) {
				displayView.findViewById(R.id.textLayout).setVisibility(View.VISIBLE);
			} else {
				displayView.findViewById(R.id.textLayout).setVisibility(View.GONE);
			}

			// onContact reads this tag, so the call, email and text buttons contact the lead's
			// contact, or the fallback branding, instead of the activity's branding.
			v.setTag(_brandConfig);
	}

	public void onContact(View v) {
		int viewId = View.NO_ID;
		if (v != null)
			viewId = v.getId();

		BrandingInformation binfo = null;
		// The header tag exists only after a lead response has been processed. Until then the
		// activity's _brandConfig is used.
		Object o = findViewById(R.id.home_left_drawer_header).getTag();
		if (o != null && (o instanceof BrandingInformation))
			binfo = (BrandingInformation) o;
		else
			binfo = _brandConfig;

		ContactInfo cinfo = binfo != null ? binfo.getContactInfo() : null;
		String contactNumber = cinfo != null ? cinfo.getPhone() : null;
		if (contactNumber == null)
			contactNumber = binfo.getBrandNumber();

		// Only the call, email and text buttons have their own action. Any other view, including
		// the header bar and a null view (View.NO_ID), opens the general contact dialog.
		if (viewId == R.id.contact) {
			ProjectUtil.doPhoneCall(contactNumber, null, this, binfo,
					"F");
		} else if (viewId == R.id.email) {
			ProjectUtil.emailRealtor(this,	null, "etype=I", binfo.getEmail(), "0",
					binfo,  "F");
		} else if (viewId == R.id.text) {
			ProjectUtil.textRealtor(this, "etype=I", null,
					binfo, "F");
		} else {
			ProjectUtil.displayContactDialog(this, binfo,
					null, "etype=I", "F");
		}

	}

	/**
	 * Schedules the gallery auto-advance. Each tick wraps to the first item or simulates a
	 * right-arrow key press to move one item forward.
	 */
	private void setupScroll(final int initialdelay) {
		TimerTask tt = new TimerTask() {

			@Override
			public void run() {
				// TimerTask runs on the Timer's background thread, so the gallery change is posted
				// to the UI thread.
				runOnUiThread(new Runnable()

				{
					@Override
					public void run() {
						Gallery g = (Gallery) findViewById(R.id.propGallery);
						int pos = g.getSelectedItemPosition();
						int size = results != null ? results
								.getTotalPlaces() : 0;
						// At the last item, jump back to the first instead of the simulated
						// right-key press, so the gallery keeps cycling. For example, with 16 places
						// the wrap happens when the selected position reaches 15. With no results,
						// size is 0 and every tick resets to 0.
						if (pos >= (size - 1))
							g.setSelection(0);
						else
							g.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					}
				});
			}
		};

		// Only one timer at a time. Calls made while scrolling is active are ignored, so the
		// repeated setupScroll calls in onResume schedule a single task. The first tick comes
		// after initialdelay ms, then one every 3000 ms.
		if (scroll == null) {
			scroll = new Timer();
			scroll.scheduleAtFixedRate(tt, initialdelay, 3000);
		}
	}

	/**
	 * A cancelled java.util.Timer cannot schedule again. Resetting scroll to null lets the next
	 * setupScroll call create a fresh timer.
	 */
	private void stopScroll() {
		if (scroll != null) {
			scroll.cancel();
			scroll = null;
		}
	}

	public void closeMenu(View v) {
		if(mDrawerLayout!=null)
			mDrawerLayout.closeDrawers();
	}
	
	public void showDetails(View v) {
		// Auto-scroll is stopped first, so the gallery cannot move between reading the selection
		// and opening it.
		stopScroll();
		Gallery gal = (Gallery) findViewById(R.id.propGallery);
		handleItemSelect(gal.getSelectedItemPosition());
	}

	public void openMenu(View v) {
		if(mDrawerLayout!=null)
			mDrawerLayout.openDrawer(Gravity.LEFT);
	}

	/**
	 * Checks only the upper bound against the total places. Places that report needsData are
	 * filled by forwardFill inside a SearchRunnable, and details open in doneLoading. Complete
	 * places open directly, and a null place does nothing. results must already be set when this
	 * runs.
	 */
	protected void handleItemSelect(final int position) {
		if (position < results.getTotalPlaces()) {
			final AbstractPlace p = results.getPlace(position);
			CrashReporter.logCrashLyticsLog("Details : Selected Listing:" + (p != null ? p.getAddress() : null));
			if (p != null && p.needsData()) {

			SearchRunnable sr = new SearchRunnable(HomeScreen7.this,
						1, "Retrieving information...") {
					@Override
					protected void doneLoading() {
						showDetails(position, p);
					}

					@Override
					protected void doSearch() {
						p.forwardFill();
					}

				};
				sr.go();
			} else if (p != null) {
				showDetails(position, p);
			}
		}
	}
	/**
	 * A Property opens ResultDetail with the whole results cached under "searchresults". Any other
	 * place opens AdvancedUIPropertyList with just that place cached under "locationlist". The
	 * chacheParam extra tells the next screen which DataDictionary key to read.
	 */
	public void showDetails(int position,AbstractPlace p)
	{
		FlurryLogger.logFlurryEvent(
				"01- Dynamic Interactive Window",
				"Selected",
				"Details");
		if (p instanceof Property) {
			DataDictionary.getInstance().putData("searchresults", results);
			Map<String, Object> extras = new HashMap<String, Object>();
			extras.put("searchpos", position);
			extras.put("chacheParam", "searchresults");
			ProjectUtil.sendIntentWithFilters(HomeScreen7.this,
					"ResultDetail", extras, false);
		} else {
			DataDictionary.getInstance().putData("locationlist", p);
			Map<String, Object> extras = new HashMap<String, Object>();
			extras.put("searchpos", position);
			extras.put("chacheParam", "locationlist");
			ProjectUtil.sendIntentWithFilters(HomeScreen7.this,
					"AdvancedUIPropertyList",
					extras, false);
		}
	}
	@Override
	protected void addHeaderBar() {
		// A click anywhere on the header bar passes the header view to onContact. Its id matches
		// none of the contact buttons, so the general contact dialog opens.
		ViewGroup hdr = (ViewGroup) findViewById(R.id.homeHeader);

		setHeaderImage(hdr);

		hdr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onContact(v);
			}

		});
	}

	/**
	 * Uses the brand's cached header bitmap when one exists, and otherwise decodes the
	 * login_header drawable. Nothing is done when the header view or branding is missing.
	 */
	protected void setHeaderImage(ViewGroup hdr) {
		if (hdr == null || _brandConfig == null)
			return;

		BitmapDrawable headerDrawable;
		Bitmap headerImage = _brandConfig.getHeaderImage();
		headerDrawable = headerImage != null ? new BitmapDrawable(getResources(), headerImage) : null;

		if (headerDrawable == null)
			headerDrawable = new BitmapDrawable(getResources(), BitmapFactory
					.decodeResource(getResources(),
							R.drawable.login_header));

		if (headerDrawable != null) {
			ImageView iv = (ImageView) hdr.findViewById(R.id.headerimage);
			iv.setImageDrawable(headerDrawable);
		}

	}

	/**
	 * Creates the single listing search on first use and starts it only when it is not already
	 * running, so overlapping calls from onResume and onGPSUpdate do not launch a second load.
	 */
	private void getNextPage() {
		if (searchThread == null) {
			searchThread = new SearchRunnable(HomeScreen7.this,
					2, "", false) {
				@Override
				protected void doneLoading() {
					// Binding only happens for a non-error result with at least one place.
					// Otherwise the progress bar is removed and the gallery is made invisible.
					if (results != null && !results.isError() && results.getTotalPlaces() > 0) {
						Gallery gal = (Gallery) findViewById(R.id.propGallery);
						int currentPos = gal.getSelectedItemPosition();
						ga = new SAListingsAdapter(
								results, _brandConfig,
								HomeScreen7.this, R.layout.home_location_item_v3) {
							@Override
							protected void populateLayout(int position,
									View convertView, AQuery aq) {
								AbstractPlace listing = null;
								if (mResults != null)
									listing = mResults.getPlace(position);
								if(mResults == null || listing == null) return;
								
								DisplayAttributes da = listing
										.getDisplayAttr();
								String priceStr = null;
								if (da != null) {
									priceStr = da.getDisplayPrice();
								}

								TextView streetView = (TextView) convertView
										.findViewById(R.id.street);
								TextView cityStateView = (TextView) convertView
										.findViewById(R.id.cityState);
								TextView zipView = (TextView) convertView
										.findViewById(R.id.zip);

								TextView priceView = (TextView) convertView
										.findViewById(R.id.price);

								String streetStr = listing.getStreet();
								String cityStateStr = listing
										.getCity()
										+ ", "
										+ listing.getState();
								String zipStr = listing.getZip();

								if (streetStr != null) {
									streetView.setText(streetStr);
									streetView
											.setVisibility(View.VISIBLE);
								} else
									streetView
											.setVisibility(View.GONE);

								if (cityStateStr != null) {
									cityStateView
											.setText(cityStateStr);
									cityStateView
											.setVisibility(View.VISIBLE);
								} else
									cityStateView
											.setVisibility(View.GONE);

								if (priceStr != null) {
									priceView.setText(priceStr);
									priceView
											.setVisibility(View.VISIBLE);
								} else
									priceView
											.setVisibility(View.GONE);

								if (zipStr != null) {
									zipView.setText(zipStr);
									zipView
											.setVisibility(View.VISIBLE);
								} else
									zipView.setVisibility(View.GONE);

								String url = listing.getThumbnailUrl()  + "&width="+ ProjectUtil.DEVICE_WIDTH + "&height=" + ProjectUtil.DEVICE_HEIGHT +"&quality=0.5";
								Log.i("Image Download",url);
								aq.id(R.id.ResultThumbnail)
										.progress(
												R.id.progressBarLayout)
										.image(url, true, false);
							}
						};
						gal.setAdapter(ga);
						gal.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(
									AdapterView<?> parent, View view,
									int position, long id) {
								handleItemSelect(position);
							}
						});
						findViewById(R.id.progressBar).setVisibility(
								View.GONE);
						gal.setVisibility(View.VISIBLE);
						findViewById(R.id.propGalleryLayout)
								.setBackgroundResource(
										android.R.color.transparent);
						if (currentPos > 0)
							gal.setSelection(currentPos);
						setupScroll(5000);
						gal.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v,
									MotionEvent event) {
								stopScroll();
								return false;
							}

						});
					} else {
						findViewById(R.id.progressBar).setVisibility(
								View.GONE);
						findViewById(R.id.propGallery).setVisibility(
								View.INVISIBLE);
					}
				}

				@Override
				protected void doSearch() {
					// Falls back to the best last known location. With no location at all, nothing
					// is searched and results stays null, so the next onResume or onGPSUpdate
					// tries again.
					if (curentLocation == null
							&& gpsManager != null) {
						curentLocation = gpsManager
								.getBestLastKnownLocation(HomeScreen7.this);
					}
					if (curentLocation != null) {
						// The first search creates results and asks for page 0. Later searches ask
						// for getCurrentPage() + 1, so a current page of 0 leads to a request for
						// page 1.
						int page = 0;
						if (results == null)
							results = new PlaceResults();
						else
						page = results.getCurrentPage() + 1;
						_server.search(16, page, results, resultsPerPage);
					}
				}

			};
		}
		// The isRunning check prevents a second go() while a load is still in progress.
		if (searchThread != null && !searchThread.isRunning())
			searchThread.go();
	}

	/**
	 * Caches results and opens CombinedResultScreen with defaultView 0 at the given position.
	 * FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of that screen and finishes the
	 * activities above it.
	 */
	protected void showInList(int initialPos) {
		if (results != null) {
			AbstractPlace p = results.getPlace(initialPos);
			CrashReporter.logCrashLyticsLog("Map : Selected Listing:" + p.getAddress());
			DataDictionary.getInstance().putData("searchresults", results);
			Map<String, Object> extras = new HashMap<String, Object>();
			extras.put("defaultView", 0);
			extras.put("searchtype", 0); 
			extras.put("position", initialPos);
			extras.put("chacheParam", "searchresults");
			Intent nextAction = ProjectUtil
					.getIntentForFilterString(HomeScreen7.this,
							"CombinedResultScreen", extras);
			nextAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(nextAction);
		}
	}

	/**
	 * Same as showInList, except defaultView is 2.
	 */
	protected void showInMap(int initialPos) {
		if (results != null) {
			AbstractPlace p = results.getPlace(initialPos);
			CrashReporter.logCrashLyticsLog("Map : Selected Listing:" + p.getAddress());
			
			DataDictionary.getInstance().putData("searchresults", results);
			Map<String, Object> extras = new HashMap<String, Object>();
			extras.put("defaultView", 2);
			extras.put("searchtype", 0); 
			extras.put("position", initialPos);
			extras.put("chacheParam", "searchresults");
			Intent nextAction = ProjectUtil
					.getIntentForFilterString(HomeScreen7.this,
							"CombinedResultScreen", extras);
			nextAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(nextAction);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Stopping here keeps the timer from firing while the activity is paused. onResume
		// restarts it through setupScroll.
		stopScroll();
	}

	@Override
	public void onGPSUpdate(Location location) {
		// The first fix can complete two things that needed a location: the listing load, if none
		// has happened, and a brand level 1 header that was deferred.
		super.onGPSUpdate(location);
		if (results == null)
			getNextPage();
		if(headerIncomplete)
		{
			updateFlyoutHeader();
			headerIncomplete = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Loads the refine settings with the country list in the background only when none are cached,
	 * then shows the country dialog from doneLoading.
	 */
	public void onCountryClick(View v) {
		   // Show Loading and perform searching task
		SearchRunnable sr = new SearchRunnable(this,1,"Loading Countries...") {
			@Override
			protected void doneLoading() {
				setupCountrySelection();
			}

			@Override
			protected void doSearch()
			{
				if(refineSettings==null)
				{
					refineSettings =_server.getAdvancedSettingsWithCountryList(null).getRefineSettings();
				}
			}


		};
		sr.go();
	}
	
	
	
	protected void setupCountrySelection() 
	{
		 // The inherited resources field must be set here, because the country list adapter reads
		 // display density from it.
		 resources = getResources();

		if (refineSettings != null) {
				// Setup country list 
			   CountryList cl = refineSettings.getCountryList();
			   List<Country> countryList = cl != null ? cl.getCountryList() : null;
			   if(countryList != null )
			   {
					// SpinnerClicked replaces the spinner's own dropdown with the province, city
					// or country dialog, chosen from the spinner's tag.
					findViewById(R.id.citySpinner).setOnTouchListener(
							new SpinnerClicked());
					((Spinner)findViewById(R.id.citySpinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// The spinner's first child is its displayed selection. It is turned
							// white and the search button is shown, since a city choice is enough
							// to search.
							TextView selectedText = (TextView) parent.getChildAt(0);
	                        if (selectedText != null) {
	                        	selectedText.setTextColor(Color.WHITE);//change text color
	                        	findViewById(R.id.search).setVisibility(View.VISIBLE);
                           		findViewById(R.id.voiceReco).setVisibility(View.GONE);
	                        }							
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
				   });
				   
				   displayCountrySelection("Select " + refineSettings.getCountryList().getLabel(), countryList);
			   }
		}
	}	
	/**
	 * A null list clears the spinner's adapter. Otherwise a non-cancelable dialog lists province
	 * names. A pick stores the province code in serverInputs under the list's name and opens that
	 * province's cities. Cancel re-enables the spinner and leaves it with an empty adapter.
	 */
	protected void showProvinceList(final ProvinceStateList provinceStateList) 
	{
		if (provinceStateList == null)
			((Spinner) findViewById(R.id.citySpinner)).setAdapter(null);
		else 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
			builder.setTitle("Select " + provinceStateList.getLabel());
			
			final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
			builder.setInverseBackgroundForced(true);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					citySpinner.setEnabled(true);
					
					List<String> l = new ArrayList<String>();
					SearchableAdapter ad = new SearchableAdapter(HomeScreen7.this,
									l);
					citySpinner.setAdapter(ad);

				}
			});
			final List<ProvienceState> data = provinceStateList.getProvienceList();

				ArrayAdapter<ProvienceState> adapter = new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item,
	                android.R.id.text1, data) {
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View v = super.getView(position, convertView, parent);
				        TextView tv = (TextView) v.findViewById(android.R.id.text1);
						tv.setText(data.get(position).getName());
						
							return v;
					}
		        };

			// Index which refers to the same data list that backs the adapter, so data.get(which)
			// is the province that was tapped.
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The 'which' argument contains the index position
					// of the selected item
						serverInputs.put(provinceStateList.getName(), data.get(which).getCode() );
					dialog.dismiss();
					callCityList(data.get(which).getCityList());
					
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	/**
	 * Shows a non-cancelable city dialog with a search box that filters the list. A null list does
	 * nothing.
	 */
	protected void callCityList(final List<String> cityList) 
	{
		if (cityList == null)
			return ;
		else 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
			
			View v = View.inflate(this, R.layout.city_list_dialague, null);
			final ListView lv = (ListView) v.findViewById(R.id.list); 
			v.findViewById(R.id.list).setBackgroundColor(_brandConfig.getBackgroundColor());
			
			((TextView) v.findViewById(R.id.searchBox)).setHintTextColor(_brandConfig.getHeaderColor());
			v.findViewById(R.id.titleLayout).setBackgroundColor(0XFF9E9E9E);
			((TextView) v.findViewById(R.id.title)).setTextColor(_brandConfig.getHeaderTextColor());
			((TextView) v.findViewById(R.id.title)).setTypeface(null, Typeface.BOLD);

			lv.setCacheColorHint(Color.TRANSPARENT);
			lv.setBackgroundColor(Color.WHITE);
			
			// The cities are copied into a new list, so filtering through the adapter does not
			// change the caller's list, which is also kept in the spinner tag.
			List<String> l = new  ArrayList<String>(cityList);
			final SearchableAdapter adapter = new SearchableAdapter(HomeScreen7.this,l);
			EditText  ac = (EditText) v.findViewById(R.id.searchBox);
			ac.addTextChangedListener(new TextWatcher(){

	            @Override
	            public void afterTextChanged(Editable s) {
	            }

	            @Override
	            public void beforeTextChanged(CharSequence s, int start,
	                                      int count, int after) {
	            }

	            @Override
	            public void onTextChanged(CharSequence s, int start,
	                                      int before, int count) {
                    // The query is uppercased before it is passed to SearchableAdapter's filter.
                    adapter.getFilter().filter(s.toString().toUpperCase());

	            }
	                });
			
			ac.setSingleLine();
			ac.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			
			final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
			builder.setInverseBackgroundForced(true);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					citySpinner.setEnabled(true);
				
				}
			});
				// The spinner and the dialog list share one adapter. A position tapped in the
				// filtered list therefore selects the same city in the spinner.
				citySpinner.setAdapter(adapter);
				// The full city list is kept as the tag, so touching the spinner later reopens
				// this dialog through SpinnerClicked.
				citySpinner.setTag(cityList);

				lv.setAdapter(adapter);
				
				builder.setView(v);
			final AlertDialog alert = builder.create();
			
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int which, long id) {
				alert.dismiss();
				citySpinner.setSelection(which);
				
                ((TextView)citySpinner.getSelectedView()).setTextColor(Color.WHITE);
				String selectedCity = citySpinner.getSelectedItem().toString();
				// "Select City" is treated as a placeholder and is never stored as the city input.
				if(!"Select City".equals(selectedCity))
				serverInputs.put("city", citySpinner.getSelectedItem().toString());
			}
			
		});
			alert.show();
			// These window changes must come after show(). Clearing the flags lets the dialog's
			// search box take focus and keyboard input, and the soft keyboard opens with the
			// dialog.
			alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}
	/**
	 * Lists countries with a flag icon loaded from assets. Picking one stores its code and either
	 * switches to the province or city pickers, or, for US or a null code, returns to the
	 * free-text address field.
	 */
	public void displayCountrySelection(String title,final List<Country> data) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle(title);
		
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("Cancel", null);
		ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this, android.R.layout.select_dialog_item,
                android.R.id.text1, data) {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
		        TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setText(data.get(position).getName());
				// The flag asset name is the lowercased country code plus ".png". Code "CA" loads
				// "flags/ca.png", and a missing file leaves the row without an icon.
				String flagFile =  data.get(position).getCode()+".png";
				 Bitmap bmp = getBitmapFromAsset(flagFile.toLowerCase());
				 if(bmp!=null)
				 {
					 Drawable d = new BitmapDrawable(getResources(),bmp);
						int size = ProjectUtil.getPixels(60);
					 d.setBounds(0,0, size,size);
					 tv.setCompoundDrawables(d, null, null, null);
				 }
				  int dps = 25;
				  // Converts 25 dp to pixels with rounding. At density 2.0 that is 25 * 2.0 + 0.5
				  // = 50.5, which gives 50 px, and at density 1.5 it is 38 px.
				  int padding_in_px = (int) (dps * resources.getDisplayMetrics().density + 0.5f);
				  tv.setCompoundDrawablePadding(padding_in_px);
					return v;
			}
        	
        };
		// The code is stored in serverInputs under the country list's name, and the header flag is
		// replaced with the chosen country's flag.
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				// of the selected item
				countryCode = data.get(which).getCode();
					// set server parameter 
				serverInputs.put(refineSettings.getCountryList().getName(),  countryCode);
				ImageView iv = (ImageView) findViewById(R.id.countrySelect);
				String flagFile =  data.get(which).getCode()+".png";
				 Bitmap bmp = getBitmapFromAsset(flagFile.toLowerCase());
				 if(bmp!=null)
				 {
					 int size = ProjectUtil.getPixels(60);
					 bmp = Bitmap.createScaledBitmap(bmp, size, size, true);
					iv.setImageBitmap(bmp);
				 }
				dialog.dismiss();
				// Non-US countries hide the address field and show the search button. A province
				// list takes priority over a plain city list, and the spinner is tagged with
				// whichever list is used, so later touches reopen it.
				if(countryCode!=null && !"US".equals(countryCode))
				{
			    	findViewById(R.id.search).setVisibility(View.VISIBLE);
                    findViewById(R.id.voiceReco).setVisibility(View.GONE);
					findViewById(R.id.addressField).setVisibility(View.GONE);

					ProvinceStateList provinceList = data.get(which).getProvinceStateList();
					List<String> cities = data.get(which).getCityList();
	
				if(provinceList != null && provinceList.getProvienceList().size()>0)
				{
					provinceParam = provinceList.getName();
					showProvinceList(provinceList);
					View spinner = findViewById(R.id.citySpinner);
					spinner.setVisibility(View.VISIBLE);
					spinner.setTag(data.get(which).getProvinceStateList());
				} else if(cities!=null && cities.size()>0) {
					callCityList(cities);
					View spinner = findViewById(R.id.citySpinner);
					spinner.setVisibility(View.VISIBLE);
					spinner.setTag(cities);
				}
				} else
				{
					// For US or a null code, the screen returns to free-text entry: the field is
					// cleared and shown, the spinner hidden, and voice input offered.
					TextView tv = (TextView)findViewById(R.id.addressField);
			    	tv.setText("");
					tv.setVisibility(View.VISIBLE);
					findViewById(R.id.citySpinner).setVisibility(View.GONE);
					findViewById(R.id.search).setVisibility(View.GONE);
                    findViewById(R.id.voiceReco).setVisibility(View.VISIBLE);

				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	

	/**
	 * Returns null when the asset cannot be opened, so callers skip the flag instead of failing.
	 */
	private Bitmap getBitmapFromAsset(String strName)
	{
	      AssetManager assetManager = getAssets();

	      InputStream istr;
	      Bitmap bitmap=null;
	      try 
	      {
	         istr = assetManager.open("flags/"+strName);
	         bitmap = BitmapFactory.decodeStream(istr);
	         istr.close();
	      } 
	      catch (IOException e) 
	      {
	    	  e.printStackTrace();
	      } 

	      return bitmap;
	}
	
	/**
	 * On touch down, the spinner's tag decides which dialog opens: a ProvinceStateList opens the
	 * province dialog, a List opens the city dialog, and no tag reloads the countries. Returning
	 * true consumes the touch, so the spinner's own dropdown never opens. Any other tag is logged
	 * and the touch is passed on.
	 */
	public class SpinnerClicked implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction()== MotionEvent.ACTION_DOWN)
			{
				Object o  = v.getTag();
				if(o instanceof ProvinceStateList)
				{
					showProvinceList((ProvinceStateList)o);
					return true ;
				}
				else
				if(o instanceof List<?>)
				{
					callCityList((List<String>)o);
					return true;
				} else if(o==null)
				{
					onCountryClick(null);
					return true;
				} else
					Log.i(TAG,"Un expected Data "+o);
			}
			return false;
		}

	}
	
/**
 * An inner, non-static class, so it can call the activity's onClickActionWithoutLog. It relies on
 * the MenuItem tag that buildListMenu sets on each row, and logs under the hamburger menu category
 * instead of the grid category.
 */
class MenuAction  implements  AdapterView.OnItemClickListener
{

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MenuItem menuData = (MenuItem) view.getTag();
		final String menuLabel = menuData.getName();
		FlurryLogger.logFlurryEvent(
				"01-Hamburger Menu",
				"Menu Items",
				menuLabel);
		CrashReporter.logCrashLyticsLog("Menu Icon:" + menuLabel + " pressed.");
		onClickActionWithoutLog(menuData,menuLabel);
	
	}
	
}
}
