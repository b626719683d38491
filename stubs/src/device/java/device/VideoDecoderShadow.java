// Stand-in for the video decoder behind MediaMetadataRetriever: a library video's metadata and a frame for any time and size.
package device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * For a video that is not in the library, Robolectric's registrations answer.
 */
@Implements(MediaMetadataRetriever.class)
public class VideoDecoderShadow extends ShadowMediaMetadataRetriever {
    private Device.Media video;

    @Implementation
    @Override
    protected void setDataSource(final Context context, final Uri uri) {
        super.setDataSource(context, uri);
        video = Device.video(uri.getPath());
    }

    /** Duration, width, height and rotation; the has-audio key only when the video has audio. */
    @Implementation
    @Override
    protected String extractMetadata(final int keyCode) {
        if (video == null) return super.extractMetadata(keyCode);
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION: return String.valueOf(video.durationMs);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH: return String.valueOf(video.width);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT: return String.valueOf(video.height);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION: return String.valueOf(video.rotation);
            case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO: return video.hasAudio ? "yes" : null;
            default: return null;
        }
    }

    /** The frame fitted into the size with the video's aspect ratio, in one colour that follows the time. */
    @Implementation
    @Override
    protected Bitmap getScaledFrameAtTime(final long timeUs, final int option, final int dstWidth, final int dstHeight) {
        if (video == null) return super.getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
        final float scale = Math.min((float) dstWidth / video.width, (float) dstHeight / video.height);
        final Bitmap frame = Bitmap.createBitmap(Math.max(1, Math.round(video.width * scale)),
                Math.max(1, Math.round(video.height * scale)), Bitmap.Config.ARGB_8888);
        final int shade = (int) (timeUs / 1000 / Device.FRAME_MS % 256);
        frame.eraseColor(Color.rgb(shade, 255 - shade, 128));
        return frame;
    }
}
