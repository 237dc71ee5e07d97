/*
 * Renders a two-group expandable list of saved properties and saved searches, taking group order
 * from the key order of the inherited content map. Property rows show display attributes, courtesy
 * text, an optional brokerage logo and indicator badges. Tapping an open-house badge opens a
 * schedule picker; the chosen slot triggers a share-data fetch and then a prefilled calendar
 * event. Edit buttons read the row model from the parent view's tag, which the populate methods
 * set, and pass it to edit screens through DataDictionary. Notification icons follow the
 * NOTIFICATIONS_ENABLED config value.
 */
package com.lorranix.android.fav;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Courtesy;
import com.lorranix.android.xml.Disclaimer;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.NotificationSettings;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PriceChange;
import com.lorranix.android.xml.Property;
import com.lorranix.android.xml.PropertyDetail;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedProperty;
import com.lorranix.android.xml.SavedSearch;
import com.lorranix.android.xml.Share;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Overrides header, row and saved-search rendering of SavedFavoritesNew; content, _brandConfig,
 * _server and listAQ are not declared here and come from the class hierarchy.
 */
public class SavedFavoritesV2 extends SavedFavoritesNew{

	/**
	 * Reuses the recycled header view when given, otherwise inflates one, then restyles it with
	 * brand colors. The title depends on which content key sits at groupPosition: the "properties"
	 * key gets "Saved Properties" and any other key gets "Saved Searches".
	 */
	@Override
	protected View getHeaderView(int groupPosition, View convertView) {
			if (convertView==null){
				convertView = View.inflate(this, R.layout.saved_fav_new_grp_header_v2, null);
			}
			convertView.setBackgroundColor(_brandConfig.getBackgroundColor2());
	        TextView tv = ((TextView) convertView.findViewById(R.id.title));
	        tv.setBackgroundColor(_brandConfig.getBackgroundColor2());
		    
	        // Group positions are indexes into the content map's key iteration order, so that
	        // order must stay fixed while the list is shown.
	        String key =(String) content.keySet().toArray()[groupPosition];
	        
	       
		tv.setTextColor(_brandConfig.getTextColor2());
		if (key == "properties")
	    	tv.setText("Saved Properties");
	    else
	    	tv.setText("Saved Searches");
			
	    return convertView;
	}

	/**
	 * Picks the row layout from the group's key and fills it with the element at childPosition
	 * from that key's list. Properties use SavedProperty and searches use SavedSearch, so each
	 * list must hold only that type or the casts fail.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected View getView(int groupPosition, int childPosition,
			View convertView, ViewGroup parent) {
		String key = content.keySet().toArray()[groupPosition].toString();
		List propList = content.get(key);

		if (key == "properties") {
			// A recycled view may come from the other row type, so the marker id is checked;
			// without that check populateSavedProperty would look up views that are not in the
			// layout.
			if (convertView == null || convertView.findViewById(R.id.locationItemLayout)==null)
				convertView = View.inflate(this, R.layout.location_item_v2_for_saved_list, null);
			populateSavedProperty(convertView, (SavedProperty)propList.get(childPosition));
			
		} else
		{
			
			
				// Same reuse check for search rows, using savedSearchLayout as the marker of the
				// right layout.
				if (convertView == null || convertView.findViewById(R.id.savedSearchLayout)==null)
					{
					// The parent is cast to ExpandableListView, so this adapter only works inside
					// one; the white child divider is set each time a new search row is inflated.
					ExpandableListView lv = (ExpandableListView)parent;
					 lv.setChildDivider(new ColorDrawable(Color.WHITE));
					convertView = View.inflate(this, R.layout.saved_searches_item_v2, null);
					convertView.setBackgroundColor(Color.WHITE);
					}
				populateSavedSearch(convertView,
							(SavedSearch)propList.get(childPosition));
		}
		
		return convertView;
	}
	
	/**
	 * The SavedSearch is read from the tag of the clicked view's parent, which populateSavedSearch
	 * sets on the row root. The button must therefore sit directly under that root. With a null
	 * view or no tag, nothing happens.
	 */
	public void editSavedSearch(View v){
		if (v != null){
			View p = (View)v.getParent();
			Object o = p.getTag();
			if (o != null)
				editFavSearch((SavedSearch)o);
		}		
	}

	/**
	 * The server is switched to the search's application type before the edit screen opens. The
	 * search is stored under "savesearch", and the "chacheParam" extra names that key so the
	 * EditSaveSearch screen can fetch it from DataDictionary.
	 */
	private void editFavSearch(SavedSearch savedSearch) {
		savedSearch.getName();
		_server.setApplication(savedSearch.getApplicationType());
		DataDictionary.getInstance().putData("savesearch", savedSearch);
		Map<String,Object> extras = new HashMap<String,Object>();
		extras.put("chacheParam", "savesearch");
		ProjectUtil.sendIntentWithFilters(this, "EditSaveSearch", extras,false);
	}

	/**
	 * Same tag lookup as editSavedSearch, but for property rows, whose root is tagged by
	 * populateSavedProperty.
	 */
	public void editSaveListing(View v){
		if (v != null){
			View p = (View)v.getParent();
			Object o = p.getTag();
			if (o != null)
				editFavListing((SavedProperty)o);
		}		
	}

	/**
	 * Stores the property under "saveprop" and passes that key in "chacheParam" to the
	 * EditSaveProperty screen.
	 */
	private void editFavListing(SavedProperty savedProperty) {
		DataDictionary.getInstance().putData("saveprop", savedProperty);
		Map<String,Object> extras = new HashMap<String,Object>();
		extras.put("chacheParam", "saveprop");
		ProjectUtil.sendIntentWithFilters(this, "EditSaveProperty", extras,false);
	}

	/**
	 * Fills one recycled property row. The tag is set first so the edit handlers can find the
	 * model. Badge views are reset before filling because a recycled row keeps the visibility of
	 * its previous item. If the listing has no Property, only the tag and those badge resets are
	 * applied.
	 */
	protected void populateSavedProperty(View convertView,  SavedProperty listing){
		convertView.setTag(listing);
		TextView price = (TextView) convertView.findViewById(R.id.price);
		TextView pricePercentage = (TextView) convertView.findViewById(R.id.pricePercentage);
		View pricePercentageLayout = convertView.findViewById(R.id.pricePercentageLayout);

		TextView street = (TextView) convertView.findViewById(R.id.street);
		TextView cityState = (TextView) convertView.findViewById(R.id.cityState);
		TextView listingId = (TextView) convertView.findViewById(R.id.listingId);
		
		TextView homeSize = (TextView) convertView.findViewById(R.id.homeSize);
		TextView beds = (TextView) convertView.findViewById(R.id.beds);
		TextView baths = (TextView) convertView.findViewById(R.id.baths);
		TextView lotSize = (TextView)convertView.findViewById(R.id.lotSize);
		TextView userNotes = (TextView) convertView.findViewById(R.id.userNotes);
		View lotSizeLayout = convertView.findViewById(R.id.lotSizeLayout);
		TextView distance = (TextView) convertView.findViewById(R.id.distance);
		TextView propertyStatus = (TextView) convertView.findViewById(R.id.propertyStatus);
		View distanceLayout = convertView.findViewById(R.id.distanceLayout);
		View openHouseLayout = convertView.findViewById(R.id.openHouseLayout);
		
		TextView openHouseText = (TextView) convertView.findViewById(R.id.openHouseText);
		TextView newListingText = (TextView) convertView.findViewById(R.id.newListingText);
		View courtesyLayout = convertView.findViewById(R.id.courtesyLayout);
		TextView resultLister = (TextView)convertView.findViewById(R.id.ResultLister);  
		ImageView brLogo = (ImageView) convertView.findViewById(R.id.ResultBRLogo);
		
		
        // These three badges stay hidden unless a matching NL, PR or OH indicator shows them again
        // below.
        newListingText.setVisibility(View.GONE);
        openHouseLayout.setVisibility(View.GONE);
		pricePercentageLayout.setVisibility(View.GONE);
		
		Property p = listing.getProp();

		if (p != null) {
			userNotes.setText(listing.getName());
			
			// Binds the list's AQuery to this row so image loads target views in the current
			// convertView.
			AQuery aq = listAQ.recycle(convertView);

			//Image...
			Image listingImage = listing.getImage();
			if (listingImage != null){
				// Requests a device-width, half-quality image by adding query parameters. For
				// example, with DEVICE_WIDTH 720 the URL gains "&width=720&quality=0.5".
				String url = listingImage.getImageURL() + "&width="+ProjectUtil.DEVICE_WIDTH+"&quality=0.5";				
				Log.i("Image Download", url);
				// AQuery image(url, memCache, fileCache): the thumbnail is cached in memory only,
				// and progressBarLayout shows while it loads.
				aq.id(R.id.ResultThumbnail).progress(R.id.progressBarLayout).image(url, true, false);
			}
			
			//Now for the display attrs..
			String priceStr, bedsStr, bathsStr, homeSizeStr, lotSizeStr, listingStatusStr, distStr;
			String streetStr, cityStateStr, listingIdStr;
			ListingId ld;
			
			// Every attribute falls back to null when DisplayAttributes is missing. Null values
			// later hide the view or show a placeholder.
			DisplayAttributes da = p.getDisplayAttributes();
			priceStr = da!=null?da.getDisplayPrice():null;
			bedsStr = da!=null?da.getBeds():null;
		    bathsStr = da!=null?da.getBaths():null;
			homeSizeStr = da!=null?da.getSqft():null;
			lotSizeStr = da!=null?da.getAcres():null;
			listingStatusStr = da!=null?da.getListingstatus():null;
			ld = da!=null?da.getListingid():null;
			
			distStr = p.getDistance();
			streetStr = p.getStreet();
			cityStateStr = p.getCity()+", "+p.getState();
			// Built from the label and value with a trailing space. For example, label "MLS#" and
			// value "123" give "MLS# 123 ".
			listingIdStr = (ld !=null?(ld.getLabel()+" "+ld.getValue()+" "):null);
			
			if (streetStr != null) {
				street.setText(streetStr);
				street.setVisibility(View.VISIBLE);
			}
			else
				street.setVisibility(View.GONE);
			if (cityStateStr != null ) {
				cityState.setText(cityStateStr);
				cityState.setVisibility(View.VISIBLE);
			}
			else
				cityState.setVisibility(View.GONE);
			if (priceStr != null){
				price.setText(priceStr);
				price.setVisibility(View.VISIBLE);
			}
			else
				price.setVisibility(View.GONE);
			
			if (listingIdStr != null) {
				listingId.setText(listingIdStr);
				listingId.setVisibility(View.VISIBLE);
			} else
			{
				listingId.setVisibility(View.GONE);
			}
			// Beds, baths and home size keep their views and show "--" when missing. Lot size
			// instead hides its whole layout, and when present appends " ac", so "0.25" shows as
			// "0.25 ac".
			if (bedsStr != null)
				beds.setText(bedsStr);
			else
				beds.setText("--");
			if (bathsStr != null)
				baths.setText(bathsStr);
			else
				baths.setText("--");
			if (homeSizeStr != null)
				homeSize.setText(homeSizeStr);
			else
				homeSize.setText("--");
			if (lotSizeStr != null){
				lotSize.setText(lotSizeStr+" ac");
				lotSizeLayout.setVisibility(View.VISIBLE);
			} else
				lotSizeLayout.setVisibility(View.GONE);

			// Joins the listing type and status. For example, FOR_RENT with status "Active" shows
			// "For Rent : Active".
			String displayString = getListingType(listing.getApplicationType());
			if (listingStatusStr != null){ 
				displayString +=" : "+listingStatusStr;
			}
			propertyStatus.setText(displayString);
			propertyStatus.setVisibility(View.VISIBLE);

			// Distance is shown only for a non-empty string; an empty string hides it the same way
			// null does.
			if (distStr != null && distStr.length()> 0){
				distance.setText(distStr);
				distanceLayout.setVisibility(View.VISIBLE);
			}
			else
				distanceLayout.setVisibility(View.GONE);

			Courtesy c = p.getCourtesy();
			// The courtesy line is the label and value joined by a space. It is hidden when there
			// is no Courtesy or both parts are blank, since the trim check rejects a lone space.
			String listerStr = c != null ? (c.getLabel()+" "+c.getValue()) : null;
			if (listerStr != null && listerStr.trim().length() > 0){
				resultLister.setText(listerStr);
				courtesyLayout.setVisibility(View.VISIBLE);
			}
			else
				courtesyLayout.setVisibility(View.GONE);

			
			PropertyDetail pd = p.getDetails();
			Disclaimer d = pd !=null? pd.getDisclaimer(): null;
			Image logoImage = d != null ? d.getLogo() : null;
			// The logo appears only when the disclaimer marks it for search results and a logo
			// image exists. It is cached in both memory and file; otherwise AQuery hides the view.
			boolean logoInSearch= d != null && d.isLogoInSearchResult();
			if (logoInSearch && logoImage != null){
				String url = logoImage.getImageURL()+ProjectUtil.getBRLogoSize();				
				
				Log.i("Image Download", url);
				aq.id(R.id.ResultBRLogo).image(url, true, true);
				brLogo.setVisibility(View.VISIBLE);
			}
			else {
				aq.id(R.id.ResultBRLogo).gone();
			}
			
			//Indicators...
			
			Indicators indicators = p.getIndicators();
			// Each indicator is matched by type, ignoring case. Unknown types are skipped, and a
			// later indicator of the same type overwrites the text set by an earlier one.
			Collection<Indicator> listIndicators = indicators !=null?indicators.getIndicators(): null;
			if (listIndicators != null && listIndicators.size() > 0){
				for (final Indicator in : listIndicators) {
					String indType = in.getType();
					
					if ("NL".equalsIgnoreCase(indType)){
						newListingText.setText(in.getMessage());
				        newListingText.setVisibility(View.VISIBLE);
					}
					else if ("PR".equalsIgnoreCase(indType)) {
						pricePercentageLayout.setVisibility(View.VISIBLE);
						PriceChange pc = in.getPchange();
						
						pc.getPreviousPrice();
						
						// The percentage is shown as given plus "%", for example 5 gives "5%".
						// Direction "D" shows the down arrow; any other value shows the up arrow.
						pricePercentage.setText(pc.getPercentChange() + "%");

						ImageView priceChangeIndicatorImage = (ImageView) pricePercentageLayout.findViewById(R.id.priceChangeIndicatorImage);
						if("D".equalsIgnoreCase(pc.getChangeDirection()))
							priceChangeIndicatorImage.setImageResource(R.drawable.price_down);
						else
							priceChangeIndicatorImage.setImageResource(R.drawable.price_up);
						pricePercentageLayout.invalidate();
					}
					else if ("OH".equalsIgnoreCase(indType)) {
						// The badge text is the indicator message, ": ", and the first schedule's
						// display text. With no schedules it ends with ": ".
						openHouseText.setText(in.getMessage()+": "+getOpenHouseDisplay(in));
						openHouseLayout.setVisibility(View.VISIBLE);
						// The listener captures this indicator and property, so tapping the badge
						// opens the schedule picker for that listing.
						openHouseLayout.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								handleAction(in, p);
								
							}
						});
					}
				}
			}
			// Any value other than "true" (ignoring case), including a missing one, hides the
			// notification icon. Otherwise the icon reflects whether the listing's notification
			// settings are active.
			if(!"true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATIONS_ENABLED"))) {				
				convertView.findViewById(R.id.editNotification).setVisibility(View.GONE);
			}
			else
			{
				ImageView im = (ImageView) convertView.findViewById(R.id.editNotification);
				NotificationSettings notificationSettings = listing.getNotificationSettings();
				if (notificationSettings != null && notificationSettings.isActive())
				im.setImageResource(R.drawable.notify);
				else
				im.setImageResource(R.drawable.notify_off);
				im.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Maps the three known application types to labels; any other type returns null.
	 */
	private String getListingType(String applicationType) {
		String s = null;		
		if ("FOR_SALE".equalsIgnoreCase(applicationType)){
			s = "For Sale";
		}
		else if ("FOR_RENT".equalsIgnoreCase(applicationType)){
			s = "For Rent";
		}
		else if ("RECENTLY_SOLD".equalsIgnoreCase(applicationType)){
			s = "Sold";
		}
		return s;
	}

	// Display text of the first open house schedule, or empty if none
	protected String getOpenHouseDisplay(Indicator in){
		List<OpenHouseSchedules> scheduleList = in.getSchedules();
		int size = scheduleList!=null?scheduleList.size():0;
		if (size > 0) {
			for (OpenHouseSchedules openHouseSchedule : scheduleList) {
				return openHouseSchedule.getDisplay();
			}
		}
		return "";
	}
	

	/**
	 * Fills a recycled saved-search row with its name, area and search info lines, hiding each
	 * line whose value is null. The row root is tagged for editSavedSearch, and the notification
	 * icon follows the same config rule as property rows.
	 */
	@Override
	public void populateSavedSearch(View adapterView, SavedSearch savedSearch) {
		adapterView.setTag(savedSearch);
		TextView searchParamDisplay1 = (TextView)adapterView.findViewById(R.id.searchParamDisplay1);
		TextView searchParamDisplay2 = (TextView)adapterView.findViewById(R.id.searchParamDisplay2);
		TextView searchParamDisplay3 = (TextView)adapterView.findViewById(R.id.searchParamDisplay3);
		
		
		String name = savedSearch.getName();
		String area = savedSearch.getAreaInfo();
		String refines = savedSearch.getSearchInfo();

		if (name != null){
			searchParamDisplay1.setText(name);			
			searchParamDisplay1.setVisibility(View.VISIBLE);
		}
		else{				
			searchParamDisplay1.setVisibility(View.GONE);
		}

		if (area != null){
			searchParamDisplay2.setText(area);
			searchParamDisplay2.setVisibility(View.VISIBLE);
		}
		else{				
			searchParamDisplay2.setVisibility(View.GONE);
		}

		if (refines != null){
			searchParamDisplay3.setText(refines);
			searchParamDisplay3.setVisibility(View.VISIBLE);
		}
		else{				
			searchParamDisplay3.setVisibility(View.GONE);
		}
		if(!"true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATIONS_ENABLED"))) {				
			adapterView.findViewById(R.id.editNotification).setVisibility(View.GONE);
		}
		else
		{
			ImageView im = (ImageView) adapterView.findViewById(R.id.editNotification);
			NotificationSettings notificationSettings = savedSearch.getNotificationSettings();
			if (notificationSettings != null && notificationSettings.isActive())
			im.setImageResource(R.drawable.notify);
			else
			im.setImageResource(R.drawable.notify_off);
			im.setVisibility(View.VISIBLE);
		}
		
	}
	
	
	/**
	 * Logs the selection, then offers each open-house slot in a dialog. Because the dialog is not
	 * cancelable, it closes only through Cancel or a pick. Nothing is shown when the indicator has
	 * no schedules.
	 */
	protected void handleAction(final Indicator in, final Property place){
		
		FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Open House");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle("Add to My Calendar");
		
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("Cancel", null);
		final String message = in.getMessage();

		int size = 0;
		final List<OpenHouseSchedules> scheduleList = in.getSchedules();
		size = scheduleList!=null?scheduleList.size():0;
		int i = 0;
		String[] openHouseSchedules = new String[size];
		if (scheduleList != null){
			for (OpenHouseSchedules openHouseSchedule : scheduleList) {
				String start = openHouseSchedule.getStartTime();
				// Parses 24-hour "yyyy-MM-dd HH:mm" start times and reformats them as weekday,
				// month, day and 12-hour time. Broker opens (type "B") get a "Broker Open -"
				// prefix.
				SimpleDateFormat outFormat = new SimpleDateFormat("EEE, MMM d 'at' hh:mm aaa");
				SimpleDateFormat informat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				
				try {
					openHouseSchedules[i] = ("B".equalsIgnoreCase(openHouseSchedule.getType())?"Broker Open -":"") + outFormat.format(informat.parse(start)); 
					
				} catch (ParseException e) {
					Log.i("SaveListing", "Unable to parse:" + start);
					openHouseSchedules[i] = start; 
				}
				finally {
					// The index advances in finally so both the parsed and the fallback path fill
					// their own slot.
					i++;
				}
			}
		}
		if (i > 0) {
			// Custom item view: the text is centered and drawn on the default button background.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, openHouseSchedules) {
				@Override
				public View getView(int position,
						View convertView,
						ViewGroup parent) {
					if (convertView==null) {
						convertView = View.inflate(parent.getContext(),
								android.R.layout.select_dialog_item,
								null);
					}
					TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
					tv.setBackgroundResource(android.R.drawable.btn_default);
					tv.setText(this.getItem(position));
					return convertView;
				}
			};

			builder.setAdapter(adapter,
					new DialogInterface.OnClickListener() {																		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is used directly as an index into scheduleList, which works
							// because the label array was filled in the same order.
							OpenHouseSchedules sch = scheduleList.get(which);
							getShareDataAndPosttoCalendar(place, message, sch);
						}
					});
			builder.create().show();
		}
				
	}
	
	/**
	 * doSearch fetches email-sharing data for the property with type "O" and keeps it in the share
	 * field. doneLoading then passes it, possibly null, to addAndOpenCalender.
	 */
	private void getShareDataAndPosttoCalendar(final Property property, final String title, final OpenHouseSchedules sch) {
		
		SearchRunnable shareLoader = new SearchRunnable(this, 1, "Loading...",false){
			Share share = null;
			@Override
			protected void doSearch() {
				Response res = 	SearchProvider.getInstance().getEmailSharingData(property.getPropId(), "O");
				share =  (res !=null?res.getShare():null);
			}

			@Override
			protected void doneLoading(){
				addAndOpenCalender(property, title, sch, share);
			}
		};
		shareLoader.go();
	}
    
	
	/**
	 * Opens a prefilled new calendar event through an ACTION_EDIT intent with the event item MIME
	 * type. Start and end times are epoch milliseconds parsed from "yyyy-MM-dd HH:mm" in the
	 * device's default time zone. If either time fails to parse, the error goes to CrashReporter
	 * and no calendar screen opens.
	 */
	private void addAndOpenCalender(Property property, String title,
			OpenHouseSchedules sch, Share shareData) {
		try{
			FlurryLogger.logFlurryEvent("01-Open House", "Where", "Property Details");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Intent intent = new Intent(Intent.ACTION_EDIT)
                    .setType("vnd.android.cursor.item/event");
            
            Log.i("Start Date", sch.getStartTime()+":"+sdf.parse(sch.getStartTime()).toString());
            intent.putExtra("beginTime", sdf.parse(sch.getStartTime()).getTime());
            	       
            intent.putExtra("allDay", false);
            String note = sch.getRemarks();
            // Remarks are added only when non-empty. With share message M, URL U and remarks R,
            // the description is "MU\n\nNote: R"; missing parts become empty strings.
            note = note !=null && note.length() > 0 ? "\n\nNote: "+note:"";
            String shareMessage = shareData!=null?shareData.getMessage():null;
            String url = shareData!=null?shareData.getUrl():null;
            intent.putExtra("description", (shareMessage!=null?shareMessage:"")+(url!=null?url:"")+note);
            // The location is "street, city, state zip" taken from the property fields.
            intent.putExtra("eventLocation", property.getStreet()+", "+property.getCity()+", "+property.getState()+" "+property.getZip());
            Log.i("End Date", sch.getStartTime()+":"+sdf.parse(sch.getEndTime()).toString());
            intent.putExtra("endTime", sdf.parse(sch.getEndTime()).getTime());
            intent.putExtra("title", title);
            
            startActivity(intent);
		} catch (ParseException e) {
			CrashReporter.Log(CrashReporter.getStackTrace(e));
		}

		
	}

}
