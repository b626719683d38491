// Replacement for the vendored video library's custom placement (not served by any registry): the scale and
// offsets that place an input in the output under FillMode.CUSTOM; the turn and video size it is given go unused.
package com.daasuu.gpuv.composer;

public class FillModeCustomItem {
    private final float scale;
    private final float translateX;
    private final float translateY;

    public FillModeCustomItem(final float scale, final float rotate, final float translateX, final float translateY,
                              final float videoWidth, final float videoHeight) {
        this.scale = scale;
        this.translateX = translateX;
        this.translateY = translateY;
    }

    public float getScale() {
        return scale;
    }

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }
}
