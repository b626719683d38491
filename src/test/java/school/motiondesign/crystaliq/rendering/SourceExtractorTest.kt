/*
 * Checks SourceExtractor's resolution of sources to resources: bundled home images, library photos
 * scaled to the texture limit with their EXIF rotation, and video paths. A missing photo file and
 * a path with no prefix give a ResourceError instead of a throw.
 */
package school.motiondesign.crystaliq.rendering

import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import device.Device
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import school.motiondesign.crystaliq.R
import school.motiondesign.crystaliq.model.BitmapResource
import school.motiondesign.crystaliq.model.CropParameters
import school.motiondesign.crystaliq.model.ResourceError
import school.motiondesign.crystaliq.model.SourceType
import school.motiondesign.crystaliq.model.VideoResource

@RunWith(RobolectricTestRunner::class)
class SourceExtractorTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The crop covers the whole image and the texture limit is 4096.
     */
    private fun photo(id: String) =
        SourceExtractor().getSource(SourceType.PHOTO, id, CropParameters(0.0, 0.0, 1.0), 4096, context) as BitmapResource

    @Test
    fun homeImagesLibraryPhotosAndVideoPathsResolve() {
        for ((path, resId) in listOf("home/home_12.jpg" to R.drawable.home_12, "home/cry_chin_2.jpg" to R.drawable.cry_chin_2)) {
            // Each "home/" path decodes from the drawable whose name matches the file name.
            assertEquals(path, resId, shadowOf(photo(path).bitmap).createdFromResId)
        }
        // Past the texture limit the longer side becomes the limit and the aspect stays; EXIF rotations are mirrored.
        Device.setUp()
        val file = File(context.filesDir, "wide.jpg")
        // 5000×100 is wider than the 4096 limit.
        Device.addPhoto("1", file, 5000, 100)
        for ((orientation, rotation) in listOf(ExifInterface.ORIENTATION_UNDEFINED to 0, ExifInterface.ORIENTATION_ROTATE_90 to 270,
                ExifInterface.ORIENTATION_ROTATE_270 to 90, ExifInterface.ORIENTATION_ROTATE_180 to 180)) {
            // Rewrites the same file's orientation on each pass, so each pass reads fresh EXIF
            // data.
            ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation") }.saveAttributes()
            val resource = photo("1")
            // 100 × 4096 / 5000 = 81.92, which gives a height of 82; ROTATE_90 reports 270 and
            // ROTATE_270 reports 90.
            assertEquals(listOf(4096, 82, rotation), listOf(resource.bitmap.width, resource.bitmap.height, resource.exifRotation))
        }
        // A library row whose file can't be opened is an error, not a throw.
        file.delete()
        // The row still exists but its file is gone.
        assertTrue(SourceExtractor().getSource(SourceType.PHOTO, "1", CropParameters(0.0, 0.0, 1.0), 4096, context) is ResourceError)
        // "no_path" gives this error before the path function is used.
        assertEquals(ResourceError("Resource path is empty"), SourceExtractor().getVideoResource("no_path", false, context) { it })
        assertEquals(VideoResource(Uri.parse("asset:///flutter_assets/clip.mp4"), true),
            SourceExtractor().getVideoResource("asset/clip.mp4", true, context) { "flutter_assets/$it" })
    }
}
