// Replacement for the vendored video library's audio step (not served by any registry).
package com.daasuu.gpuv.composer;

public interface IAudioComposer {
    void setup();

    /**
     * Moves at most one sample; true when it did work.
     */
    boolean stepPipeline();

    boolean isFinished();

    void release();
}
