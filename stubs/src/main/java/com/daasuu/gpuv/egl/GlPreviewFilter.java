// Replacement for the vendored video library's preview pass (not served by any registry): draws the external OES
// texture of a SurfaceTexture with the MVP matrix and the SurfaceTexture's transform.
package com.daasuu.gpuv.egl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.daasuu.gpuv.egl.filter.GlFilter;

public class GlPreviewFilter extends GlFilter {
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "uniform float uCRatio;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying highp vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "vec4 scaledPos = aPosition;\n" +
            "scaledPos.x = scaledPos.x * uCRatio;\n" +
            "gl_Position = uMVPMatrix * scaledPos;\n" +
            "vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_EXTERNAL =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying highp vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES " + DEFAULT_UNIFORM_SAMPLER + ";\n" +
            "void main() {\n" +
            "gl_FragColor = texture2D(" + DEFAULT_UNIFORM_SAMPLER + ", vTextureCoord);\n" +
            "}\n";

    private final int texTarget;

    public GlPreviewFilter(final int texTarget) {
        super(VERTEX_SHADER, texTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES ? FRAGMENT_SHADER_EXTERNAL : DEFAULT_FRAGMENT_SHADER);
        this.texTarget = texTarget;
    }

    /**
     * aspectRatio scales x before the MVP matrix; 1 keeps the quad as it is.
     */
    public void draw(final int texName, final float[] mvpMatrix, final float[] stMatrix, final float aspectRatio) {
        useProgram();

        GLES20.glUniformMatrix4fv(getHandle("uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(getHandle("uSTMatrix"), 1, false, stMatrix, 0);
        GLES20.glUniform1f(getHandle("uCRatio"), aspectRatio);

        drawQuad(texTarget, texName);
    }
}
