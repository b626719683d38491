/*
 * Wraps GlFilter together with a mutable FilterEntity of preset parameters. By default the vertex
 * shader passes position and texture coordinates through, and the fragment shader samples sTexture
 * unchanged, so a plain instance copies its input.
 */
package school.motiondesign.crystaliq.filters

import com.daasuu.gpuv.egl.filter.GlFilter

import school.motiondesign.crystaliq.model.FilterEntity

open class CrystaliqFilter(
        var properties: FilterEntity,
        vertexShader: String = "attribute highp vec4 aPosition;\nattribute highp vec4 aTextureCoord;\nvarying highp vec2 vTextureCoord;\nvoid main() {\ngl_Position = aPosition;\nvTextureCoord = aTextureCoord.xy;\n}\n",
        fragmentShader: String = "precision mediump float;\nvarying highp vec2 vTextureCoord;\nuniform lowp sampler2D sTexture;\nvoid main() {\ngl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n"
): GlFilter(vertexShader, fragmentShader)
