// Replacement for the vendored video library's rotation type (not served by any registry).
package com.daasuu.gpuv.composer;

public enum Rotation {
    NORMAL(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);

    private final int rotation;

    Rotation(final int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * 0, 90, 180 and 270 map to their rotation; any other value is NORMAL.
     */
    public static Rotation fromInt(final int rotate) {
        for (final Rotation rotation : Rotation.values()) {
            if (rotate == rotation.getRotation()) return rotation;
        }
        return NORMAL;
    }
}
