/*
 * Exposes a single cached update package to other apps through a content Uri, read-only. apkFile
 * is the one place that fixes the file's location, so any code that writes the download and
 * openFile agree on the path. Every Uri resolves to that same file, and getType always reports the
 * Android package MIME type. The query, insert, delete and update operations store and return
 * nothing.
 */
package cc.cccc5678.kefu;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the downloaded update from cache, read-only, as a content:// Uri.
 */
public class ApkProvider extends ContentProvider {

    static File apkFile(Context ctx) {
        return new File(new File(ctx.getCacheDir(), "update"), "update.apk");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode containing "w", such as "w", "rw" or "rwt", is refused, so the file can only
        // ever be opened for reading.
        if (mode != null && mode.contains("w"))
            throw new FileNotFoundException("read only");
        File f = apkFile(getContext());
        // A missing file, or a directory at that path, fails the open with FileNotFoundException
        // instead of returning a descriptor.
        if (!f.isFile()) throw new FileNotFoundException("no update");
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
