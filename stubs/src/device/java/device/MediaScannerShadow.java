// Stand-in for the media scanner: each scanned file is reported done at once with a content Uri of the files table.
package device;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.util.concurrent.atomic.AtomicLong;

@Implements(MediaScannerConnection.class)
public class MediaScannerShadow extends ShadowMediaScannerConnection {
    private static final AtomicLong nextId = new AtomicLong(1000);

    @Implementation
    protected static void scanFile(final Context context, final String[] paths, final String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        if (callback == null) return;
        for (final String path : paths) {
            // Each path is reported done at once on the calling thread with a new id; the real
            // scanner answers later.
            callback.onScanCompleted(path,
                    ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), nextId.getAndIncrement()));
        }
    }
}
