/*
 * Serves files of the app's cache folder to other apps, by a content URI whose last path segment
 * is the file name. openFile, getType and query each take only that segment and look it up under
 * getCacheDir, so any other part of the path is ignored. openFile hands out a read-only
 * descriptor, getType maps the extension to a MIME type, and query returns the one-row
 * name-and-size table that share targets read. insert, update and delete change nothing.
 */
package com.sylavo.app.appaconnect;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files of the cache folder read-only, by the file name that the URI carries:
 * content://{@link SystemReference#getProviderAuthority()}/name.
 */
public class CacheFileProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // No setup is needed here, because the context is only read when a file is asked for.
        return true;
    }

    private File getFile(Uri uri) {
        return new File(getContext().getCacheDir(), uri.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // The text after the last dot is the extension, so "log.csv" looks up "csv". A name with
        // no dot gives lastIndexOf -1, and the whole name is looked up.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Receivers of ACTION_SEND ask for the name and size of the stream.
        File file = getFile(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // A single row holds the file's name and its length in bytes. A file that does not exist
        // still gives a row, with length 0.
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing can be written through this provider; null reports that no row was inserted.
        return null;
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
