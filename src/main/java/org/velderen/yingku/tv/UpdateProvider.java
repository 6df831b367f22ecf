/*
 * Serves the verified candidate.apk from cache/updates as a read-only content URI, for example to
 * a package installer. Only the authority <package>.updates with the path /candidate.apk and no
 * query is accepted; anything else, or a missing file, gives FileNotFoundException. query reports
 * a fixed display name and the real size, and every write operation throws.
 */
package org.velderen.yingku.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class UpdateProvider extends ContentProvider {

    File file(Uri uri) throws FileNotFoundException {
        try {
            // A null authority makes this throw; the catch below turns it, like every other
            // failure, into FileNotFoundException.
            if (!uri.getAuthority().equals(getContext().getPackageName() + ".updates") ||
                    !"/candidate.apk".equals(uri.getPath()) || uri.getQuery() != null) throw new IOException();
            File directory = new File(getContext().getCacheDir().getCanonicalFile(), "updates");
            File file = new File(directory, "candidate.apk");
            // Rejects a symbolic-link candidate. isFile is false once UpdateClient deletes a
            // failed candidate, so nothing is served then.
            if (!file.getCanonicalFile().equals(file) || !file.isFile()) throw new IOException();
            return file;
        } catch (Exception error) {
            throw new FileNotFoundException("Verified update package unavailable");
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw" and "rwt" are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] values, String order) {
        try {
            File file = file(uri);
            // A null projection gets the two columns installers usually ask for.
            if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor result = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int index = 0; index < columns.length; index++)
                row[index] = columns[index].equals(OpenableColumns.DISPLAY_NAME) ? "yingku-tv-update.apk" :
                        columns[index].equals(OpenableColumns.SIZE) ? file.length() : null;
            result.addRow(row);
            return result;
        } catch (FileNotFoundException error) {
            // An invalid URI or missing file returns null instead of throwing from query.
            return null;
        }
    }

    /**
     * Returns the APK MIME type for any URI without checking it.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override public int delete(Uri uri, String selection, String[] values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }
}
