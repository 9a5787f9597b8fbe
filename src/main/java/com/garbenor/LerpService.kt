package com.garbenor

import com.badlogic.gdx.math.Interpolation

/**
 * Runs a progress from 0 to 1 over lengthInSeconds while enabled, and eases it with the given
 * interpolation.
 */
class LerpService(val interpolation: Interpolation, private var lengthInSeconds: Float, var enabled: Boolean = true) {

    private var time = 0f

    fun update(delta: Float) {
        if (enabled) time += delta
    }

    fun apply(): Float = interpolation.apply((time / lengthInSeconds).coerceAtMost(1f))

    /**
     * Starts the progress again from 0; enabled stays as it is.
     */
    fun reset() {
        time = 0f
    }

    fun isFinished() = time >= lengthInSeconds

    fun setLengthInSeconds(length: Float) {
        lengthInSeconds = length
    }
}
