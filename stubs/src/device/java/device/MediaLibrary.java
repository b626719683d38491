// Stand-in for the device's media library (MediaStore, authority "media"): serves the rows of the photos and videos added through Device.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Answers queries on the images, video and files tables with the columns _id, _data, width, height, orientation
 * and duration, for the selection "_id = ?" or all rows.
 */
public class MediaLibrary extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "_data", "width", "height", "orientation", "duration"};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
                        final String sortOrder) {
        final String[] columns = projection != null ? projection : COLUMNS;
        final MatrixCursor cursor = new MatrixCursor(columns);
        final String table = uri.getPathSegments().get(1);
        for (final Device.Media media : Device.library.values()) {
            final boolean inTable = table.equals("file") || table.equals(media.isVideo ? "video" : "images");
            // Any non-null selection is read as an id match on selectionArgs[0] and sortOrder is
            // ignored; MediaStore evaluates both.
            if (!inTable || selection != null && !media.id.equals(selectionArgs[0])) continue;
            final MatrixCursor.RowBuilder row = cursor.newRow();
            for (final String column : columns) {
                switch (column) {
                    case "_id": row.add(Long.parseLong(media.id)); break;
                    case "_data": row.add(media.path); break;
                    case "width": row.add(media.width); break;
                    case "height": row.add(media.height); break;
                    case "orientation": row.add(media.rotation); break;
                    case "duration": row.add(media.isVideo ? media.durationMs : null); break;
                    default: row.add(null);
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // Writes throw in this stub; MediaStore accepts inserts, updates and deletes.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
