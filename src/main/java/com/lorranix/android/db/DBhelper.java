/*
 * Keeps one SQLite database with three tables: server XML responses keyed by URL with an absolute
 * expiry, images keyed by image type, and menu images keyed by URL. A single shared instance must
 * be created with instanciateDefaultInstace before getDefaultInstace returns anything but null.
 * Every public instance method is synchronized, so calls from different threads run one at a time.
 * Images go in and out through Java object serialization.
 */
package com.lorranix.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorranix.android.xml.Image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The app's SQLite store: server XML responses with their expiry time (ServerCache), cached
 * images by image type (CacheEnable images) and menu images by URL. Images are stored in their
 * serialized form, bitmap included.
 */
public class DBhelper extends SQLiteOpenHelper {
	private static final String TAG = "DBhelper";
	private static final String DB_NAME = "sacache.db";
	/**
	 * Raising this number makes SQLite call onUpgrade, which drops all three tables and recreates
	 * them empty, losing every cached response and image.
	 */
	private static final int DB_VERSION = 1;

	private static DBhelper defaultInstance;

	private DBhelper(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Only the first call creates the helper, and later calls keep it; the application context is
	 * used so no activity is held.
	 */
	public static void instanciateDefaultInstace(Context ctx) {
		if (defaultInstance == null) {
			defaultInstance = new DBhelper(ctx.getApplicationContext());
		}
	}

	public static DBhelper getDefaultInstace() {
		return defaultInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE xml_cache (url TEXT PRIMARY KEY, response TEXT, expires INTEGER)");
		// Type is the primary key, so only one image is kept per type, and a newer image of that
		// type replaces the older one.
		db.execSQL("CREATE TABLE image_cache (type INTEGER PRIMARY KEY, url TEXT, image BLOB)");
		db.execSQL("CREATE TABLE menu_image_cache (url TEXT PRIMARY KEY, image BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS xml_cache");
		db.execSQL("DROP TABLE IF EXISTS image_cache");
		db.execSQL("DROP TABLE IF EXISTS menu_image_cache");
		onCreate(db);
	}

	public synchronized void insertXMLResponse(String url, StringBuilder response, long expires) {
		ContentValues v = new ContentValues();
		v.put("url", url);
		v.put("response", response.toString());
		v.put("expires", expires);
		// With CONFLICT_REPLACE, a second response for the same URL overwrites the row, including
		// its new expiry.
		getWritableDatabase().insertWithOnConflict("xml_cache", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The cached response for the URL, or null when there is none or it has expired.
	 */
	public synchronized StringBuilder getCacheXMLResponse(String url) {
		// Expiry is compared with System.currentTimeMillis(), so callers pass an absolute time in
		// milliseconds; for example, now plus 60000 is served for one minute. Expired rows stay in
		// the table until they are replaced or cleared.
		Cursor c = getReadableDatabase().rawQuery("SELECT response FROM xml_cache WHERE url = ? AND expires > ?",
				new String[] { url, String.valueOf(System.currentTimeMillis()) });
		try {
			return c.moveToFirst() ? new StringBuilder(c.getString(0)) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Drops the cached responses, so the next requests go to the server again.
	 */
	public synchronized void clearOldSession() {
		// Only cached responses are removed; images in the other two tables are kept.
		getWritableDatabase().delete("xml_cache", null, null);
	}

	public synchronized void resetSQLCache() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("xml_cache", null, null);
		db.delete("image_cache", null, null);
		db.delete("menu_image_cache", null, null);
	}

	public synchronized void insertOrUpdateImage(Image image) {
		ContentValues v = new ContentValues();
		v.put("type", image.getType());
		v.put("url", image.getImageURL());
		v.put("image", serialize(image));
		getWritableDatabase().insertWithOnConflict("image_cache", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized Image getCachedImage(int type) {
		return readImage("SELECT image FROM image_cache WHERE type = ?", String.valueOf(type));
	}

	public synchronized void insertOrUpdateMenuImage(Image image) {
		ContentValues v = new ContentValues();
		v.put("url", image.getImageURL());
		v.put("image", serialize(image));
		getWritableDatabase().insertWithOnConflict("menu_image_cache", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized Image getCachedMenuImage(String url) {
		return readImage("SELECT image FROM menu_image_cache WHERE url = ?", url);
	}

	private Image readImage(String sql, String arg) {
		Cursor c = getReadableDatabase().rawQuery(sql, new String[] { arg });
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			// A blob that fails to deserialize is logged and gives null, so callers treat it like
			// a cache miss.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(0)));
			return (Image) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			Log.e(TAG, "cached image unreadable", e);
			return null;
		} finally {
			c.close();
		}
	}

	/**
	 * A write failure becomes an unchecked IllegalStateException, so the insert methods throw
	 * instead of storing a partial blob.
	 */
	private static byte[] serialize(Image image) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(image);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
