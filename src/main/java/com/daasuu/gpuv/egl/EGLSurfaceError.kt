package com.daasuu.gpuv.egl

/**
 * Carries only a message; no cause can be attached through this constructor.
 */
class EGLSurfaceError(message: String) : Exception(message)
