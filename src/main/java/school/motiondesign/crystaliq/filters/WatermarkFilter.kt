package school.motiondesign.crystaliq.filters

import android.content.Context
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Log
import com.daasuu.gpuv.egl.EglUtil

import kotlin.math.min

import school.motiondesign.crystaliq.R
import school.motiondesign.crystaliq.model.FilterEntity
import school.motiondesign.crystaliq.model.WatermarkType

/**
 * Copies the frame and, unless properties.watermarkType is NONE, lays R.drawable.watermark over its
 * bottom-right corner, a margin of 3% of the shorter side away from the edges. The mark is 20%, 30%
 * or 40% of the shorter side wide for SMALL, MEDIUM or LARGE (IMAGE_ and VIDEO_ alike).
 */
class WatermarkFilter(properties: FilterEntity, private val context: Context) : CrystaliqFilter(properties, fragmentShader = FRAGMENT_SHADER) {

    companion object {
        private const val TAG = "WatermarkFilter"
        private const val MARGIN = 0.03f

        // uRect is the mark's left, bottom, width and height in texture coordinates; the mark is
        // premultiplied, and its first row is its top.
        private const val FRAGMENT_SHADER = """
precision mediump float;
varying highp vec2 vTextureCoord;
uniform lowp sampler2D sTexture;
uniform lowp sampler2D sWatermark;
uniform vec4 uRect;
uniform float uShow;
void main() {
    vec4 color = texture2D(sTexture, vTextureCoord);
    vec2 p = (vTextureCoord - uRect.xy) / uRect.zw;
    float inside = uShow * step(0.0, p.x) * step(p.x, 1.0) * step(0.0, p.y) * step(p.y, 1.0);
    vec4 mark = texture2D(sWatermark, vec2(p.x, 1.0 - p.y)) * inside;
    gl_FragColor = mark + color * (1.0 - mark.a);
}
"""
    }

    private var texture = 0
    private var markAspect = 1f

    override fun setup() {
        super.setup()
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.watermark)
        markAspect = bitmap.height.toFloat() / bitmap.width
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        texture = textures[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        EglUtil.setupSampler(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR, GLES20.GL_LINEAR)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        bitmap.recycle()
        Log.d(TAG, "setup: watermark texture = $texture")
    }

    override fun release() {
        GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
        texture = 0
        super.release()
    }

    override fun onDraw() {
        val share = when (properties.watermarkType) {
            WatermarkType.NONE -> 0f
            WatermarkType.IMAGE_SMALL, WatermarkType.VIDEO_SMALL -> 0.2f
            WatermarkType.IMAGE_MEDIUM, WatermarkType.VIDEO_MEDIUM -> 0.3f
            WatermarkType.IMAGE_LARGE, WatermarkType.VIDEO_LARGE -> 0.4f
        }
        val shorter = min(frameWidth, frameHeight).toFloat()
        val width = share * shorter
        val margin = MARGIN * shorter
        GLES20.glUniform4f(getHandle("uRect"), (frameWidth - margin - width) / frameWidth, margin / frameHeight,
            width / frameWidth, width * markAspect / frameHeight)
        GLES20.glUniform1f(getHandle("uShow"), if (share > 0f) 1f else 0f)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glUniform1i(getHandle("sWatermark"), 1)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    }
}
