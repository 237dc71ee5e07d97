/*
 * Menu icon image at twice the menu icon size whose setImageBitMap also renders a glow copy: the
 * bitmap's alpha mask is drawn with an outer blur in glowColor, and the original is drawn on top,
 * inside a canvas enlarged by margin on each axis. getGlowBitmap returns that copy, which is
 * transient and so not kept by Java serialization.
 */
package com.lorranix.android.xml;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.lorranix.android.util.ProjectUtil;

public class IconImage extends Image
{
	public static final int ICON_TYPE=11;
	private static final long serialVersionUID = 4716633403932191129L;

	// ---------------------------------------
	// Menu Glow
	// ---------------------------------------
	int margin = 24;
	/**
	 * Both draws use this offset so the glow has margin/2 = 12 pixels of room on every side.
	 */
	int halfMargin = margin / 2;
	int glowRadius = 16;
	int glowColor = Color.rgb(0, 192, 255);

	transient Bitmap glowImage = null;

	public IconImage()
	{
		super(ICON_TYPE);
		setImageHeight(ProjectUtil.getMenuIconSize()*2);
		setImageWidth(ProjectUtil.getMenuIconSize()*2);
	}

	@Override
	public void setImageBitMap(Bitmap bmp)
	{
		image = bmp;

		Bitmap alpha = bmp.extractAlpha();
		// A 48x48 bitmap gives a 72x72 glow canvas.
		glowImage = Bitmap.createBitmap(bmp.getWidth() + margin, bmp.getHeight() + margin, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(glowImage);
		Paint paint = new Paint();

		paint.setColor(glowColor);
		paint.setMaskFilter(new BlurMaskFilter(glowRadius, BlurMaskFilter.Blur.OUTER));

		canvas.drawBitmap(alpha, halfMargin, halfMargin, paint);
		canvas.drawBitmap(bmp, halfMargin, halfMargin, null);
	}

	public Bitmap getGlowBitmap()
	{
		return glowImage;
	}
}
