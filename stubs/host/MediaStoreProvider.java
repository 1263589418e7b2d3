// Stand-in for Android's media provider (authority "media"), which does not run under Robolectric.
// It answers the MediaStore.Audio calls that the app makes (query, update, insert, the type and
// the file of a row) from an SQLite table that holds the mp3 files under external storage.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT,"
				+ " _size INTEGER, mime_type TEXT, title TEXT, artist TEXT, album TEXT, duration INTEGER,"
				+ " is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
				+ " is_notification INTEGER DEFAULT 0)");
		return true;
	}

	/** Adds the mp3 files of external storage that the table doesn't hold yet, as a media scan would. */
	private void scan(File dir) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) {
				scan(f);
			} else if (f.getName().toLowerCase().endsWith(".mp3")) {
				ContentValues v = new ContentValues();
				v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
				v.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
				v.put(MediaStore.MediaColumns.SIZE, f.length());
				v.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
				db.insertWithOnConflict("audio", null, v, SQLiteDatabase.CONFLICT_IGNORE);
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		scan(Environment.getExternalStorageDirectory());
		return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("audio", null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("audio", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("audio", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return "audio/mpeg";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = db.query("audio", new String[] { "_data" }, "_id = ?",
				new String[] { uri.getLastPathSegment() }, null, null, null);
		try {
			if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			c.close();
		}
	}
}
