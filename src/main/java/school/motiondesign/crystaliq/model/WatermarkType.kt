/*
 * Watermark kinds in small, medium and large image and video sizes, each with an integer code.
 */
package school.motiondesign.crystaliq.model

enum class WatermarkType(val value:Int) {
    NONE(0),
    IMAGE_SMALL(1), IMAGE_MEDIUM(2), IMAGE_LARGE(3),
    VIDEO_SMALL(4), VIDEO_MEDIUM(5), VIDEO_LARGE(6);

    companion object {
        /**
         * Unknown codes, for example 7, fall back to NONE.
         */
        fun valueOf(value:Int):WatermarkType {
            return values().find { it.value == value } ?: NONE
        }
    }
}
