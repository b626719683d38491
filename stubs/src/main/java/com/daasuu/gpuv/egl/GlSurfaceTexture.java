// Replacement for the vendored video library's SurfaceTexture wrapper (not served by any registry): the external
// OES texture that a decoder or player writes frames into.
package com.daasuu.gpuv.egl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;

public class GlSurfaceTexture {
    private final SurfaceTexture surfaceTexture;

    public GlSurfaceTexture(final int texName) {
        surfaceTexture = new SurfaceTexture(texName);
    }

    public void setOnFrameAvailableListener(final SurfaceTexture.OnFrameAvailableListener listener) {
        surfaceTexture.setOnFrameAvailableListener(listener);
    }

    public int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void updateTexImage() {
        surfaceTexture.updateTexImage();
    }

    public void getTransformMatrix(final float[] mtx) {
        surfaceTexture.getTransformMatrix(mtx);
    }

    public void release() {
        surfaceTexture.release();
    }
}
