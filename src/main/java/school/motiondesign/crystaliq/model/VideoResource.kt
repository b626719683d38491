/*
 * A source resource that points at a video file URI, with a looping flag.
 */
package school.motiondesign.crystaliq.model

import android.net.Uri

data class VideoResource(val fileUri:Uri, val loopVideo:Boolean) : SourceResource
