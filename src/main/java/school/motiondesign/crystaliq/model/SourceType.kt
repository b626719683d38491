/*
 * Enumerates the three kinds of input source: photo, video and camera.
 */
package school.motiondesign.crystaliq.model

enum class SourceType {
    PHOTO, VIDEO, CAMERA,
}
