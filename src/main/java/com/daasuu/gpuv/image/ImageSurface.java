package com.daasuu.gpuv.image;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.daasuu.gpuv.composer.FillMode;
import com.daasuu.gpuv.egl.EglUtil;
import com.daasuu.gpuv.egl.GlFramebufferObject;
import com.daasuu.gpuv.egl.GlPreviewFilter;
import com.daasuu.gpuv.egl.filter.GlFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Draws a still photo into a width x height frame in two passes: the photo pass draws the placed photo into a
 * framebuffer, the frame pass draws that framebuffer through the filter (a plain copy without one) into
 * framebuffer 0. GPUImageRenderer, GPUImageEncoder and AnimationDecoderSurface share it, so all three place the
 * photo alike. GL calls take effect on the thread where its context is current.
 */
public class ImageSurface {
    private static final String TAG = "ImageSurface";

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    private final int width;
    private final int height;
    private int texName;

    private GlFilter filter;
    private GlFilter normalShader;
    private GlPreviewFilter photoFilter;
    private GlFramebufferObject framebufferObject;

    private final float[] MVPMatrix = new float[16];
    private final float[] STMatrix = new float[16];

    /**
     * Draws on the EGL context current on the calling thread, which stays the caller's.
     */
    public ImageSurface(final int width, final int height) {
        this.width = width;
        this.height = height;
        setup();
    }

    /**
     * Makes its own EGL context with a window surface on surfaceTexture, or with a width x height pbuffer when
     * surfaceTexture is null, and makes it current.
     */
    ImageSurface(final int width, final int height, final SurfaceTexture surfaceTexture) {
        this.width = width;
        this.height = height;
        eglSetup(surfaceTexture);
        makeCurrent();
        setup();
    }

    private void setup() {
        final int[] args = new int[1];
        GLES20.glGenTextures(args.length, args, 0);
        texName = args[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texName);
        EglUtil.setupSampler(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        photoFilter = new GlPreviewFilter(GLES20.GL_TEXTURE_2D);
        photoFilter.setup();
        photoFilter.setFrameSize(width, height);
        normalShader = new GlFilter();
        normalShader.setup();
        normalShader.setFrameSize(width, height);
        framebufferObject = new GlFramebufferObject();
        framebufferObject.setup(width, height);

        // Parts of the frame that the photo leaves uncovered stay opaque black.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    private void eglSetup(final SurfaceTexture surfaceTexture) {
        if ((eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)) == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }

        final int[] versions = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, versions, 0, versions, 1)) {
            eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        final int[] configAttribList = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, null != surfaceTexture ? EGL14.EGL_WINDOW_BIT : EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_NONE
        };
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] configNum = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, configAttribList, 0, configs, 0, configs.length, configNum, 0)) {
            throw new RuntimeException("unable to find RGBA8888 ES2 EGL config");
        }

        final int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        checkEglError("eglCreateContext");
        if (eglContext == null) {
            throw new RuntimeException("null context");
        }

        if (null != surfaceTexture) {
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surfaceTexture, new int[]{EGL14.EGL_NONE}, 0);
        } else {
            final int[] surfaceAttribs = {
                    EGL14.EGL_WIDTH, width,
                    EGL14.EGL_HEIGHT, height,
                    EGL14.EGL_NONE
            };
            eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0], surfaceAttribs, 0);
        }
        checkEglError("eglCreateSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
    }

    /**
     * Uploads the photo; its top row becomes texture row 0.
     */
    public void setBitmap(final Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texName);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Places the inputWidth x inputHeight photo: turned counter-clockwise by rotation degrees (0, 90, 180 or 270),
     * scaled to cover the frame with its aspect kept (CUSTOM) or to fit inside it (PRESERVE_ASPECT_FIT), then
     * scaled by scale about the centre and moved by offsetX and offsetY, fractions of the frame size (x right,
     * y down). With offsets 0 and scale 1 a CUSTOM photo is centred and fills the frame. flipVertical takes
     * texture rows bottom up, which shows an uploaded bitmap upright in framebuffer 0.
     */
    public void setPlacement(final int inputWidth, final int inputHeight, final int rotation, final FillMode fillMode,
                             final float scale, final float offsetX, final float offsetY, final boolean flipVertical) {
        final float[] fillScale = fillMode == FillMode.CUSTOM
                ? FillMode.getScaleAspectCrop(rotation, inputWidth, inputHeight, width, height)
                : FillMode.getScaleAspectFit(rotation, inputWidth, inputHeight, width, height);
        Log.d(TAG, "setPlacement: input = (" + inputWidth + " * " + inputHeight + "), rotation = " + rotation
                + ", fillScale = (" + fillScale[0] + ", " + fillScale[1] + "), scale = " + scale
                + ", offset = (" + offsetX + ", " + offsetY + ")");

        // Clip space is 2 units across the frame with y up, so a fraction f of the frame is 2f units.
        Matrix.setIdentityM(MVPMatrix, 0);
        Matrix.translateM(MVPMatrix, 0, 2 * offsetX, -2 * offsetY, 0);
        Matrix.scaleM(MVPMatrix, 0, scale * fillScale[0], scale * fillScale[1], 1);
        Matrix.rotateM(MVPMatrix, 0, rotation, 0, 0, 1);

        Matrix.setIdentityM(STMatrix, 0);
        if (flipVertical) {
            // v becomes 1 - v.
            Matrix.translateM(STMatrix, 0, 0, 1, 0);
            Matrix.scaleM(STMatrix, 0, 1, -1, 1);
        }
    }

    /**
     * The old filter is released, and a new one is set up on this context for the frame size. Null draws the
     * photo unfiltered.
     */
    public void setFilter(final GlFilter filter) {
        if (null != this.filter) {
            this.filter.release();
        }
        this.filter = filter;
        if (null != filter) {
            filter.setup();
            filter.setFrameSize(width, height);
        }
    }

    /**
     * The photo pass: draws the placed photo into the framebuffer that drawFrame() reads.
     */
    public void drawPhoto() {
        framebufferObject.enable();
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        photoFilter.draw(texName, MVPMatrix, STMatrix, 1f);
    }

    /**
     * The frame pass: draws the photo framebuffer through the filter, with its current properties, into
     * framebuffer 0.
     */
    public void drawFrame() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        (null != filter ? filter : normalShader).draw(framebufferObject.getTexName(), null);
    }

    /**
     * Reads framebuffer 0 back into an upright ARGB_8888 bitmap of the frame size. GL gives the bottom row first,
     * so the rows are reversed.
     */
    public Bitmap readFrame() {
        final int rowSize = width * 4;
        final ByteBuffer pixels = ByteBuffer.allocateDirect(rowSize * height).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        final ByteBuffer rows = ByteBuffer.allocate(rowSize * height);
        for (int y = height - 1; y >= 0; y--) {
            pixels.limit((y + 1) * rowSize).position(y * rowSize);
            rows.put(pixels);
        }
        rows.rewind();
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(rows);
        return bitmap;
    }

    public int getMaxTextureSize() {
        final int[] maxSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    void makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    void swapBuffers() {
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /**
     * Frees the GL objects and the filter on the current context, then the EGL objects it made itself.
     */
    public void release() {
        setFilter(null);
        GLES20.glDeleteTextures(1, new int[]{texName}, 0);
        photoFilter.release();
        normalShader.release();
        framebufferObject.release();

        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        Log.d(TAG, "release: done");
    }

    private void checkEglError(final String msg) {
        final int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}
