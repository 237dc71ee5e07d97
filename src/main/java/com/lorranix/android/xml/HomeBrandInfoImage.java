/*
 * Smaller brand-info image, half the header height by half the device width, marked CacheEnable so
 * Image.getImageBitMap sends it through the database cache.
 */
package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

import org.simpleframework.xml.Root;

@Root(strict=false)
public class HomeBrandInfoImage extends BrandInfoImage implements CacheEnable {
	private static final long serialVersionUID = 1L;

	public static final int BRANDINFO_TYPE=11;

	public HomeBrandInfoImage(){
		super(BRANDINFO_TYPE);
		setImageHeight(ProjectUtil.getHeaderHeight()/2);
		setImageWidth((int) (ProjectUtil.DEVICE_WIDTH*0.5));
	}
	
	public HomeBrandInfoImage(BrandInfoImage masterImage){
		// this() applies the half sizes first; type is then copied, so a master of type 10
		// replaces 11, while height and width stay at the half sizes.
		this();
		
		this.image=masterImage.image;
		this.imageURL=masterImage.imageURL;
		this.lastModifed=masterImage.lastModifed;
		this.type=masterImage.type;
		this.xsiType=masterImage.xsiType;
		
	}
	
}
