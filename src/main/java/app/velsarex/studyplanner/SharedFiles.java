/*
 * Serves files from a "shared" subdirectory of the app cache through a read-only content provider.
 * dir() creates and returns that directory, so code that writes files there and the provider's
 * lookups agree on one location. file() turns a URI's last path segment into a file in that
 * directory, and openFile and query both go through it. Insert, delete and update change nothing
 * and report no rows.
 */
package app.velsarex.studyplanner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;

/**
 * Hands generated PNGs to the system share sheet.
 *
 * It exposes nothing but files put by name in one cache directory, read-only.
 */
public class SharedFiles extends ContentProvider {

    static final String AUTHORITY = "app.velsarex.studyplanner.files";

    static File dir(Context c) {
        File d = new File(c.getCacheDir(), "shared");
        // The directory is recreated on every call, so lookups still work after the cache has been
        // cleared.
        d.mkdirs();
        return d;
    }

    private File file(Uri u) throws java.io.FileNotFoundException {
        String name = u.getLastPathSegment();
        // A null name, or one containing a slash or "..", is refused, so a name can only pick a
        // file directly inside the shared directory.
        if (name == null || name.contains("/") || name.contains(".."))
            throw new java.io.FileNotFoundException();
        File f = new File(dir(getContext()), name);
        // A missing file raises FileNotFoundException, which openFile passes on and query turns
        // into a null cursor.
        if (!f.exists()) throw new java.io.FileNotFoundException(name);
        return f;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
        return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        try {
            File f = file(u);
            // The requested projection is ignored; one row with display name and size is always
            // returned.
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (java.io.FileNotFoundException e) {
            return null;
        }
    }

    @Override public String getType(Uri u) {
        String n = u.getLastPathSegment();
        // The type comes from the name alone, without checking the file exists: "chart.png" gives
        // image/png, anything else application/octet-stream.
        return n != null && n.endsWith(".png") ? "image/png" : "application/octet-stream";
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
