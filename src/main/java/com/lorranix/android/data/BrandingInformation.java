package com.lorranix.android.data;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.HomeBrandInfoImage;
import com.lorranix.android.xml.Image;

/**
 * A brand as the screens use it: the colours of brinfo as ints, its level, phone and e-mail
 * (which a lead's own contact data may replace) and its header image.
 */
public class BrandingInformation {
	private final BrandingInfo brinfo;
	private String brandName;
	private String brandPhone;
	private String email;
	private HomeBrandInfoImage headerImage;

	public BrandingInformation(BrandingInfo brinfo) {
		this.brinfo = brinfo;
		this.brandName = brinfo.getName();
		this.brandPhone = brinfo.getPhone();
		this.email = brinfo.getEmail();
		Image master = brinfo.getMasterImage();
		if (master != null && master.getImageURL() != null && master.getImageURL().length() > 0) {
			headerImage = new HomeBrandInfoImage();
			headerImage.setImageURL(master.getImageURL());
			headerImage.setLastModifed(master.getLastModifed());
		}
	}

	public BrandingInfo getBrinfoXmlObject() {
		return brinfo;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String name) {
		this.brandName = name;
	}

	/** The brand's phone number. */
	public String getBrandNumber() {
		return brandPhone;
	}

	public void setBrandPhone(String phone) {
		this.brandPhone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getBrandLevel() {
		return brinfo.getBrandLevel();
	}

	public ContactInfo getContactInfo() {
		return brinfo.getContactInfo();
	}

	/**
	 * The brand's header image for the home screens, from the master image; downloaded once and
	 * kept in the image cache.
	 */
	public Bitmap getHeaderImage() {
		return headerImage != null ? headerImage.getImageBitMap() : null;
	}

	public int getHeaderColor() {
		return color(brinfo.getHeaderColor(), Color.BLACK);
	}

	public int getHeaderTextColor() {
		return color(brinfo.getHeaderTextColor(), Color.WHITE);
	}

	public int getTextColor() {
		return color(brinfo.getTextColor(), Color.BLACK);
	}

	public int getTextColor2() {
		return color(brinfo.getTextColor2(), Color.DKGRAY);
	}

	public int getBackgroundColor() {
		return color(brinfo.getBackgroundColor(), Color.WHITE);
	}

	public int getBackgroundColor2() {
		return color(brinfo.getBackgroundColor2(), Color.LTGRAY);
	}

	public int getButtonsColor() {
		return color(brinfo.getButtonsColor(), Color.DKGRAY);
	}

	public int getButtonsTextColor() {
		return color(brinfo.getButtonsTextColor(), Color.WHITE);
	}

	/** A #RRGGBB colour of the brand, or the default when the brand has none. */
	private static int color(String value, int def) {
		return value != null && value.length() > 0 ? Color.parseColor(value.trim()) : def;
	}
}
