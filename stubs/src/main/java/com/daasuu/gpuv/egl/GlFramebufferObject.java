// Replacement for the vendored video library's framebuffer (not served by any registry): an offscreen RGBA
// texture with a depth buffer that a filter draws into and the next pass samples.
package com.daasuu.gpuv.egl;

import android.opengl.GLES20;

public class GlFramebufferObject {
    private int width;
    private int height;
    private int framebufferName;
    private int renderbufferName;
    private int texName;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTexName() {
        return texName;
    }

    /**
     * Makes this framebuffer the target of later draws.
     */
    public void enable() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferName);
    }

    /**
     * (Re)allocates the buffers at width x height. The bindings in force before the call are restored.
     */
    public void setup(final int width, final int height) {
        // This stub has no size check, unlike the library's framebuffer, which first compares
        // width and height with GL_MAX_TEXTURE_SIZE and GL_MAX_RENDERBUFFER_SIZE and throws
        // IllegalArgumentException when either is too small, so here an oversized request goes
        // straight to the GL allocation calls.
        final int[] args = new int[1];
        release();
        this.width = width;
        this.height = height;

        final int[] savedFramebuffer = new int[1];
        final int[] savedRenderbuffer = new int[1];
        final int[] savedTexture = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFramebuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, savedRenderbuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, savedTexture, 0);
        try {
            GLES20.glGenFramebuffers(args.length, args, 0);
            framebufferName = args[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferName);

            GLES20.glGenRenderbuffers(args.length, args, 0);
            renderbufferName = args[0];
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferName);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbufferName);

            GLES20.glGenTextures(args.length, args, 0);
            texName = args[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texName);
            EglUtil.setupSampler(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR, GLES20.GL_NEAREST);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texName, 0);

            final int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                throw new RuntimeException("Failed to initialize framebuffer object " + status);
            }
        } catch (final RuntimeException e) {
            release();
            throw e;
        } finally {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, savedFramebuffer[0]);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, savedRenderbuffer[0]);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, savedTexture[0]);
        }
    }

    public void release() {
        final int[] args = new int[1];
        args[0] = texName;
        GLES20.glDeleteTextures(args.length, args, 0);
        texName = 0;
        args[0] = renderbufferName;
        GLES20.glDeleteRenderbuffers(args.length, args, 0);
        renderbufferName = 0;
        args[0] = framebufferName;
        GLES20.glDeleteFramebuffers(args.length, args, 0);
        framebufferName = 0;
    }
}
