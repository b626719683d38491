/*
 * Picks the Renderer for a source type and passes the texture entry, size and message callback
 * through.
 */
package school.motiondesign.crystaliq.rendering

import io.flutter.view.TextureRegistry
import school.motiondesign.crystaliq.model.SourceType

class RendererFactory {
    fun getRenderer(
        sourceType: SourceType,
        textureEntry: TextureRegistry.SurfaceTextureEntry,
        width: Int,
        height: Int,
        sendMessage: (message: String) -> Unit
    ): Renderer {
        return when (sourceType) {
            SourceType.PHOTO -> ImageRenderer(
                textureEntry,
                width,
                height,
                sendMessage,
            )
            // Only PHOTO has a renderer; VIDEO and CAMERA throw NotImplementedError when asked.
            SourceType.VIDEO -> throw NotImplementedError()
            SourceType.CAMERA -> throw NotImplementedError()
        }
    }
}
