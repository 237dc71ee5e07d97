/*
 * Brand-info image: the no-argument constructor sizes it to the header height and 80% of
 * DEVICE_WIDTH, while the typed constructor leaves sizing to subclasses.
 */
package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

public class BrandInfoImage extends Image implements PreDownloadable{

	public static final int BRANDINFO_TYPE=10;
	private static final long serialVersionUID = 7171735214055008383L;
	public BrandInfoImage(){
		this(BRANDINFO_TYPE);
		setImageHeight(ProjectUtil.getHeaderHeight());
		setImageWidth((int) (ProjectUtil.DEVICE_WIDTH*0.8));
	}
	
	
	public BrandInfoImage(int type) {
		super(type);
	}
}
