/*
 * Pairs a source bitmap with its crop parameters and an EXIF rotation that defaults to 0.
 */
package school.motiondesign.crystaliq.model

import android.graphics.Bitmap

data class BitmapResource(
    val bitmap: Bitmap,
    val cropParameters: CropParameters,
    val exifRotation: Int = 0
) : SourceResource
