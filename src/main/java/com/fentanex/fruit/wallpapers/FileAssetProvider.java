/*
 * Exposes the app's bundled assets through content URIs, where the URI path after its leading
 * slash names the asset file. onCreate stores the AssetManager that every open and query call
 * later uses. Both open methods return an asset descriptor from AssetManager.openFd, while query
 * builds a one-row metadata cursor with name, optional size, type and data columns. The type is
 * always reported as image/jpeg, and insert, update and delete change nothing.
 */
package com.fentanex.fruit.wallpapers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
    /**
     * Builds the localized error text with the URI filled in, using the application instance
     * rather than this provider's context.
     */
    private static String unableToOpenMessage(Uri uri) {
        Context context = AndromoApplication.getInstance();

        return context.getString(R.string.unable_to_open_file, uri);
    }

    /**
     * Set in onCreate, which the framework calls before any open or query call that reads it.
     */
    private AssetManager assets;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        assets = context.getAssets();

        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String filename = uri.getPath().substring(1); // Remove leading slash.

        if (filename == null) throw new FileNotFoundException(unableToOpenMessage(uri));

        // Any IOException from openFd, such as a missing asset, is rethrown as
        // FileNotFoundException, the only checked exception this method may declare.
        try { return assets.openFd(filename); }
        catch (IOException e) { throw new FileNotFoundException(unableToOpenMessage(uri)); }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Same lookup as openAssetFile; the MIME filter and options are ignored.
        String filename = uri.getPath().substring(1); // Remove leading slash.

        if (filename == null) throw new FileNotFoundException(unableToOpenMessage(uri));

        try { return assets.openFd(filename); }
        catch (IOException e) { throw new FileNotFoundException(unableToOpenMessage(uri)); }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String filename = uri.getPath().substring(1); // Remove leading slash.

        // Stays 0 if the asset cannot be opened, which drops the _size column below.
        long size = 0;

        if (filename != null) {
            try {
                // The descriptor is opened only to read its length and is closed right after.
                AssetFileDescriptor afd = assets.openFd(filename);

                if (afd != null) {
                    size = afd.getLength();
                    afd.close();
                }
            } catch (IOException e) {
                // Intentionally left blank
            }
        }

        // A 2048-byte asset yields four columns with _size 2048; an unreadable asset yields three
        // columns without _size.
        String[] columns = size == 0 ?
                new String[]{ OpenableColumns.DISPLAY_NAME, "mime_type", "_data" } :
                new String[]{ OpenableColumns.DISPLAY_NAME, "_size", "mime_type", "_data" };

        MatrixCursor cursor = new MatrixCursor(columns);
        // Display name and _data both carry the last path segment, so each value lines up with its
        // column from the same size check.
        cursor.addRow(size == 0 ?
                new Object[]{ uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() } :
                new Object[]{ uri.getLastPathSegment(), size, "image/jpeg", uri.getLastPathSegment() }
        );

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
