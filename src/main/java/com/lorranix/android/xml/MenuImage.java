/*
 * Menu image at the menu icon size that, like IconImage, builds a glow bitmap whenever a bitmap is
 * set. It replaces the download path with one that uses a menu-image cache keyed by URL. Every
 * bitmap it obtains, downloaded or cached, passes through setImageBitMap, so the glow always
 * matches the image. Its own writeObject and readObject store the image and the glow as PNG bytes
 * after Image's serialized part.
 */
package com.lorranix.android.xml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.util.ProjectUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class MenuImage extends Image
{
	public static final int MENU_IMAGE_TYPE = 14;

	private static final long serialVersionUID = 1L;

	// ---------------------------------------
	// Menu Glow
	// ---------------------------------------
	int margin = 24;
	int halfMargin = margin / 2;
	int glowRadius = 16;
	int glowColor = Color.rgb(0, 192, 255);

	transient Bitmap glowImage = null;

	public MenuImage()
	{
		super(MENU_IMAGE_TYPE);
		setImageHeight(ProjectUtil.getMenuIconSize());
		setImageWidth(ProjectUtil.getMenuIconSize());
	}

	/**
	 * Rebuilds the glow every time a bitmap is set; a null bmp leaves neither. The output is margin
	 * pixels larger, so 40x40 becomes 64x64.
	 */
	@Override
	public void setImageBitMap(Bitmap bmp)
	{
		image = bmp;
		if (bmp == null)
		{
			glowImage = null;
			return;
		}

		Bitmap alpha = bmp.extractAlpha();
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

	/**
	 * Unlike Image's version this one is not synchronized and does not use the downloading flag.
	 */
	@Override
	public Bitmap getImageBitMap(boolean downloadNow)
	{
		if (image == null && imageURL != null && downloadNow)
		{
			StringBuffer sizedURL = new StringBuffer(this.imageURL);
			if (getImageHeight() > 0)
			{
				sizedURL.append("&height=").append(getImageHeight());
			}

			if (getImageWidth() > 0)
			{
				sizedURL.append("&width=").append(getImageWidth());
			}
			DBhelper cacheManager = DBhelper.getDefaultInstace();
			try
			{
				// Looked up by the unsized imageURL, while the download below uses the sized URL.
				Image cacheImg = cacheManager.getCachedMenuImage(this.imageURL);
				if (cacheImg != null)
				{
					Date cachedImageDate = cacheImg.getLastmodifiedDate();
					Date curentObjDate = this.getLastmodifiedDate();
					String cachedURl = cacheImg.getImageURL();
					String imageUrl = this.getImageURL();
					// If image url has changed download the new image.
					if (!cachedURl.equals(imageUrl))
					{
						// setImageBitMap accepts null, so a failed download clears both image and
						// glow and skips the cache write.
						setImageBitMap(DataProvider.downloadBitmap(sizedURL.toString()));
						if (image != null)
							cacheManager.insertOrUpdateMenuImage(this);

					}
					else
					{
						// If cached image is newer and has same url use cached image.
						if (cachedImageDate != null && (cachedImageDate.compareTo(curentObjDate) >= 0))
						{

							// The cached copy wins when its date is equal to or later than this
							// object's. Equal dates, such as both coming from the same
							// lastModified text, keep the cache.
							setImageBitMap(cacheImg.image);
							this.imageURL = cacheImg.imageURL;
							this.lastModifed = cacheImg.lastModifed;
							this.type = cacheImg.type;
							this.xsiType = cacheImg.xsiType;
						}
						else
						{
							// A cached date earlier than this object's date leads to a fresh
							// download that replaces the cache entry.
							setImageBitMap(DataProvider.downloadBitmap(sizedURL.toString()));
							if (image != null)
								cacheManager.insertOrUpdateMenuImage(this);

						}

					}

				}
					// in case of no cached image download
				else
				{
					setImageBitMap(DataProvider.downloadBitmap(sizedURL.toString()));
					if (image != null)
						cacheManager.insertOrUpdateMenuImage(this);

				}
			}
			catch (Exception e)
			{
				// Any exception from the cache or the download is logged at info level and leaves
				// image as it was, possibly null.
				Log.i("Image", "Exception", e);
			}
		}
		return this.image;

	}

	/**
	 * Java serialization calls this after Image's writeObject has written the base part. This part
	 * writes the base values and image again, then adds a flag and PNG bytes for glowImage, and
	 * readObject must follow the same order.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.defaultWriteObject();
		oos.writeUTF(xsiType);
		oos.writeInt(getImageHeight());
		oos.writeInt(getImageWidth());
		oos.writeInt(type);
		oos.writeUTF(lastModifed);
		if (image != null)
		{
			oos.writeInt(1);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			boolean success = image.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
			if (success)
			{
				oos.writeObject(byteStream.toByteArray());
			}
		}
		else
		{
			oos.writeInt(0);
		}

		if (glowImage != null)
		{
			oos.writeInt(1);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			boolean success = glowImage.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
			if (success)
			{
				oos.writeObject(byteStream.toByteArray());
			}
		}
		else
		{
			oos.writeInt(0);
		}

	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		xsiType = ois.readUTF();
		setImageHeight(ois.readInt());
		setImageWidth(ois.readInt());
		type = ois.readInt();
		lastModifed = ois.readUTF();
		int writeImage = ois.readInt();
		if (writeImage > 0)
		{
			byte[] imageBytes = (byte[]) ois.readObject();
			if (imageBytes != null && imageBytes.length > 0)
				this.image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		}

		// The second flag belongs to the glow bitmap; restoring its bytes directly means the blur
		// is not drawn again.
		writeImage = ois.readInt();
		if (writeImage > 0)
		{
			byte[] glowBytes = (byte[]) ois.readObject();
			if (glowBytes != null && glowBytes.length > 0)
				glowImage = BitmapFactory.decodeByteArray(glowBytes, 0, glowBytes.length);
		}

	}
}
