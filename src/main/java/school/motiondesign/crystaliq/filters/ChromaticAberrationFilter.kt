package school.motiondesign.crystaliq.filters

import android.opengl.GLES20

import school.motiondesign.crystaliq.model.FilterEntity

/**
 * Splits red and blue away from green along the line from the frame's middle, by the "aberration"
 * effect (missing counts as 0): at 1 they sit 10% of that distance apart on either side. 0 copies
 * the frame.
 */
class ChromaticAberrationFilter(properties: FilterEntity) : CrystaliqFilter(properties, fragmentShader = FRAGMENT_SHADER) {

    companion object {
        private const val FRAGMENT_SHADER = """
precision mediump float;
varying highp vec2 vTextureCoord;
uniform lowp sampler2D sTexture;
uniform float uAberration;
void main() {
    vec2 shift = (vTextureCoord - 0.5) * uAberration * 0.1;
    vec4 color = texture2D(sTexture, vTextureCoord);
    color.r = texture2D(sTexture, vTextureCoord + shift).r;
    color.b = texture2D(sTexture, vTextureCoord - shift).b;
    gl_FragColor = color;
}
"""
    }

    override fun onDraw() {
        GLES20.glUniform1f(getHandle("uAberration"), properties.effects["aberration"]?.value ?: 0f)
    }
}
