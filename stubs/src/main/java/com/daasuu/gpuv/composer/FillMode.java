// Replacement for the vendored video library's fill modes (not served by any registry): how an input of one
// size fills an output of another.
package com.daasuu.gpuv.composer;

public enum FillMode {
    PRESERVE_ASPECT_FIT,
    CUSTOM;

    /**
     * The x and y scale of a full-output quad that crops the input, turned by angle degrees, to fill the output
     * with its aspect kept. The side that would fall short is stretched past the output.
     */
    public static float[] getScaleAspectCrop(final int angle, final int widthIn, final int heightIn,
                                             final int widthOut, final int heightOut) {
        final float[] scale = {1, 1};
        final float inputAspect = angle == 90 || angle == 270 ? (float) heightIn / widthIn : (float) widthIn / heightIn;
        final float outputAspect = (float) widthOut / heightOut;
        if (inputAspect > outputAspect) {
            scale[0] = inputAspect / outputAspect;
        } else {
            scale[1] = outputAspect / inputAspect;
        }
        return scale;
    }

    /**
     * The x and y scale of a full-output quad that fits the whole input, turned by angle degrees, inside the
     * output with its aspect kept: the crop scale shrunk until its longer side fits.
     */
    public static float[] getScaleAspectFit(final int angle, final int widthIn, final int heightIn,
                                            final int widthOut, final int heightOut) {
        final float[] scale = getScaleAspectCrop(angle, widthIn, heightIn, widthOut, heightOut);
        final float longer = Math.max(scale[0], scale[1]);
        return new float[]{scale[0] / longer, scale[1] / longer};
    }
}
