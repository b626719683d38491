// Replacement for the vendored video library's filter chain (not served by any registry): draws its filters in
// order, each into a framebuffer that the next one samples, and the last into the target.
package com.daasuu.gpuv.egl.filter;

import android.opengl.GLES20;

import com.daasuu.gpuv.egl.GlFramebufferObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GlFilterGroup extends GlFilter {
    private final List<GlFilter> filters;
    private final List<GlFramebufferObject> framebuffers = new ArrayList<>();

    public GlFilterGroup(final GlFilter... glFilters) {
        this.filters = Arrays.asList(glFilters);
    }

    @Override
    public void setup() {
        super.setup();
        for (final GlFilter filter : filters) {
            filter.setup();
        }
    }

    /**
     * Sizes every filter and one framebuffer for each filter but the last.
     */
    @Override
    public void setFrameSize(final int width, final int height) {
        super.setFrameSize(width, height);
        for (final GlFramebufferObject framebuffer : framebuffers) {
            framebuffer.release();
        }
        framebuffers.clear();
        for (int i = 0; i < filters.size(); i++) {
            filters.get(i).setFrameSize(width, height);
            if (i < filters.size() - 1) {
                final GlFramebufferObject framebuffer = new GlFramebufferObject();
                framebuffer.setup(width, height);
                framebuffers.add(framebuffer);
            }
        }
    }

    @Override
    public void release() {
        for (final GlFilter filter : filters) {
            filter.release();
        }
        for (final GlFramebufferObject framebuffer : framebuffers) {
            framebuffer.release();
        }
        framebuffers.clear();
        super.release();
    }

    /**
     * With no filters this copies texName. With fbo null the last filter draws into the target and viewport that
     * were current when the call began.
     */
    @Override
    public void draw(final int texName, final GlFramebufferObject fbo) {
        if (filters.isEmpty()) {
            super.draw(texName, fbo);
            return;
        }
        final int[] target = new int[1];
        final int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, target, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);

        int previousTexName = texName;
        for (int i = 0; i < filters.size() - 1; i++) {
            final GlFramebufferObject framebuffer = framebuffers.get(i);
            framebuffer.enable();
            GLES20.glViewport(0, 0, framebuffer.getWidth(), framebuffer.getHeight());
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            filters.get(i).draw(previousTexName, framebuffer);
            previousTexName = framebuffer.getTexName();
        }

        if (fbo == null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target[0]);
            GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
        filters.get(filters.size() - 1).draw(previousTexName, fbo);
    }
}
