/*
 * Serializable model of a remote image, bound from XML by Simple, that loads its Bitmap lazily.
 * getImageBitMap appends height and width parameters to imageURL. It then downloads directly or,
 * for CacheEnable subclasses, compares the DBhelper cache entry for this type by URL and
 * lastModified date and picks the cached or a fresh bitmap. Custom writeObject and readObject
 * carry the transient bitmap as PNG bytes.
 */
package com.lorranix.android.xml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.db.DBhelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Image implements Serializable
{
	public static final int BASE_IMAGE_TYPE=99;
	private static final long serialVersionUID = 1L;
	@Attribute(name = "type", required = false)
	protected String xsiType = "";

	private int imageHeight = 0;
	private int imageWidth = 0;
	/**
	 * Set through Image(int) by each subclass; getImageBitMap uses it as the cache lookup key.
	 */
	protected int type=-1;
	
	/**
	 * The download branch is skipped while this is true, and every getImageBitMap call clears it
	 * before returning.
	 */
	private boolean downloading=false;
	public Image(int type){
		this.type=type;	
	}
	
	public Image(){
		this(Image.BASE_IMAGE_TYPE);
	}
	public int getImageWidth()
	{
		return imageWidth;
	}

	public void setImageWidth(int imageWidth)
	{
		this.imageWidth = imageWidth;
	}

	public int getImageHeight()
	{
		return imageHeight;
	}

	public void setImageHeight(int imageHeight)
	{
		this.imageHeight = imageHeight;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getXsiType()
	{
		return xsiType;
	}

	public void setXsiType(String xsiType)
	{
		this.xsiType = xsiType;
	}

	protected String imageURL = "";

	/**
	 * Transient because Bitmap is not Serializable; writeObject and readObject move it as PNG
	 * bytes instead.
	 */
	protected transient Bitmap image;
	protected String lastModifed = "";

	@Element(data = false, name = "imageUrl", required = false)
	public String getImageURL()
	{
		return imageURL;
	}

	@Element(data = false, name = "imageUrl", required = false)
	public void setImageURL(String imageURL)
	{
		// Null stays null, which makes getImageBitMap skip downloading.
		this.imageURL = (imageURL != null) ? imageURL.trim() : null;
		
		if(this instanceof PreDownloadable){
		}
	}
	

	/**
	 * Example: "a?id=5" with height 40 and width 0 gives "a?id=5&height=40"; parameters are
	 * appended with '&', so imageURL must already carry a query string.
	 */
	public String getImageURLWithHeightAndWidth()
	{
		StringBuffer sizedURL = new StringBuffer(this.imageURL);
		
		if (imageHeight > 0)
		{
			sizedURL.append("&height=").append(imageHeight);
		}

		if (imageWidth > 0)
		{
			sizedURL.append("&width=").append(imageWidth);
		}

		return sizedURL.toString();
	}
	
	public void clearCacheBitmap(){
		this.image=null;
	}
	
	public 	Bitmap getImageBitMap(){
		return getImageBitMap(true);
	}
	/**
	 * Returns any loaded bitmap at once; otherwise downloads only for a non-null imageURL with
	 * downloadNow true and no download flagged. Errors in the cache path are logged and can leave
	 * the result null.
	 */
	public synchronized Bitmap getImageBitMap(boolean downloadNow)
	{
		if (image == null && imageURL != null && downloadNow && !downloading)
		{
			downloading=true;
			StringBuffer sizedURL = new StringBuffer(this.imageURL);
			if (imageHeight > 0)
			{
				sizedURL.append("&height=").append(imageHeight);
			}

			if (imageWidth > 0)
			{
				sizedURL.append("&width=").append(imageWidth);
			}
			
			
			if (this instanceof CacheEnable)
			{
				DBhelper cacheManager = DBhelper.getDefaultInstace();
				try
				{

					// The cache is looked up by type, not URL, so the URL comparison below decides
					// whether the entry still matches this image.
					Image cacheImg = cacheManager.getCachedImage(type);

					if (cacheImg != null)
					{

						Date cachedImageDate = cacheImg.getLastmodifiedDate();
						// Never null: a missing or unparseable date becomes the current time.
						Date curentObjDate = this.getLastmodifiedDate();
						String cachedURl = cacheImg.getImageURL();
						String imageUrl = this.getImageURL();
						// If image url has changed download the new image.
						if (!cachedURl.equals(imageUrl))
						{
							this.image = DataProvider.downloadBitmap(sizedURL.toString());
							if (image != null)
								cacheManager.insertOrUpdateImage(this);

						}
						else
						{
							// If cached image is newer and has same url use cached image.
							if (cachedImageDate == null || cachedImageDate.compareTo(curentObjDate) < 0)
							{
								// Reached when the cached date is earlier than this object's. The
								// fresh bitmap then overwrites the cache entry, but only if the
								// download produced one.
								this.image = DataProvider.downloadBitmap(sizedURL.toString());
								if (image != null)
									cacheManager.insertOrUpdateImage(this);

							}
							else
							{

								// The cached copy is at least as new, so it is adopted in full,
								// URL and date included, instead of downloading.
								this.image = cacheImg.image;
								this.imageURL = cacheImg.imageURL;
								this.lastModifed = cacheImg.lastModifed;
								this.type = cacheImg.type;
								this.xsiType = cacheImg.xsiType;
							}

						}

					}
					// in case of no cached image download
					else
					{
						this.image = DataProvider.downloadBitmap(sizedURL.toString());
						if (image != null)
							cacheManager.insertOrUpdateImage(this);

					}
				}
				catch (Exception e)
				{
					Log.i("Image", "Exception", e);
				}
			}
			else
			{
				image = DataProvider.downloadBitmap(sizedURL.toString());

			}
		}
		downloading=false;
		return this.image;

	}

	public void setImageBitMap(Bitmap bm)
	{
		this.image = bm;

	}

	/**
	 * Getter with a side effect: a null or one-character value is replaced by the current time in
	 * the yyyy-MM-dd'T'HH:mm:ss pattern.
	 */
	@Element(name = "lastModified", required = false)
	public String getLastModifed()
	{
		if (lastModifed == null || lastModifed.length() < 2)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			lastModifed = sdf.format(new Date());
		}

		return lastModifed;
	}

	/**
	 * Parses without filling the field; an empty or unparseable value counts as now, so it is
	 * newer than any cached copy with an earlier date.
	 */
	public Date getLastmodifiedDate()
	{
		if (lastModifed != null && lastModifed.length() > 0)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

			try
			{
				return sdf.parse(lastModifed);
			}
			catch (ParseException e)
			{
				Log.e("Image", "Exception in Parsing Last modified date:" + lastModifed, e);
			}

		}

		return new Date();
	}

	@Element(name = "lastModified", required = false)
	public void setLastModifed(String lastModifed)
	{
		this.lastModifed = lastModifed;
	}

	/**
	 * Runs after the default field write. readObject must read these values in the same order, and
	 * the trailing int flag tells it whether PNG bytes follow.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.defaultWriteObject();
		oos.writeUTF(xsiType);
		oos.writeInt(imageHeight);
		oos.writeInt(imageWidth);
		oos.writeInt(type);
		oos.writeBoolean(downloading);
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

	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		xsiType = ois.readUTF();
		imageHeight = ois.readInt();
		imageWidth = ois.readInt();

		type = ois.readInt();
		downloading=ois.readBoolean();
		lastModifed = ois.readUTF();
		int writeImage = ois.readInt();
		if (writeImage > 0)
		{
			byte[] imageBytes = (byte[]) ois.readObject();
			if (imageBytes != null && imageBytes.length > 0)
				this.image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		}

	}

}
