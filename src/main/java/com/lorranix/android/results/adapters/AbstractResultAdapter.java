package com.lorranix.android.results.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.util.ProjectUtil;

public abstract class AbstractResultAdapter extends BaseAdapter {
	protected static final int DISCLAIMER_INIT_SCALE = 100;
	
	public static final int DISCLAIMER_FONT_SIZE = ProjectUtil.getPropertyListFontHeight();
	public static final int LEFT_MARGIN = 5;

	protected BrandingInformation _currentBrand;
	protected int bgColor;
	protected int textColor;
	public static final int DISCLAIMER_RANDOM_ID=5467347;
	
	protected RelativeLayout getDisclaimerView(String disc,Bitmap logo,Context parentHandle){
		return getDisclaimerView(disc, logo, parentHandle, false);
	}
	
	/**
	 * Builds a new disclaimer view on each call.
	 * @param disc the disclaimer HTML text; ignored if shorter than 10 characters
	 * @param logo optional logo shown above the text
	 * @param parentHandle the context used to create the views
	 * @param needSeparator whether a separator line is placed at the top
	 * @return the disclaimer view
	 */
	protected RelativeLayout getDisclaimerView(String disc,Bitmap logo,Context parentHandle, boolean needSeparator){
		String disclaimer="";
		// Null or shorter text leaves the view empty; trimming happens after the length check, so
		// surrounding whitespace counts toward the 10 characters.
		if(disc!=null&& disc.length()>=10)
			disclaimer=disc.trim();
		
		if (_disclaimer!=null)
	    {
	    }
		RelativeLayout viewGroup=new RelativeLayout(parentHandle);
		viewGroup.setBackgroundColor(Color.WHITE);
		
		TextView line=null;
		if(needSeparator){
			line=new TextView(parentHandle);
			line.setHeight(2);
			
			// The separator needs an id so the logo or text can be placed BELOW it.
			line.setId(DISCLAIMER_RANDOM_ID);
			viewGroup.addView(line, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		TextView tv=new TextView (parentHandle);
		tv.setTextColor(Color.BLACK);
		tv.setText(Html.fromHtml(disclaimer));
		tv.setPadding(5, 3, 10, 10);
		// Makes links in the HTML text respond to taps, even though the group itself is made
		// non-clickable.
		tv.setMovementMethod( LinkMovementMethod.getInstance());
		
		ImageView logoView=null;
		if(logo!=null) 
			{
			logoView=new ImageView (parentHandle);
			logoView.setImageBitmap(logo);
		    // Offset by one so the logo's id differs from the separator's, since the BELOW rules
		    // look views up by id within this layout.
		    logoView.setId(DISCLAIMER_RANDOM_ID+1);
		    logoView.setPadding(5, 10, 0, 0);
		    
			RelativeLayout.LayoutParams layoutparam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Without a separator the logo sits at the top of the group.
			if(line!=null)
				layoutparam.addRule(RelativeLayout.BELOW, line.getId());
		    viewGroup.addView(logoView, layoutparam);
			}
		// text goes below the logo, or below the separator if there is no logo
		RelativeLayout.LayoutParams textParams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if(logoView!=null)
			textParams.addRule(RelativeLayout.BELOW, logoView.getId());
		else if(line!=null){
			textParams.addRule(RelativeLayout.BELOW, line.getId());
		}
        viewGroup.addView(tv, textParams); 
        
		//can not click
		viewGroup.setClickable(false);
		viewGroup.setFocusable(false);
		viewGroup.setFocusableInTouchMode(false);
		
		// Only the most recently built view is kept; each call replaces it.
		_disclaimer = viewGroup;
		return viewGroup;
	}
	private RelativeLayout _disclaimer;
}
