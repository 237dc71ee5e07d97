/*
 * Shows a refine pop-up built from the MenuItem passed in the intent extra "data". That item
 * supplies an optional location bar and one single- or multi-choice list. The user sets a location
 * in one of several ways: the current-location marker, typed text or a voice result. In
 * international builds they can also pick a country and then a city from lists loaded through the
 * shared SearchProvider singleton. searchClick then writes the chosen values into that singleton
 * and calls ProjectUtil.callSearchResults with a mode argument that depends on the path taken.
 * State passes between these steps through the fields countryCode, refineSettings and cities, the
 * static countryList, and the DataHolder tag on the address field. onCreate must build the list
 * before any search runs.
 */
package com.lorranix.android.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.RefineOption;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.RefineOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PopupRefineActivity extends AppActivity {
	/**
	 * Set in onCreate to the home brand's buttons colour, or to the app_header_background colour
	 * when there is no brand.
	 */
	private int overlayColor;
	/**
	 * Parsed with Color.parseColor from the brand XML's highlighted colour string, which throws
	 * IllegalArgumentException if that string is not a valid colour; falls back to app_text_color.
	 */
	private int highLitedColor;
	/**
	 * Marker text put in the address field at start and by the GPS button; searchClick compares it
	 * ignoring case to tell a current-location search from an address search.
	 */
	private static final String CURRENT_LOCATION = "[CurrentLocation]";
	private SearchProvider _server; // Our server connect class
	private RefineSettings refineSettings = null; // Refine options loaded from the server, used for the country list
	/**
	 * Refetched whenever the country changes, because callCityList is then called with changed set
	 * to true.
	 */
	private RefineSettings cities = null; // List of cities for international users
	private BrandingInformation brandConfig;
	
	/**
	 * Stays null until a country is picked in the dialog; null or "US" sends searchClick down the
	 * address path, and any other code sends it down the city path.
	 */
	protected String countryCode;
	private Resources resources;
	/**
	 * Static, so it is shared by every instance; it is rebuilt each time setupCountrySelection
	 * runs, and the country dialog's click handler indexes into it.
	 */
	private static List<DataHolder> countryList = null;
	
	private MenuItem mi;
	/**
	 * Stays -1 until onResume reads the "default_view_new" preference; it is passed as the third
	 * argument of every callSearchResults call.
	 */
	private int defaultView = -1;
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		CrashReporter.Log("LOW MEMORY CALLED");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Start Flurry
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		// 1800000 ms is 30 minutes.
		FlurryAgent.setContinueSessionMillis(1800000);
	}
	
	@Override
	public void onResume() {
		// Read here and not in onCreate, so a preference change made while the activity was in the
		// background is picked up on every return.
		defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new");
		super.onResume();

	}

	
	@Override
	public void onPause() {
		super.onPause();
	}

	
	@Override
	public void onStop() {
		super.onStop();
		// End the Flurry session
		  FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		  super.onDestroy();
		  finish();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  // Android requires requestWindowFeature before setContentView, so this must stay ahead of
	  // the layout inflation below.
	  requestWindowFeature(Window.FEATURE_NO_TITLE);	
	  
	  
		// When ProjectUtil.isAppKilled returns true, none of this runs and no content view is set.
		if(!ProjectUtil.isAppKilled(this)) {
			//Get the server reference
			_server = SearchProvider.getInstance();
			brandConfig = SearchProvider.getHomeBrand();
			overlayColor = brandConfig != null ? brandConfig.getButtonsColor() : getResources().getColor(R.color.app_header_background);
			highLitedColor = brandConfig  != null ? Color.parseColor(brandConfig.getBrinfoXmlObject().getHighlightedColor()) : getResources().getColor(R.color.app_text_color);
			setContentView(R.layout.menu_refine_src);
			findViewById(R.id.searchBarLayout).setBackgroundResource(R.drawable.white_box);
			// Without a home brand the layout keeps its own colours.
			if(brandConfig != null) {
				findViewById(R.id.popup_refine_screen_area).setBackgroundColor(brandConfig.getBackgroundColor2());
				findViewById(R.id.selectionHeader).setBackgroundColor(brandConfig.getButtonsColor());
				Button close = (Button)findViewById(R.id.close);
				close.setBackgroundColor(brandConfig.getButtonsColor());
				close.setTextColor(brandConfig.getButtonsTextColor());
				Button search = (Button)findViewById(R.id.searchbtn);
				search.setBackgroundColor(brandConfig.getButtonsColor());
				search.setTextColor(brandConfig.getButtonsTextColor());
				TextView title = (TextView)findViewById(R.id.textTitle);
				title.setTextColor(brandConfig.getTextColor2());
			}
			// Precondition: the launching intent must carry a MenuItem under "data"; a missing
			// extra makes the next line fail.
			mi = (MenuItem)getIntent().getSerializableExtra("data");
			com.lorranix.android.xml.RefineSettings rs = mi.getRefineSettings();
			// The list and its tag must be in place before the user can reach searchClick through
			// the editor listener set below.
			buildscreen(rs);
			
			EditText textInput = (EditText)findViewById(R.id.addressField);
			textInput.setText(CURRENT_LOCATION);
			// Both the hardware Enter key and the keyboard's search action start the search;
			// returning false leaves the event to the default handling as well.
			textInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
	        {
	            @Override
	            public boolean onEditorAction(TextView v, final int actionId, final KeyEvent event)
	            {
	            	if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
	            			|| (actionId == EditorInfo.IME_ACTION_SEARCH)) {
	            		searchClick(null);
	            	}
	            	return false;
	            }

	        });
			// Boolean.parseBoolean gives false for null or any text other than "true" in any case,
			// so a missing config value hides the country flag.
			boolean isInternational = Boolean.parseBoolean(ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));
			
			View internationalFlag = findViewById(R.id.countrySelect);
			if(isInternational) {
				internationalFlag.setVisibility(View.VISIBLE);
			} else {
				internationalFlag.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The search bar is hidden first and shown only when some option has input type LOCATION. Both
	 * select types configure the same refinelist view, so if several select options exist, the
	 * last one sets the header, tag and adapter. Input types not listed here are ignored.
	 */
	private void buildscreen(com.lorranix.android.xml.RefineSettings rs) {
		TextView title = (TextView)findViewById(R.id.textTitle);
		title.setText(rs.getTitle());
		findViewById(R.id.searchBar).setVisibility(View.GONE);
		
		for(RefineOptions ro: rs.getRefineOptions()) {
			if("LOCATION".equalsIgnoreCase(ro.getInputType())) {
				findViewById(R.id.searchBar).setVisibility(View.VISIBLE);
				findViewById(R.id.GPSLocator).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Forwarded to the activity's onClick, which routes by view id; for
						// GPSLocator that puts the current-location marker back in the field.
						PopupRefineActivity.this.onClick(v);
					}
				});
				if(Boolean.parseBoolean(ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"))) {
					findViewById(R.id.countrySelect).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							onCountryClick(v);
						}
					});
				}
			} else if("MULTI-SELECT".equalsIgnoreCase(ro.getInputType())) {
				TextView selectionHeader = (TextView)findViewById(R.id.selectionHeader);
				selectionHeader.setText(ro.getLabel());
				ListView lv = (ListView)findViewById(R.id.refinelist);
				// The option name stored as the tag is read back in searchClick as the server
				// parameter key for the selected values.
				lv.setTag(ro.getName());
				lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				lv.setCacheColorHint(Color.TRANSPARENT);
				RefineAdapter ra = new RefineAdapter(this, ro, android.R.layout.simple_list_item_multiple_choice);
				lv.setAdapter(ra);
			
			}else if("SINGLE-SELECT".equalsIgnoreCase(ro.getInputType())) {
				TextView selectionHeader = (TextView)findViewById(R.id.selectionHeader);
				selectionHeader.setText(ro.getLabel());
				ListView lv = (ListView)findViewById(R.id.refinelist);
				lv.setTag(ro.getName());
				lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				lv.setCacheColorHint(Color.TRANSPARENT);
				final RefineAdapter ra = new RefineAdapter(this, ro, android.R.layout.simple_list_item_single_choice);
				// Index 0 is marked both in the adapter and in the ListView. getSelectedValues
				// reads the adapter's selectedIndex, not the list's checked position, so the click
				// listener below keeps the two in step.
				ra.setSelectedIndex(0);
				lv.setAdapter(ra);
				lv.setItemChecked(0, true);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int index, long arg3) {
						ra.setSelectedIndex(index);
					}
				}); 
				
			}
		}
	}

	private void onCountryClick(View v) {
		// doSearch fetches the settings and doneLoading opens the dialog. The settings are fetched
		// only once, and later clicks reuse the cached refineSettings directly.
		SearchRunnable sr = new SearchRunnable(this, 1, "Loading Countries...") {
			@Override
			protected void doneLoading() {
				setupCountrySelection();
			}
			@Override
			protected void doSearch() {
				if(refineSettings == null) {
					refineSettings = _server.getAdvancedSettingsWithoutParams();
				}
			}
		};
		if(refineSettings == null) {
			sr.go();
		} else {
			setupCountrySelection();
		}
	}
	
	  /**
	   * Builds the country list from the COUNTRY option's map, with key as the code and value as
	   * the display name, in the map's iteration order. Nothing is shown when the settings or that
	   * option are null.
	   */
	  private void setupCountrySelection() {
			// Assigned here because displayCountrySelection's row views read resources for the
			// screen density.
			resources = getResources();
		if(refineSettings != null) {
			RefineOption countryOption = refineSettings.getRefineOption("COUNTRY");
			if(countryOption != null) {
				Map<String, String> countries = countryOption.getMap();
				
				countryList = new ArrayList<DataHolder>();
				

				for (Map.Entry<String, String> ent: countries.entrySet()) {
					String countryCode = ent.getKey();
					String countryName = ent.getValue();
					DataHolder country = new DataHolder(countryCode, countryName);
					countryList.add(country);
					
				}
				DataHolder[] list = new DataHolder[countryList.size()];
				countryList.toArray(list);
				displayCountrySelection("Select Country",list);
			}
		}
		
		
	}
	public void displayCountrySelection(String title, final DataHolder[] countries) {
		AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setCancelable(false);
		builder.setTitle(title);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("Cancel", null);
		final ArrayAdapter<DataHolder> adapter = new ArrayAdapter<DataHolder>(this, android.R.layout.select_dialog_item, android.R.id.text1, countries) {
			@Override
			  public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView)v.findViewById(android.R.id.text1);
				tv.setText(countries[position].getName());
		     // The flag file name is the lower-cased code plus ".png"; for a code "FR" the asset
		     // opened is flags/fr.png.
		     String flagFile = countries[position].getValue() + ".png";
		       Bitmap bmp = PopupRefineActivity.this.getBitmapFromAsset(flagFile.toLowerCase());
		       Drawable d;
		       if(bmp != null) {
		    	   d = new BitmapDrawable(getResources(),bmp);
		    	   // setCompoundDrawables, unlike the intrinsic-bounds variant, draws using the
		    	   // drawable's bounds, so the 60-unit square must be set first.
		    	   d.setBounds(0, 0, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60));
		    	   tv.setCompoundDrawables(d, null, null, null);
		       }
		         // Add margin between image and text (support various screen densities)
		       int paddingPx = (int) (25 * resources.getDisplayMetrics().density + 0.5f);
		       tv.setCompoundDrawablePadding(paddingPx);
			        
			     return v;
			}	 
		};
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() { 
	        public void onClick(final DialogInterface dialog, final int which) {
	        	  // The click index is used against the static countryList, not the countries
	        	  // array. This holds only because displayCountrySelection is called right after
	        	  // that list is built and converted to the array, so both keep the same order.
	        	  DataHolder country = countryList.get(which);
				countryCode = country.getValue();
				// Clearing first drops any advanced parameters from an earlier choice, so only the
				// new country is left.
				_server.clearAdvancedSearchParams();
                _server.setAdvancedSearchParams("country", countryCode);
                ImageView iv = (ImageView)findViewById(R.id.countrySelect);
                String flagFile = countries[which].getValue() + ".png";
       		 Bitmap bmp = PopupRefineActivity.this.getBitmapFromAsset(flagFile.toLowerCase());
       		if(bmp != null) {
       				bmp = Bitmap.createScaledBitmap(bmp, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60)
					, true);
    		   		iv.setImageBitmap(bmp);
       		}
                dialog.dismiss();
                EditText tv = (EditText)findViewById(R.id.addressField);
                // A city chosen for an earlier country is not kept.
                tv.setTag(null);
                View voiceReco = findViewById(R.id.voiceReco);
                // A non-US country forces a fresh city load and hides voice entry. For the US,
                // voice entry is shown again and the address is emptied.
                if(countryCode != null && !"US".equals(countryCode)) {
                	callCityList(true);
                	voiceReco.setVisibility(View.GONE);
                } else {
                	voiceReco.setVisibility(View.VISIBLE);
                	tv.setText("");
                }
	        }
	        
        });
		AlertDialog alert = builder.create();
		
		alert.show();
	}

	/**
	 * When changed is true, the cities are always refetched; otherwise the cached cities are
	 * reused if present. The loader runs in both cases, and doneLoading shows an alert when no
	 * city settings came back.
	 */
	private void callCityList(final boolean changed) {
		SearchRunnable sr = new SearchRunnable(this, 1, "Loading cities...") {
			@Override
			protected void doneLoading() {
				if(cities != null) {
					prepareCitySelection(cities);
				} else {
					ProjectUtil.doAlertDialog("There was a problem while loading cities, Please try again..", PopupRefineActivity.this, false);
				}
			}
			@Override
			protected void doSearch() {
				if(changed || cities == null) {
					cities = _server.getAdvancedSettings();
				}
			}
		};
		sr.go();
	}

	
	/**
	 * Unlike the countries, each city DataHolder takes the map value as its value and the map key
	 * as its name. The key is therefore shown in the list, and the value is what searchClick sends
	 * as "city".
	 */
	private void prepareCitySelection(RefineSettings cities) {
		
		Map<String, String> citiesMap = null;
		RefineOption cityOptions = cities != null ? cities.getRefineOption("CITY") : null;  
		if(cityOptions != null) {
			citiesMap = cityOptions.getMap();
		}
		
		int size = citiesMap != null ? citiesMap.keySet().size() : 0;
		// Covers both a missing CITY option and an empty map with one alert.
		if(citiesMap == null || citiesMap.keySet().size() < 1) {
			ProjectUtil.doAlertDialog("There are no cities available at this time, please try again.", this, false);
			
		} else {
			DataHolder [] data = new DataHolder[size];
			int i = 0;
			
			for (Map.Entry<String, String> ent: citiesMap.entrySet()) {
				data[i++] = new DataHolder(ent.getValue(), ent.getKey());
			}
			
			this.displayCitySelection("Select City",data);
		}		
		
	}
	// Shows the pop-up for city selection; the chosen city is put into
	// R.id.addressField as text and as a DataHolder tag.
	
	 public void displayCitySelection(String title, final DataHolder[] cities) {
			// With setCancelable(false), the back button cannot close this dialog, so the user
			// must pick a city or press Cancel.
			AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setCancelable(false);
		
			builder.setTitle(title);
			builder.setInverseBackgroundForced(true);
			final ArrayAdapter<DataHolder> adapter = new ArrayAdapter<DataHolder>(this, android.R.layout.select_dialog_item, android.R.id.text1, cities) {
				@Override
				  public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView)v.findViewById(android.R.id.text1);
					tv.setText(cities[position].getName());
					tv.setSingleLine();
					tv.setEllipsize(TextUtils.TruncateAt.END);
					
				     return v;
				}	 
			};
			// Cancel does not leave the field empty; it picks the first city in the list. The
			// address field therefore always carries a city tag once this dialog closes.
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
		        public void onClick(final DialogInterface dialog, final int which) {
		        	dialog.cancel();
		        	TextView tv = (TextView)findViewById(R.id.addressField);
		    		DataHolder dh = adapter.getItem(0);
		    		tv.setText(dh.getName());
		    		tv.setTag(dh);
		        }
		        
	        });
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() { 
		        public void onClick(final DialogInterface dialog, final int which) {
		        	dialog.dismiss();
		    		TextView tv = (TextView)findViewById(R.id.addressField);
		    		DataHolder dh = adapter.getItem(which);
		    		tv.setText(dh.getName());
		    		tv.setTag(dh);
		 
		        }
		        
	        });
			AlertDialog alert = builder.create();
			
			alert.show();
		}
	
	/**
	 * Returns null when the flag asset cannot be opened, because the IOException is caught, or
	 * when it cannot be decoded; both callers skip the flag on null.
	 */
	private Bitmap getBitmapFromAsset(String strName)  {
		AssetManager assetManager = getAssets();
		Bitmap bitmap = null;
	    InputStream istr;
		try {
			istr = assetManager.open("flags/" + strName);
			 bitmap = BitmapFactory.decodeStream(istr);
			 istr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	    return bitmap;
	}
	/**
	 * Pairs a code (value) with display text (name); toString returns the name, and ArrayAdapter
	 * uses it as default row text.
	 */
	class DataHolder {
		public DataHolder(String value, String name) {
			this.value = value;
			this.name = name;
		}
		String name = "", value = "";
		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}
		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * @return the value
		 */
		public String getValue() {
			return value;
		}
		/**
		 * @param value the value to set
		 */
		public void setValue(String value) {
			this.value = value;
		}
		public String toString() {
			return name;
		}
	}
	/**
	 * Starts the voice activity by class name; its result arrives in onActivityResult under
	 * VOICE_RECO_REQUEST_CODE.
	 */
	public void listenVoice(View v) {
		Intent voiceListen = new Intent();
		voiceListen.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
		startActivityForResult(voiceListen, VOICE_RECO_REQUEST_CODE); 
		
	}

	private static final int VOICE_RECO_REQUEST_CODE = 0;
	protected void onActivityResult(int requestCode,
            int resultCode,
            Intent data) {
		if (requestCode == VOICE_RECO_REQUEST_CODE && resultCode == RESULT_OK)
		{
			// The voice activity is expected to return a Serializable Address under "RETPARAM";
			// only its display text is used.
			Address address = (Address)data.getSerializableExtra("RETPARAM");
			EditText txtAddr = (EditText)findViewById(R.id.addressField);
			txtAddr.setText(address.getDisplayAddress());
			FlurryLogger.logFlurryEvent("01-Single line entry", "What was Used", "Voice" );
		}
	}
	
	/**
	 * Shared click handler for the close, search and GPS views; other view ids do nothing.
	 */
	public void onClick(View v) {
		int viewId = v.getId();
		if(viewId == R.id.close)
			finish();
		else if (viewId == R.id.searchbtn) {
			searchClick(v);
		}else if(viewId == R.id.GPSLocator){
	           //Put the current location marker in the address field
			EditText et = (EditText)findViewById(R.id.addressField);
			et.setText(CURRENT_LOCATION);
	    }
	}
	
	/**
	 * Goes to the search results page.
	 */
	public void onSearch(View v) {
		searchClick(v);
	}
	
	/**
	 * Perform the search, either by city (country other than US) or by address.
	 */
	public void searchClick(View v) {
	
		FlurryLogger.logFlurryEvent("01-Single line entry", "Where Used", "01- Popup Refine");

		// Requires buildscreen to have given refinelist an adapter and a tag; both are read before
		// any branch.
		EditText searchText = (EditText)this.findViewById(R.id.addressField);
		
		ListView lv = (ListView)findViewById(R.id.refinelist);
		String selectedValues = getSelectedValues(lv);
		String serverParam = (String)lv.getTag();
		
		String tempAddr = ProjectUtil.textFromEntry(searchText);
		// if the address entry is not present hide the address display and 
		// use current location to search.
		if(findViewById(R.id.searchBar).getVisibility() != View.VISIBLE) {
			tempAddr = CURRENT_LOCATION;
		}
		final String address  = tempAddr;
		
		// An empty selection skips the whole search and shows the validation message at the
		// bottom.
		if(selectedValues.length() > 0) {
			// User selected Country and is not US, so use CityList 
			if (!"US".equals(countryCode) && countryCode != null ) {
				// A current-location search for a foreign country uses mode 0 and removes any
				// stale "address" parameter.
				if(CURRENT_LOCATION.equalsIgnoreCase(address)) {
					_server.setApplication("FOR_SALE");
					_server.setAdvancedSearchParams(serverParam, selectedValues);
					_server.removeAdvancedSearchParams("address");
					ProjectUtil.callSearchResults(this, 0, defaultView);
				} else {				
					View addressView = findViewById(R.id.addressField);
					// The city dialog tags the address field with a DataHolder, and typed text is
					// replaced by the chosen city's name. With no city chosen yet, the city list
					// is offered again.
					DataHolder city = (DataHolder)addressView.getTag();
					if(city == null) {
						callCityList(false);
						return;
					}
					// The city code sent is the DataHolder value; the display name is written back
					// into the field so the text matches the chosen city.
					String cityCode = city.getValue();
					searchText.setText(city.getName());
					// Flurry logging
					FlurryLogger.logFlurryEvent("01- Popup Refine", "County, City", countryCode + "," + cityCode );
					_server.setApplication("FOR_SALE");
					if(selectedValues.length() > 0)
						_server.setAdvancedSearchParams(serverParam, selectedValues);
					_server.setAdvancedSearchParams("country", countryCode);
					_server.setAdvancedSearchParams("city", cityCode);
					// The city search uses mode 3 with the selection, country and city parameters
					// set.
					ProjectUtil.callSearchResults(this, 3, defaultView);
				}
				// US or no country selected: search by address
			} else if (address != null && address.length() >= 1){
				FlurryLogger.logFlurryEvent("01- Popup Refine", "Menu Items", "Single Line Entry");
				_server.setApplication("FOR_SALE");
				if(selectedValues.length() > 0)
					_server.setAdvancedSearchParams(serverParam, selectedValues);
				if(CURRENT_LOCATION.equalsIgnoreCase(address)) {
					_server.removeAdvancedSearchParams("address");
					ProjectUtil.callSearchResults(this, 0, defaultView);
				} else {
					_server.setAdvancedSearchParams("address", address);
					ProjectUtil.callSearchResults(this, 2, defaultView);
				}
			} else {
		    	//Ask for an address
		    	ProjectUtil.doAlertDialog("Address Please!!.", this, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
		    		
		    	});

		    }
		} else {
			// The message wording follows the list's choice mode, and the header label names the
			// option.
			String text = null;
			if(lv.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
				text = "Please select at least one " + ((TextView)findViewById(R.id.selectionHeader)).getText() + " to perform search.";
			} else {
				text = "Please select one of the " + ((TextView)findViewById(R.id.selectionHeader)).getText() + " to perform search.";
			}
			ProjectUtil.doAlertDialog(text, this, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
	    	});	
		}
	}
	
	/***
	 * Get the selected values from a multi or single choice list, comma separated
	 */
	private String getSelectedValues(ListView lv) {
		// In multi mode, values are joined by commas in list order; for example, checked positions
		// 0 and 2 with values "a" and "c" give "a,c". In single mode, the adapter's selectedIndex
		// is used, and an index out of range gives "".
		int chmode = lv.getChoiceMode();
		int len = lv.getCount();
		StringBuilder sb = new StringBuilder();
		if(chmode == ListView.CHOICE_MODE_MULTIPLE) {
			SparseBooleanArray checked = lv.getCheckedItemPositions();
			ListAdapter ba = lv.getAdapter();
			for (int i = 0; i < len; i++) {
		        // SparseBooleanArray.get returns false for positions it never recorded, so
		        // unchecked rows are skipped.
		        if (checked.get(i)) {
		          com.lorranix.android.xml.RefineOption ro = (com.lorranix.android.xml.RefineOption)ba.getItem(i);
		          if(sb.length() > 0)
		        	  sb.append(",");
		          sb.append(ro.getValue());
		        }
		    }
			
		} else {
			RefineAdapter ra = (RefineAdapter)lv.getAdapter();
			com.lorranix.android.xml.RefineOption ro = (com.lorranix.android.xml.RefineOption)ra.getItem(ra.selectedIndex);
			sb.append(ro != null ? ro.getValue() : "");
		}
		return sb.toString();
	
	}
	/**
	 * The ArrayAdapter is built empty; count and items come from the option list through the
	 * overrides. The inherited getView fetches the row text through the overridden getItem.
	 */
	class RefineAdapter extends ArrayAdapter {
		RefineOptions opt = null;
		/**
		 * Stays -1 until set; only the single-select branch sets it.
		 */
		int selectedIndex = -1;

		public RefineAdapter(Context context, RefineOptions opt, int resourceId) {
			super(context, resourceId);
			this.setDropDownViewResource(resourceId);
			this.opt = opt;
		}
		public int getCount() {
			return opt.getRefineOptionList().size();
		}
		/**
		 * @param selectedIndex the selectedIndex to set
		 */
		public void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}
		public Object getItem(int i) {
			// Indexes outside 0 to size − 1 give null instead of an exception.
			return opt.getRefineOptionList().size() > i && i >= 0 ? opt.getRefineOptionList().get(i) : null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			TextView tv = (TextView)v.findViewById(android.R.id.text1);
			// Rows use the brand's second text colour only when a home brand exists.
			if(brandConfig != null)
				tv.setTextColor(brandConfig.getTextColor2());
			return v;
		}
	}

}
