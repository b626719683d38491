// Replacement for the vendored video library's decoder output (not served by any registry): a Surface that a
// decoder renders into, drawn through a GlFilter with rotation and fill mode into the current EGL surface.
package com.daasuu.gpuv.composer;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Size;
import android.view.Surface;

import com.daasuu.gpuv.egl.EglUtil;
import com.daasuu.gpuv.egl.GlFramebufferObject;
import com.daasuu.gpuv.egl.GlPreviewFilter;
import com.daasuu.gpuv.egl.GlSurfaceTexture;
import com.daasuu.gpuv.egl.filter.GlFilter;

public class DecoderSurface {
    private static final long FRAME_TIMEOUT_MS = 10000;

    private final Object frameSyncObject = new Object();
    private boolean frameAvailable;

    private final GlFilter filter;
    private GlFilter normalShader;
    private GlPreviewFilter previewFilter;
    private GlSurfaceTexture previewTexture;
    private GlFramebufferObject framebufferObject;
    private GlFramebufferObject filterFramebufferObject;
    private Surface surface;
    private int texName;

    private Size inputResolution;
    private Size outputResolution;
    private FillMode fillMode = FillMode.PRESERVE_ASPECT_FIT;
    private Rotation rotation = Rotation.NORMAL;

    private final float[] MVPMatrix = new float[16];
    private final float[] ProjMatrix = new float[16];
    private final float[] VMatrix = new float[16];
    private final float[] STMatrix = new float[16];

    /**
     * The EGL context that draws must be current: its GL objects are made here.
     */
    public DecoderSurface(final GlFilter filter) {
        this.filter = filter;
        setup();
    }

    private void setup() {
        filter.setup();
        normalShader = new GlFilter();
        normalShader.setup();
        framebufferObject = new GlFramebufferObject();
        filterFramebufferObject = new GlFramebufferObject();

        final int[] args = new int[1];
        GLES20.glGenTextures(args.length, args, 0);
        texName = args[0];

        previewTexture = new GlSurfaceTexture(texName);
        previewTexture.setOnFrameAvailableListener(surfaceTexture -> {
            synchronized (frameSyncObject) {
                frameAvailable = true;
                frameSyncObject.notifyAll();
            }
        });
        surface = new Surface(previewTexture.getSurfaceTexture());

        GLES20.glBindTexture(previewTexture.getTextureTarget(), texName);
        EglUtil.setupSampler(previewTexture.getTextureTarget(), GLES20.GL_LINEAR, GLES20.GL_NEAREST);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        previewFilter = new GlPreviewFilter(previewTexture.getTextureTarget());
        previewFilter.setup();

        Matrix.setLookAtM(VMatrix, 0, 0.0f, 0.0f, 5.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
    }

    public Surface getSurface() {
        return surface;
    }

    public void setRotation(final Rotation rotation) {
        this.rotation = rotation;
    }

    public void setOutputResolution(final Size resolution) {
        this.outputResolution = resolution;
    }

    public void setInputResolution(final Size resolution) {
        this.inputResolution = resolution;
    }

    public void setFillMode(final FillMode fillMode) {
        this.fillMode = fillMode;
    }

    /**
     * Sizes the framebuffers and filters to the output; the resolutions must be set first.
     */
    public void completeParams() {
        final int width = outputResolution.getWidth();
        final int height = outputResolution.getHeight();
        framebufferObject.setup(width, height);
        filterFramebufferObject.setup(width, height);
        normalShader.setFrameSize(width, height);
        previewFilter.setFrameSize(width, height);
        filter.setFrameSize(width, height);
        Matrix.orthoM(ProjMatrix, 0, -1, 1, -1, 1, 1, 10);
    }

    public int getMaxTextureSize() {
        final int[] maxSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    /**
     * Waits for the frame that the decoder released for rendering and latches it; throws when none comes.
     */
    public void awaitNewImage() {
        synchronized (frameSyncObject) {
            final long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!frameAvailable) {
                final long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new RuntimeException("frame wait timed out");
                }
                try {
                    frameSyncObject.wait(left);
                } catch (final InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            frameAvailable = false;
        }
        previewTexture.updateTexImage();
        previewTexture.getTransformMatrix(STMatrix);
    }

    /**
     * Draws the latched frame, turned and fitted, through the filter into the current EGL surface.
     */
    public void drawImage() {
        final int width = outputResolution.getWidth();
        final int height = outputResolution.getHeight();

        filterFramebufferObject.enable();
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Only PRESERVE_ASPECT_FIT is scaled here; any other mode draws at 1 by 1, whereas the
        // library also scales the crop and custom fill modes.
        final float[] scale = fillMode == FillMode.PRESERVE_ASPECT_FIT
                ? FillMode.getScaleAspectFit(rotation.getRotation(), inputResolution.getWidth(), inputResolution.getHeight(), width, height)
                : new float[]{1, 1};
        Matrix.multiplyMM(MVPMatrix, 0, ProjMatrix, 0, VMatrix, 0);
        Matrix.scaleM(MVPMatrix, 0, scale[0], scale[1], 1);
        // This stub applies no horizontal or vertical flip, which the library's decoder surface
        // supports.
        Matrix.rotateM(MVPMatrix, 0, -rotation.getRotation(), 0.f, 0.f, 1.f);
        previewFilter.draw(texName, MVPMatrix, STMatrix, 1f);

        framebufferObject.enable();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        filter.draw(filterFramebufferObject.getTexName(), framebufferObject);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        normalShader.draw(framebufferObject.getTexName(), null);
    }

    public void release() {
        if (surface != null) surface.release();
        if (previewTexture != null) previewTexture.release();
        surface = null;
        previewTexture = null;
        GLES20.glDeleteTextures(1, new int[]{texName}, 0);
        filter.release();
        normalShader.release();
        previewFilter.release();
        framebufferObject.release();
        filterFramebufferObject.release();
    }
}
