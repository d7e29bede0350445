/*
 * A ContentProvider backed by one in-memory SQLite table of image rows; each row holds album
 * fields, a file path and an orientation that defaults to 0. Tests add rows with add and read them
 * back through query, which also accepts a uri ending in a row id. openFile finds the row's path
 * through query and opens that file read-only.
 */
package net.zalsano.photoinframe;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** The device's gallery for the tests: image rows in SQLite, each naming a file that the test wrote. */
public class FakeMediaStore extends ContentProvider {
    /**
     * Set in onCreate, so add, query, insert and openFile all need the provider to have been
     * created first.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id TEXT, bucket_display_name TEXT,"
                + " _data TEXT, orientation INTEGER DEFAULT 0)");
        return true;
    }

    long add(String album, File file) {
        ContentValues values = new ContentValues();
        // bucket_id is the hash of the album name, so rows of the same album share it; a null
        // album is hashed as the string "null".
        values.put("bucket_id", String.valueOf(album).hashCode());
        values.put("bucket_display_name", album);
        values.put("_data", file.getAbsolutePath());
        return db.insert("images", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A last segment made only of digits, such as images/7, replaces any given selection with
        // a match on _id, so callers can address one row by uri alone.
        if (uri.getLastPathSegment().matches("\\d+")) {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[]{"_data"}, null, null, null);
        // A uri that matches no row ends in FileNotFoundException naming the uri.
        if (!cursor.moveToFirst()) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(cursor.getString(0));
        cursor.close();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("images", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
