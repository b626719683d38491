// Stand-in for the GPU's EGL configs, contexts and window surfaces: no config has multisample buffers, a context needs
// a config, and each swap of a window surface over an encoder's input Surface hands that encoder one frame at the
// presentation time set for the surface. GL itself still draws nothing.
package device;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Otherwise Robolectric's EGL; list {@link Presentation} beside it.
 */
@Implements(EGL14.class)
public class EglShadow extends ShadowEGL14 {
    private static final AtomicLong nextHandle = new AtomicLong(1000);
    /** The native window of each window surface still in use. */
    private static final Map<EGLSurface, Object> windows = Collections.synchronizedMap(new WeakHashMap<>());
    /** The presentation time, in nanoseconds, set for each window surface still in use. */
    private static final Map<EGLSurface, Long> times = Collections.synchronizedMap(new WeakHashMap<>());

    /** A request for multisample buffers matches no config; any other matches Robolectric's one. */
    @Implementation
    protected static boolean eglChooseConfig(final EGLDisplay display, final int[] attribs, final int offset,
                                             final EGLConfig[] configs, final int configsOffset, final int size,
                                             final int[] count, final int countOffset) {
        for (int i = offset; attribs[i] != EGL14.EGL_NONE; i += 2) {
            if (attribs[i] == EGL14.EGL_SAMPLE_BUFFERS && attribs[i + 1] > 0) {
                count[countOffset] = 0;
                return true;
            }
        }
        return ShadowEGL14.eglChooseConfig(display, attribs, offset, configs, configsOffset, size, count, countOffset);
    }

    /** Without a config there is no context. */
    @Implementation
    protected static EGLContext eglCreateContext(final EGLDisplay display, final EGLConfig config,
                                                 final EGLContext share, final int[] attribs, final int offset) {
        return config == null ? EGL14.EGL_NO_CONTEXT : ShadowEGL14.eglCreateContext(display, config, share, attribs, offset);
    }

    /** A window surface of its own (Robolectric's are all one), remembered with its window. */
    @Implementation
    protected static EGLSurface eglCreateWindowSurface(final EGLDisplay display, final EGLConfig config,
                                                       final Object window, final int[] attribs, final int offset) {
        final EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class,
                ClassParameter.from(long.class, nextHandle.getAndIncrement()));
        if (window != null) windows.put(surface, window);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(final EGLDisplay display, final EGLSurface surface) {
        final Object window = windows.get(surface);
        if (window != null) CodecShadow.encodeFrame(window, times.getOrDefault(surface, 0L) / 1000);
        return true;
    }

    /** EGL's presentation time extension: the time that the window surface gives its next swapped frame. */
    @Implements(EGLExt.class)
    public static class Presentation {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(final EGLDisplay display, final EGLSurface surface,
                                                            final long nsecs) {
            times.put(surface, nsecs);
            return true;
        }
    }
}
