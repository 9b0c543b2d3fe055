// Stand-in for androidx.core.content.FileProvider: serves files under getFilesDir() as
// content://<authority>/files/<relative path>; only the members this app calls.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class FileProvider extends ContentProvider {
    private static final String ROOT = "files";

    /**
     * The library maps files through the paths declared in its XML metadata; this stub ignores
     * that and always uses a files root under getFilesDir().
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = relativePath(context.getFilesDir(), file);
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + ROOT + "/" + Uri.encode(path, "/")).build();
    }

    // The path of file below root, or IllegalArgumentException when it is not below it.
    private static String relativePath(File root, File file) {
        try {
            String rootPath = root.getCanonicalPath() + "/";
            String path = file.getCanonicalPath();
            if (!path.startsWith(rootPath)) {
                throw new IllegalArgumentException("Not under " + rootPath + ": " + path);
            }
            return path.substring(rootPath.length());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // The file a content Uri names; "..", which would leave the files dir, is rejected.
    private File fileFor(Uri uri) {
        String path = uri.getPath();
        String prefix = "/" + ROOT + "/";
        if (path == null || !path.startsWith(prefix)) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        File root = getContext().getFilesDir();
        File file = new File(root, path.substring(prefix.length()));
        relativePath(root, file);
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return fileFor(uri).getName().endsWith(".m4a") ? "audio/mp4" : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file = fileFor(uri);
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        ArrayList<String> columns = new ArrayList<>();
        ArrayList<Object> values = new ArrayList<>();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns.add(column);
                values.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns.add(column);
                values.add(file.length());
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
        cursor.addRow(values.toArray());
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The library's delete removes the file and returns 1 or 0; this stub throws instead.
        throw new UnsupportedOperationException("No external deletes");
    }
}
