package cl.gotcha;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;

/**
 * Test stand-in for the phone's storage provider: shows the folders under {@link #base} as
 * document trees, each document id being a path relative to it. Answers the rows DocumentFile
 * asks of a tree: a document's and its children's.
 */
public class TreeProvider extends ContentProvider {

    static final String AUTHORITY = "cl.gotcha.test.documents";
    /**
     * Static because the provider instance is created by Robolectric. Tests set it before
     * registering the provider.
     */
    static File base;

    /**
     * The folder's path relative to base is the document id.
     */
    static Uri treeUri(String folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Columns come back in the order the caller asked for them.
        MatrixCursor cursor = new MatrixCursor(projection);
        String id = DocumentsContract.getDocumentId(uri);
        File file = new File(base, id);
        // Children queries end in "children". Child ids are joined with "/" so they stay paths
        // under base.
        if (uri.getLastPathSegment().equals("children")) {
            for (String child : file.list())
                addRow(cursor, projection, id + "/" + child);
        } else if (file.exists()) {
            addRow(cursor, projection, id);
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String[] projection, String id) {
        File file = new File(base, id);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            if (column.equals(Document.COLUMN_DOCUMENT_ID))
                row.add(id);
            else if (column.equals(Document.COLUMN_DISPLAY_NAME))
                row.add(file.getName());
            else if (column.equals(Document.COLUMN_MIME_TYPE))
                row.add(file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            else
                row.add(null);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Only queries are answered; the other operations do nothing.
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
