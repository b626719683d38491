/*
 * Renders frames written into an internal SurfaceTexture onto an EGL window surface. That window
 * surface is built over the SurfaceTexture given to the constructor, and frames can optionally
 * pass through a GlFilter on the way. Construction creates the EGL display, context and surface,
 * makes them current and builds the GL objects. Callers then set the input and output resolutions
 * and call completeParams before setFilter or drawImage, because those read outputResolution and
 * the framebuffer sizes. Each drawImage latches the newest frame, draws it aspect-cropped into an
 * offscreen framebuffer (through a second framebuffer when a filter is set), copies that to the
 * window and swaps. After release, isDisposed is true and the guarded methods throw
 * EGLSurfaceError.
 */
package com.daasuu.gpuv.video;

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
import android.util.Size;
import android.view.Surface;

import com.daasuu.gpuv.composer.FillMode;
import com.daasuu.gpuv.composer.Rotation;
import com.daasuu.gpuv.egl.EGLSurfaceError;
import com.daasuu.gpuv.egl.EglUtil;
import com.daasuu.gpuv.egl.GlFramebufferObject;
import com.daasuu.gpuv.egl.GlPreviewFilter;
import com.daasuu.gpuv.egl.GlSurfaceTexture;
import com.daasuu.gpuv.egl.filter.GlFilter;

class VideoRendererSurface {
    /**
     * log() writes only when this is true.
     */
    private final boolean loggingEnabled = false;

    private static final String TAG = "VideoRendererSurface";

    private SurfaceTexture surfaceTexture;

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private Surface surface;

    private Size inputResolution;
    private Size outputResolution;

    private int texName;

    private GlFilter filter;
    private GlFilter normalShader;
    private Bitmap bitmap;

    /**
     * Owns the external texture texName; frames written to getSurface() land here and are latched
     * by updateTexImage.
     */
    public GlSurfaceTexture previewTexture;

    private GlFramebufferObject filterFramebufferObject;
    private GlFramebufferObject framebufferObject;
    private GlPreviewFilter previewFilter;

    /**
     * MVPMatrix is rebuilt each frame as ProjMatrix * VMatrix * MMatrix, then scaled by the crop
     * factors; STMatrix receives the SurfaceTexture's per-frame texture transform.
     */
    private float[] MVPMatrix = new float[16];
    private float[] ProjMatrix = new float[16];
    private float[] MMatrix = new float[16];
    private float[] VMatrix = new float[16];
    private float[] VMMatrix = new float[16];
    private float[] STMatrix = new float[16];

    private float aspectRatio;

    /**
     * Order matters: eglSetup creates the handles, makeCurrent binds them to this thread, and only
     * then can setup issue GL calls.
     */
    VideoRendererSurface(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
        eglSetup();
        makeCurrent();
        setup();
    }

    private void setup() {
        log("setup: start");

        if (null != filter) {
            filter.setup();
        }

        framebufferObject = new GlFramebufferObject();
        normalShader = new GlFilter();
        normalShader.setup();

        final int[] args = new int[1];

        // One texture name is generated and becomes the target that previewTexture streams frames
        // into.
        GLES20.glGenTextures(args.length, args, 0);
        texName = args[0];

        previewTexture = new GlSurfaceTexture(texName);
        // Producers write frames into this Surface; drawVideoFrame consumes them via
        // updateTexImage on previewTexture.
        surface = new Surface(previewTexture.getSurfaceTexture());

        GLES20.glBindTexture(previewTexture.getTextureTarget(), texName);
        EglUtil.setupSampler(previewTexture.getTextureTarget(), GLES20.GL_LINEAR, GLES20.GL_NEAREST);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        filterFramebufferObject = new GlFramebufferObject();
        previewFilter = new GlPreviewFilter(previewTexture.getTextureTarget());
        previewFilter.setup();

        // Eye at z=5 looking at the origin with +y up; with the frustum near plane of 5 set in
        // completeParams, a quad spanning -1..1 at z=0 exactly fills the viewport.
        Matrix.setLookAtM(VMatrix, 0, 0.0f, 0.0f, 5.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);

        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, args, 0);
        log("setup: done");
    }

    private void eglSetup() {
        log("eglSetup: start");
        if ((eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)) == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }

        final int[] versions = new int[2];
        // On success, versions[0] and versions[1] receive the EGL major and minor version.
        if (!EGL14.eglInitialize(eglDisplay, versions, 0, versions, 1)) {
            eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        final int[] configAttribList = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, // must
                EGL14.EGL_RED_SIZE, 8,                              // must
                EGL14.EGL_GREEN_SIZE, 8,                            // must
                EGL14.EGL_BLUE_SIZE, 8,                             // must
                EGL14.EGL_ALPHA_SIZE, 8,                            // must(RGBA8888)
                EGL14.EGL_DEPTH_SIZE, 16,                          // option(0 or 16, this app need depth buffer.)
                EGL14.EGL_STENCIL_SIZE, 0,                          // option
                EGL14.EGL_SAMPLE_BUFFERS, 1,                        // option
                EGL14.EGL_SAMPLES, 4,                               // SAMPLE_BUFFERS=1 and SAMPLES>=1 are anti-aliasing
                EGL14.EGL_NONE
        };
        // Only one config is requested; eglChooseConfig can return true with configNum[0] == 0,
        // meaning nothing matched.
        EGLConfig[] configs = new EGLConfig[1];
        final int[] configNum = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, configAttribList, 0, configs, 0, configs.length, configNum, 0)) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }
        // Multisampling is an option: with no 4x config, the list ends before it and is asked again.
        if (configNum[0] == 0) {
            configAttribList[14] = EGL14.EGL_NONE;
            if (!EGL14.eglChooseConfig(eglDisplay, configAttribList, 0, configs, 0, configs.length, configNum, 0) || configNum[0] == 0) {
                throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
            }
        }

        final int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        // An ES 2 context with no shared context, so its GL objects are private to this instance.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                contextAttribs, 0);
        checkEglError("eglCreateContext");
        if (eglContext == null) {
            throw new RuntimeException("null context");
        }

        final int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        // The window surface targets the constructor's SurfaceTexture, so each eglSwapBuffers
        // hands a finished frame to that texture's consumer.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surfaceTexture, surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");

        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }

        log("eglSetup: done");
    }

    void release() {
        log("release: start");
        // The surface and context are destroyed before eglTerminate, while the display is still
        // valid.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
            log("release: eglDisplay released");
        }

        if (null != surface) {
            surface.release();
            log("release: surface released");
        } else {
            log("release: surface is null");
        }

        if (null != previewTexture) {
            previewTexture.release();
            log("release: previewTexture released");
        } else {
            log("release: previewTexture is null");
        }


        // Resetting the handles makes isDisposed true. A second release finds the display reset
        // and every reference null, so it only logs.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        log("release: eglContext released");

        if (null != filter) {
            filter.release();
            filter = null;
            log("release: filter released");
        }

        surface = null;
        previewTexture = null;
        if (null != bitmap) {
            bitmap.recycle();
            log("release: bitmap recycled");
        } else {
            log("release: bitmap is null");
        }
        bitmap = null;
        log("release: done");
    }

    boolean isDisposed() {
        // True once release has reset any of the three handles; the constructor throws on any
        // setup failure, so a constructed instance starts with all three valid.
        return eglContext == EGL14.EGL_NO_CONTEXT || eglDisplay == EGL14.EGL_NO_DISPLAY || eglSurface == EGL14.EGL_NO_SURFACE;
    }

    int getMaxTextureSize() {
        // -1 signals a disposed surface. Otherwise the value comes from whichever GL context is
        // current on the calling thread.
        if (isDisposed()) return -1;

        final int[] maxSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);

        return maxSize[0];
    }

    Surface getSurface() {
        return surface;
    }

    /**
     * Needs a current context for filter.setup, and setOutputResolution must have been called,
     * since the output size is read unconditionally. Passing null releases the old filter and
     * leaves frames unfiltered.
     */
    void setFilter(final GlFilter filter) throws EGLSurfaceError {
        if (isDisposed()) throw new EGLSurfaceError("Context already disposed");
        log("setFilter: start");
        if (null != this.filter) {
            this.filter.release();
        }

        this.filter = filter;

        if (null != this.filter) {
            this.filter.setup();
            final int width = outputResolution.getWidth();
            final int height = outputResolution.getHeight();
            this.filter.setFrameSize(width, height);
        }
        log("setFilter: done");
    }

    void drawImage() throws EGLSurfaceError {
        if (isDisposed()) throw new EGLSurfaceError("Context already disposed");
        log("drawImage: start");
        // Rebinding the context on each draw lets drawImage run on a thread where this context is
        // not yet current.
        makeCurrent();
        drawVideoFrame();
        swapBuffers();
        log("drawImage: done");
    }

    void skipFrame() throws EGLSurfaceError {
        if (isDisposed()) throw new EGLSurfaceError("Context already disposed");
        log("skipFrame: start");
        // Latches and discards the pending frame without drawing, so the next drawImage latches a
        // newer one.
        previewTexture.updateTexImage();
        log("skipFrame: done");
    }

    private void drawVideoFrame() {
        // Default render target is framebufferObject; with a filter, the first pass goes to
        // filterFramebufferObject instead.
        framebufferObject.enable();

        // updateTexImage must precede getTransformMatrix, because the transform belongs to the
        // frame just latched.
        previewTexture.updateTexImage();
        previewTexture.getTransformMatrix(STMatrix);

        if (filter != null) {
            filterFramebufferObject.enable();
            GLES20.glViewport(0, 0, filterFramebufferObject.getWidth(), filterFramebufferObject.getHeight());
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        Matrix.multiplyMM(VMMatrix, 0, VMatrix, 0, MMatrix, 0);
        Matrix.multiplyMM(MVPMatrix, 0, ProjMatrix, 0, VMMatrix, 0);

        log(String.format("drawImage: inputResolution = (%d * %d), outputResolution = (%d * %d), rotation = %d",
                inputResolution.getWidth(), inputResolution.getHeight(),
                outputResolution.getWidth(), outputResolution.getHeight(),
                Rotation.NORMAL.getRotation()
        ));

        // Scale factors for x and y that crop the input to fill the output aspect, always with no
        // rotation.
        float[] textureTransform = FillMode.getScaleAspectCrop(Rotation.NORMAL.getRotation(),
                inputResolution.getWidth(), inputResolution.getHeight(),
                outputResolution.getWidth(), outputResolution.getHeight());

        Matrix.scaleM(MVPMatrix, 0, textureTransform[0], textureTransform[1], 1f);

        // Draws the external texture into whichever framebuffer is bound at this point.
        previewFilter.draw(texName, MVPMatrix, STMatrix, 1);

        // Second pass: the filter reads the first pass's texture from filterFramebufferObject and
        // writes into framebufferObject.
        if (filter != null) {
            log("drawImage: drawFilter start");
            framebufferObject.enable();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            filter.draw(filterFramebufferObject.getTexName(), framebufferObject);
            log("drawImage: drawFilter end");
        }

        // Binds the window surface's default framebuffer and copies framebufferObject's texture to
        // it at output size.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, framebufferObject.getWidth(), framebufferObject.getHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        normalShader.draw(framebufferObject.getTexName(), null);

        checkEglError("drawFrame/end");
    }

    void setOutputResolution(final Size size) {
        this.outputResolution = size;
    }

    void setInputResolution(final Size size) {
        this.inputResolution = size;
    }

    /**
     * Must follow setOutputResolution, which it dereferences, and precede drawImage, which relies
     * on the framebuffer sizes and ProjMatrix set here.
     */
    void completeParams() throws EGLSurfaceError {
        if (isDisposed()) throw new EGLSurfaceError("Context already disposed");
        log("completeParams: start");
        makeCurrent();

        final int width = outputResolution.getWidth();
        final int height = outputResolution.getHeight();

        if (null != inputResolution) {
            aspectRatio = (float) inputResolution.getWidth() / (float) inputResolution.getHeight();
        }

        // All offscreen targets and shaders are sized to the output resolution, so the filter pass
        // and the final copy match pixel for pixel.
        framebufferObject.setup(width, height);

        normalShader.setFrameSize(width, height);
        filterFramebufferObject.setup(width, height);
        previewFilter.setFrameSize(width, height);

        // Near plane 5 and far plane 7 bracket the z=0 quad seen from the eye at z=5, and -1..1 at
        // the near plane maps it to full screen.
        Matrix.frustumM(ProjMatrix, 0, -1, 1, -1, 1, 5, 7);
        Matrix.setIdentityM(MMatrix, 0);

        if (null != filter) {
            filter.setFrameSize(width, height);
        }
        log("completeParams: done");
    }

    private void makeCurrent() {
        // Binds eglSurface for both drawing and reading on the calling thread; failure is fatal.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    private void swapBuffers() {
        log("swapBuffers start");
        // Presents the default framebuffer to the window surface's consumer.
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        log("swapBuffers done");
    }

    private void checkEglError(final String msg) {
        // eglGetError also clears the pending error, so each check reports only errors raised
        // since the previous call.
        final int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            Log.e(TAG, "checkEglError: hash=" + hashCode() + "| " + msg + ": " + error + " - " + GLUtils.getEGLErrorString(error));
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

    private void log(final String message) {
        if (loggingEnabled) {
            Log.d(TAG, "hash=" + hashCode() + "| " + message);
        }
    }
}
