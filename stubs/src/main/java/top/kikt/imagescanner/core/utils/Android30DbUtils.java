// Replacement for photo_manager's cursor helpers (not served by any registry): reads a named column of the
// cursor's current row.
package top.kikt.imagescanner.core.utils;

import android.database.Cursor;

public final class Android30DbUtils {
    private Android30DbUtils() {
    }

    public static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    public static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }
}
