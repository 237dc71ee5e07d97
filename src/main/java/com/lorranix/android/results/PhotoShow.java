/*
 * Shows one property full screen in landscape, with a swipeable pager of its photos and an info
 * card holding the address, a price/beds/baths summary and an optional disclaimer with a logo. The
 * caller stores the property with the static setProperty before the activity starts, and onCreate
 * copies it into the instance field. The pager's adapter downloads each photo through a shared
 * AQuery only when its page is instantiated. A Flurry session is opened in onStart and closed in
 * onStop.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

public class PhotoShow extends AppActivity
{
	// view components
	protected PagerAdapter adapter;
	protected Property curentProperty;
	private ViewPager viewPager  = null;
	private int possition;
	AQuery listAQ;

	/**
	 * Static hand-off slot filled by setProperty; onCreate reads it only while curentProperty is
	 * still null, and it keeps its value after the activity ends.
	 */
	private static Property tempProperty;

	public static void setProperty(Property p )
	{
		tempProperty = p;
	}




	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(!ProjectUtil.isAppKilled(this))
		{
			// Window features must be requested before setContentView, so this call has to come
			// first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			if(curentProperty == null)
				curentProperty = tempProperty;

			setContentView(R.layout.photo_show);

			// With no property the layout is still shown, but the pager gets no adapter and the
			// info card stays unfilled.
			if (curentProperty!=null)
			{
				// Created before setupPhotos because the adapter's instantiateItem recycles this
				// instance for every page.
				listAQ = new AQuery(this);
				viewPager = (ViewPager) findViewById(R.id.photos);
				// important: set orientation.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

				setupPhotos();
				setupInfoCard();
			}
		}
	}


	private void setupInfoCard()
	{
		TextView address=(TextView) findViewById(R.id.address);
		TextView priceBedsBaths=(TextView) findViewById(R.id.priceBedsBaths);
		int margin=   ProjectUtil.getPropertyIconSize() / 8;

		TextView lister = (TextView) findViewById(R.id.lister);
		lister.setTextColor(Color.WHITE);

		if(curentProperty!=null)
		{
			address.setText(curentProperty.getAddress());
			DisplayAttributes d = curentProperty.getDisplayAttr();
			String price = curentProperty.getPrice();
			// Example: price "$300,000", beds "3", full baths "2", half baths "1" and sqft "1500"
			// give "$300,000, 3 beds,2+ baths,1500 sq.ft.".
			StringBuilder sb = new StringBuilder();
			int length = 0;

			if(price!=null && price.length()>0)
				sb.append(price + ", ");


			if(d != null)
			{
				String beds = d.getBeds();
				String fullBaths = d.getFullbaths();
				String halfBaths = d.getHalfbaths();
				String sqft = d.getSqft();
				if(beds != null)
					sb.append(beds + " beds,");

				if(fullBaths != null)
					sb.append(fullBaths + (halfBaths != null ? "+" : "") + " baths,");

				if(sqft != null)
					sb.append(sqft + " sq.ft.");

				// Taken before the trailing comma is removed, so any appended text, even the price
				// alone, skips the description fallback below.
				length = sb.length();
				if (length > 0)
				{
					// A trailing comma remains when sqft is missing, e.g. "3 beds,2 baths,"
					// becomes "3 beds,2 baths".
					if (sb.charAt(length - 1) == ',')
				    	sb.deleteCharAt(sb.length() - 1);
				 }

				// The description fallback runs only when display attributes exist but price,
				// beds, baths and sqft are all absent.
				if (length == 0)
				{
					// Get the description and strip it of extraneous text
					String multiUnits = curentProperty.getDescription();
					if (multiUnits != null)
					{
						// Keeps only the text before the first "Listing", then cuts again before
						// the first "MS #"-style marker "MLS #".
						int index = multiUnits.indexOf("Listing");
						if (index > -1)
							multiUnits = multiUnits.substring(0, index);
						index = multiUnits.indexOf("MLS #");
						if (index > -1)
							multiUnits = multiUnits.substring(0, index);
						sb.append(multiUnits);
					}
				}


			}
			priceBedsBaths.setText(sb.toString());

			if(curentProperty.isShowListerInBigPhoto())
			{
				findViewById(R.id.listerLayout).setVisibility(View.VISIBLE);

				Bitmap bmp = curentProperty.getDisclaimerLogo();
				String text = curentProperty.getDisclaimer();
				ImageView brLogo = (ImageView) findViewById(R.id.brLogo);

				if(text != null)
					lister.setText(text);
				else
					lister.setText("");

				if(bmp != null)
				{
					brLogo.setImageBitmap(bmp);
					brLogo.setVisibility(View.VISIBLE);
				}
				else
					brLogo.setVisibility(View.GONE);
			}
			else
				findViewById(R.id.listerLayout).setVisibility(View.GONE);
		}
	}

	private void setupPhotos()
	{
		adapter = new PicGalleryAdapter(this, curentProperty);
		viewPager.setAdapter(adapter);
	}



	@Override
	public void onStart() {
	    super.onStart();
	    // Flurry
	    FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	    // 1800000 ms is 30 minutes.
	    FlurryAgent.setContinueSessionMillis(1800000L);
	}

		@Override
		public void onStop() {
		super.onStop();
		// Flurry
		FlurryAgent.onEndSession(this);
}

	public void onResume()
	{
		super.onResume();
	}

	public void onPause()
	{
		super.onPause();
	}

	protected void onDestroy()
	{
		super.onDestroy();
	}

	// Pager adapter showing the property's photos.
	class PicGalleryAdapter extends PagerAdapter
	{
		private Activity _activity;
		private AbstractPlace ap;
		private LayoutInflater inflater;

		public PicGalleryAdapter (Activity activity, AbstractPlace ap)
		{
		    this._activity=activity;
		    this.ap=ap;
		}

		@Override
		public int getCount()
		{
			// One page per image, or zero when no place was given.
			return ap!=null?ap.getImageCount():0;
		}
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			return view == object;
		}

		@SuppressWarnings("deprecation")
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
				inflater = (LayoutInflater)_activity
			            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			    View viewLayout = inflater.inflate(R.layout.big_photo_gallery_item, container,
			            false);



			    String baseURL = ap.getImageUrl(position);
			    StringBuilder url = new StringBuilder(baseURL);
			    // Example: DEVICE_WIDTH 1080 appends "&height=540&quality=0.5" to the image URL.
			    url.append("&height=").append(ProjectUtil.DEVICE_WIDTH/2);
			    url.append("&quality=").append("0.5");
			    // recycle points the shared AQuery at this page's layout, so the id lookup below
			    // finds this page's ImageView.
			    AQuery aq = listAQ.recycle(viewLayout);
			    Log.i("Image Download", url.toString());
			   // Both caches are off, the target width is DEVICE_WIDTH, and the progress view
			   // stays visible while the download runs.
			   aq.id(R.id.listingPhoto)
			    .progress(R.id.progressBarView)
				.image(url.toString(),false, false, ProjectUtil.DEVICE_WIDTH, 0,  new BitmapAjaxCallback() {
					public void callback(String url, ImageView thumb, Bitmap bmp, AjaxStatus status)
					{
					    // Only HTTP 200 stretches the ImageView and sets the bitmap; on any other
					    // status the view keeps its inflated state.
					    if(status.getCode() == 200)
					    {
					    	thumb.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
					    	thumb.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
					    	thumb.setImageBitmap(bmp);
					    }
					}
				});


			    ((ViewPager) container).addView(viewLayout);


			  return viewLayout;


		}
		/**
		 * Removes the same view that instantiateItem added to the pager.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		    ((ViewPager) container).removeView((View) object);

		}

	}



}
