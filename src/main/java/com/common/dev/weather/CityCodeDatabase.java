/*
 * Looks up a city code by city name in an SQLite database that is copied from the app's assets
 * into the app's database directory. The constructor opens the local copy read-write, copying it
 * first when absent, and copies again and retries once if opening fails. queryCityCode then reads
 * through the open handle, and close releases it. If every attempt fails, the handle stays null
 * and queries return an empty string.
 */
package com.common.dev.weather;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.common.dev.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CityCodeDatabase {

	/**
	 * Null when opening failed in the constructor; queryCityCode checks this before querying.
	 */
	private SQLiteDatabase database;

	public CityCodeDatabase(Context context) {
		try {
			// The inner catch overwrites an unreadable existing file from assets and retries; the
			// outer catch stops a failed retry from escaping the constructor.
			try {
				if (context.getDatabasePath("weather3_total.db").exists()) {
					database = SQLiteDatabase.openDatabase(context
							.getDatabasePath("weather3_total.db")
							.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
				} else {
					copyDatabase(context);
					database = SQLiteDatabase.openDatabase(context
							.getDatabasePath("weather3_total.db")
							.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
				}
			} catch (Throwable e) {
				// Opening failed: copy the bundled database again and retry
				copyDatabase(context);
				database = SQLiteDatabase.openDatabase(context
						.getDatabasePath("weather3_total.db")
						.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void copyDatabase(Context context) {
		FileOutputStream out = null;
		InputStream inputStream = null;
		try {
			byte[] b = new byte[1024];
			int len = 0;

			File f = context.getDatabasePath("weather3_total.db");
			// The empty file is created only when the directory is missing; otherwise
			// FileOutputStream creates or truncates it.
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
				f.createNewFile();
			}
			out = new FileOutputStream(f);

			inputStream = context.getAssets().open("weather3_total.db");
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((len = inputStream.read(b)) != -1) {
				out.write(b, 0, len);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			AppUtils.closeQuietly(out);
			AppUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * Returns the code of the first row, ordered by _id, whose city_name equals cityName exactly,
	 * or an empty string when there is no match, no database or any error.
	 */
	public String queryCityCode(String cityName) {
		String result = "";
		Cursor cursor = null;
		if (database == null) {
			return result;
		}
		try {
			cursor = database.query("citys_code", null,
					"city_name=?", new String[] { cityName }, null, null,
					"_id");

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex("code"));
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public void close() {
		if (database != null) {
			database.close();
		}
	}
}
