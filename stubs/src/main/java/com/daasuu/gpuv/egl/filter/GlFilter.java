// Replacement for the vendored video library's filter base (not served by any registry): a GL ES 2.0 program
// drawn over a full-frame quad. Subclasses give their own shaders and set their uniforms in onDraw().
package com.daasuu.gpuv.egl.filter;

import android.opengl.GLES20;

import com.daasuu.gpuv.egl.EglUtil;
import com.daasuu.gpuv.egl.GlFramebufferObject;

import java.util.HashMap;

public class GlFilter {
    public static final String DEFAULT_UNIFORM_SAMPLER = "sTexture";

    protected static final String DEFAULT_VERTEX_SHADER =
            "attribute highp vec4 aPosition;\n" +
            "attribute highp vec4 aTextureCoord;\n" +
            "varying highp vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "gl_Position = aPosition;\n" +
            "vTextureCoord = aTextureCoord.xy;\n" +
            "}\n";

    protected static final String DEFAULT_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying highp vec2 vTextureCoord;\n" +
            "uniform lowp sampler2D " + DEFAULT_UNIFORM_SAMPLER + ";\n" +
            "void main() {\n" +
            "gl_FragColor = texture2D(" + DEFAULT_UNIFORM_SAMPLER + ", vTextureCoord);\n" +
            "}\n";

    protected static final int FLOAT_SIZE_BYTES = 4;
    private static final int VERTICES_DATA_POS_SIZE = 3;
    private static final int VERTICES_DATA_UV_SIZE = 2;
    private static final int VERTICES_DATA_STRIDE_BYTES = (VERTICES_DATA_POS_SIZE + VERTICES_DATA_UV_SIZE) * FLOAT_SIZE_BYTES;
    private static final int VERTICES_DATA_POS_OFFSET = 0;
    private static final int VERTICES_DATA_UV_OFFSET = VERTICES_DATA_POS_OFFSET + VERTICES_DATA_POS_SIZE * FLOAT_SIZE_BYTES;

    /**
     * A triangle strip over the whole frame: x, y, z, then u, v. Texture (0, 0) sits at clip (-1, -1).
     */
    private static final float[] VERTICES_DATA = new float[]{
            -1.0f, 1.0f, 0.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 0.0f, 1.0f, 1.0f,
            -1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 0.0f
    };

    private final String vertexShaderSource;
    private final String fragmentShaderSource;

    private int program;
    private int vertexShader;
    private int fragmentShader;
    private int vertexBufferName;

    private int frameWidth;
    private int frameHeight;

    private final HashMap<String, Integer> handleMap = new HashMap<>();

    /**
     * Copies its texture unchanged.
     */
    public GlFilter() {
        this(DEFAULT_VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER);
    }

    public GlFilter(final String vertexShaderSource, final String fragmentShaderSource) {
        this.vertexShaderSource = vertexShaderSource;
        this.fragmentShaderSource = fragmentShaderSource;
    }

    /**
     * Compiles the program on the current context. A second call rebuilds it.
     */
    public void setup() {
        release();
        vertexShader = EglUtil.loadShader(vertexShaderSource, GLES20.GL_VERTEX_SHADER);
        fragmentShader = EglUtil.loadShader(fragmentShaderSource, GLES20.GL_FRAGMENT_SHADER);
        program = EglUtil.createProgram(vertexShader, fragmentShader);
        vertexBufferName = EglUtil.createBuffer(VERTICES_DATA);
    }

    public void setFrameSize(final int width, final int height) {
        this.frameWidth = width;
        this.frameHeight = height;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        program = 0;
        GLES20.glDeleteShader(vertexShader);
        vertexShader = 0;
        GLES20.glDeleteShader(fragmentShader);
        fragmentShader = 0;
        GLES20.glDeleteBuffers(1, new int[]{vertexBufferName}, 0);
        vertexBufferName = 0;
        handleMap.clear();
    }

    /**
     * Draws texName through this filter. A framebuffer becomes the target with a viewport of its size; with
     * null the current target and viewport are kept.
     */
    public void draw(final int texName, final GlFramebufferObject fbo) {
        if (fbo != null) {
            fbo.enable();
            GLES20.glViewport(0, 0, fbo.getWidth(), fbo.getHeight());
        }
        useProgram();
        drawQuad(GLES20.GL_TEXTURE_2D, texName);
    }

    /**
     * Draws the full-frame quad with the program in use, texName bound to target on texture unit 0 as the sampler.
     */
    protected final void drawQuad(final int target, final int texName) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName);
        final int positionHandle = getHandle("aPosition");
        final int textureCoordHandle = getHandle("aTextureCoord");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, VERTICES_DATA_POS_SIZE, GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_POS_OFFSET);
        GLES20.glEnableVertexAttribArray(textureCoordHandle);
        GLES20.glVertexAttribPointer(textureCoordHandle, VERTICES_DATA_UV_SIZE, GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_UV_OFFSET);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texName);
        GLES20.glUniform1i(getHandle(DEFAULT_UNIFORM_SAMPLER), 0);

        onDraw();

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(textureCoordHandle);
        GLES20.glBindTexture(target, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Runs with the program in use and the source bound to texture unit 0, just before the draw call: the place
     * for a subclass's own uniforms.
     */
    protected void onDraw() {
    }

    protected final void useProgram() {
        GLES20.glUseProgram(program);
    }

    /**
     * The location of an attribute or, failing that, a uniform of the program; -1 when it has neither, which GL
     * ignores in uniform calls.
     */
    protected final int getHandle(final String name) {
        final Integer value = handleMap.get(name);
        if (value != null) {
            return value;
        }
        int location = GLES20.glGetAttribLocation(program, name);
        if (location == -1) {
            location = GLES20.glGetUniformLocation(program, name);
        }
        handleMap.put(name, location);
        return location;
    }
}
