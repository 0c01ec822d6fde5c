/*
 * Backs media-store inserts with files in a temporary directory. insert hands out increasing ids
 * appended to the given uri, and openFile maps a uri's last path segment to a file of that name. A
 * caller therefore inserts first to get a uri, then opens it for writing, which creates the file.
 * update always reports one row, query returns null, delete reports zero, and every uri has the
 * type image/jpeg.
 */
package au.com.ralnovel;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/** The device's media store for tests: keeps each inserted item as a file. */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Created once per provider in onCreate; every opened uri resolves to a file in this
     * directory.
     */
    private File dir;
    /**
     * Pre-incremented in insert, so the first id is 1 and ids are never reused.
     */
    private long lastId;

    @Override
    public boolean onCreate() {
        try {
            dir = Files.createTempDirectory("media").toFile();
        } catch (IOException e) {
            // A failure to create the directory fails provider creation rather than leaving dir
            // null.
            throw new IllegalStateException(e);
        }
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, ++lastId);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns the mode string into open flags; a write mode creates the file, while a
        // read of a uri never written throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }
}
