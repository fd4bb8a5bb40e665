package com.welvefen.adlib_android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The Class deal with data. 
 */
public final class AdImageDatabase extends SQLiteOpenHelper {

	/** instance of AdImageDatabase. */
	private static AdImageDatabase instance = null;

	/**
	 * Returns the instance of AdImageDatabase.
	 * 
	 * @param context the application context.
	 * @return the instance of AdImageDatabase.
	 */
	protected static AdImageDatabase getInstance(Context context) {
		// Lazily creates one shared helper. The context from the first call is the one kept.
		if (instance == null) {
			instance = new AdImageDatabase(context, "telead.db", null, 1);
		}
		return instance;
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#SQLiteOpenHelper(android.content.Context, java.lang.String, android.database.sqlite.SQLiteDatabase.CursorFactory, int)
	 */
	private AdImageDatabase(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		// The name is passed through but factory and version are ignored, so the schema is always
		// version 1.
		super(context, name, null, 1);
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS telead( ID integer primary key,imgName varchar,downloadTime date,imgData blob)");
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading discards every cached image.
		db.execSQL("DROP TABLE IF EXISTS telead");
		db.execSQL("CREATE TABLE IF NOT EXISTS telead( ID integer primary key,imgName varchar,downloadTime date,imgData blob)");
	}

	/**
	 * Saves the image.
	 * 
	 * @param imgName the image name.
	 * @param imgData the image data.
	 */
	protected final void saveImage(String imgName, byte[] imgData) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();

			Date date = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			values.put("imgName", imgName);
			values.put("downloadTime", format.format(date));
			values.put("imgData", imgData);
			// Insert failures are dropped silently. Naming ID lets an otherwise empty row still be
			// inserted.
			db.insert("telead", "ID", values);
			db.close();
		} catch (Exception ex) {
		}

		// drop the first row once more than 20 images are stored
		try {
			SQLiteDatabase db = getReadableDatabase();

			// Rows are counted after the insert. One row is removed per save, so the table stays
			// at 20 once full. The row removed is whichever this unordered query returns first.
			// Column 0 is ID, per onCreate.
			Cursor cursor = db.query("telead", null, null, null, null, null, null);
			if (cursor.getCount() > 20) {
				cursor.moveToFirst();

				String deleteImgName = "delete from telead where ID = " + cursor.getString(0);
				getReadableDatabase().execSQL(deleteImgName);
			}
			cursor.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Return the result of the search.
	 * 
	 * @param imgName the image name.
	 * @return true if an image with that name is stored, otherwise false.
	 */
	protected final boolean hasImage(String imgName) {
		boolean isExist = false;

		SQLiteDatabase db = getReadableDatabase();
		// Matches the exact name that saveImage stored.
		Cursor c = db.query("telead", null, "imgName=?", new String[] { imgName }, null, null, null);
		if (c != null) {
			if (c.getCount() != 0) {
				isExist = true;
			}
		}
		try {
			c.close();
		} catch (Exception ex) {
		}
		return isExist;
	}

	/**
	 * Loads the image data.
	 * 
	 * @param imgName the image name.
	 * @return the image data.
	 */
	protected final byte[] loadImage(String imgName) {
		byte[] imgByte = null;

		SQLiteDatabase db = getReadableDatabase();
		// Returns null when nothing is stored. If several rows share the name, the first one
		// returned is used.
		Cursor c = db.rawQuery("select imgName,imgData from telead where imgName = ?", new String[] { imgName });
		if (c.moveToFirst()) {
			imgByte = c.getBlob(1);
		}
		c.close();
		return imgByte;
	}
}
