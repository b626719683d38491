// Stand-in for the GPU's texture limit: GL_MAX_TEXTURE_SIZE answers a usual device's 4096 (Robolectric leaves 0).
package device;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class TextureLimitShadow extends ShadowGLES20 {
    static final int MAX_TEXTURE_SIZE = 4096;

    @Implementation
    protected static void glGetIntegerv(final int pname, final int[] params, final int offset) {
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE) params[offset] = MAX_TEXTURE_SIZE;
    }
}
