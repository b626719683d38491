package school.motiondesign.crystaliq.filters.lens

import android.opengl.GLES20
import android.util.Log
import com.daasuu.gpuv.egl.EglUtil
import com.daasuu.gpuv.egl.GlFramebufferObject
import com.daasuu.gpuv.egl.filter.GlFilter

import kotlin.math.max
import kotlin.math.min

import school.motiondesign.crystaliq.filters.CrystaliqFilter
import school.motiondesign.crystaliq.model.FilterEntity

/**
 * Draws the source unchanged, then every facet of structure over it with GL_TRIANGLES, each showing
 * the source at its own place plus the facet's offset: "displace" × LensPolygon.displacement plus
 * "parallax" × LensPolygon.position (structure units), with "blur" (structure units) softening
 * toward its edges. The structure sits at properties.centerX/centerY (fractions of the frame from
 * its top-left), is scaled by properties.zoom × structure.scale and turned by properties.rotation
 * (radians, counter-clockwise); 14 units span the frame's longer side at zoom 1.
 */
class FractalLensFilter(properties: FilterEntity, val structure: LensStructure) : CrystaliqFilter(properties, VERTEX_SHADER, FRAGMENT_SHADER) {

    companion object {
        private const val TAG = "FractalLensFilter"
        private const val UNITS = 14f
        private const val STRIDE = 12

        // Places structure units on the frame; every facet carries its offset and blur settings.
        private const val VERTEX_SHADER = """
attribute vec2 aPosition;
attribute vec4 aGradient;
attribute vec4 aFacet;
attribute vec2 aKernel;
uniform vec2 uCenter;
uniform vec2 uUnit;
uniform float uZoom;
uniform float uRotation;
uniform vec3 uEffects;
varying highp vec2 vTextureCoord;
varying vec2 vReach;
varying vec4 vGradient;
varying vec2 vKernel;
vec2 place(vec2 p) {
    float c = cos(uRotation);
    float s = sin(uRotation);
    return vec2(c * p.x - s * p.y, s * p.x + c * p.y) * uZoom * uUnit;
}
void main() {
    vec2 position = uCenter + place(aPosition);
    gl_Position = vec4(position, 0.0, 1.0);
    vec2 offset = place(uEffects.x * aFacet.xy + uEffects.y * aFacet.zw);
    vTextureCoord = (position + offset) * 0.5 + 0.5;
    vReach = uEffects.z * uZoom * uUnit * 0.5;
    vGradient = aGradient;
    vKernel = aKernel;
}
"""

        // The blur reach grows from 0 in the facet's middle band to full at its edges; taps on two
        // rings of vKernel.x points each.
        private const val FRAGMENT_SHADER = """
precision mediump float;
varying highp vec2 vTextureCoord;
varying vec2 vReach;
varying vec4 vGradient;
varying vec2 vKernel;
uniform lowp sampler2D sTexture;
void main() {
    float middle = 2.0 * min(min(vGradient.x, vGradient.y), min(vGradient.z, vGradient.w));
    vec2 reach = vReach * (1.0 - clamp(middle * vKernel.y, 0.0, 1.0));
    vec4 sum = texture2D(sTexture, vTextureCoord);
    for (int i = 0; i < 8; i++) {
        if (float(i) >= vKernel.x) break;
        float angle = 6.2831853 * float(i) / vKernel.x;
        vec2 tap = vec2(cos(angle), sin(angle)) * reach;
        sum += texture2D(sTexture, vTextureCoord + tap) + texture2D(sTexture, vTextureCoord + 0.5 * tap);
    }
    gl_FragColor = sum / (1.0 + 2.0 * min(vKernel.x, 8.0));
}
"""
    }

    private val background = GlFilter()

    /** Per vertex: x, y, four gradient values, displacement, position, edges, radius. */
    private val vertexData = structure.polygons.flatMap { polygon ->
        val facet = floatArrayOf(polygon.displacement.x, polygon.displacement.y, polygon.position.x, polygon.position.y,
            min(polygon.edges, 8).toFloat(), polygon.radius)
        polygon.triangles.toList().chunked(6).flatMap { it + facet.toList() }
    }.toFloatArray()

    private var vertexBuffer = 0

    override fun setup() {
        super.setup()
        background.setup()
        vertexBuffer = EglUtil.createBuffer(vertexData)
        Log.d(TAG, "setup: ${structure.polygons.size} polygons, ${vertexData.size / STRIDE} vertices")
    }

    override fun release() {
        background.release()
        GLES20.glDeleteBuffers(1, intArrayOf(vertexBuffer), 0)
        vertexBuffer = 0
        super.release()
    }

    override fun draw(texName: Int, fbo: GlFramebufferObject?) {
        background.draw(texName, fbo)
        useProgram()
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
        val attributes = listOf("aPosition" to 2, "aGradient" to 4, "aFacet" to 4, "aKernel" to 2)
        var offset = 0
        attributes.forEach { (name, size) ->
            GLES20.glEnableVertexAttribArray(getHandle(name))
            GLES20.glVertexAttribPointer(getHandle(name), size, GLES20.GL_FLOAT, false, STRIDE * FLOAT_SIZE_BYTES, offset * FLOAT_SIZE_BYTES)
            offset += size
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texName)
        GLES20.glUniform1i(getHandle(DEFAULT_UNIFORM_SAMPLER), 0)

        // Read on every draw: CrystaliqPreset swaps properties while a control is dragged.
        val longer = max(frameWidth, frameHeight).toFloat()
        GLES20.glUniform2f(getHandle("uCenter"), 2 * properties.centerX - 1, 1 - 2 * properties.centerY)
        GLES20.glUniform2f(getHandle("uUnit"), 2 * longer / UNITS / frameWidth, 2 * longer / UNITS / frameHeight)
        GLES20.glUniform1f(getHandle("uZoom"), properties.zoom * structure.scale)
        GLES20.glUniform1f(getHandle("uRotation"), properties.rotation)
        GLES20.glUniform3f(getHandle("uEffects"), effect("displace"), effect("parallax"), effect("blur"))

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexData.size / STRIDE)

        attributes.forEach { GLES20.glDisableVertexAttribArray(getHandle(it.first)) }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    private fun effect(id: String) = properties.effects[id]?.value ?: 0f
}
