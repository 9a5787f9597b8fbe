/*
 * Checks LerpService as a timer: update(delta) adds seconds, apply() returns the interpolated
 * progress for elapsed time over the length, and isFinished() reports the end. The first test
 * covers clamping at 1 and restarting with a new length. The second covers the enabled flag.
 */
package com.garbenor

import com.badlogic.gdx.math.Interpolation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LerpServiceTest {

    @Test
    fun `progress runs from 0 to 1 over the length, stops at 1 and restarts on reset with a new length`() {
        // With linear interpolation and a 2 s length, apply() equals elapsed seconds divided by 2,
        // so 1 s gives 0.5.
        val lerp = LerpService(Interpolation.linear, 2f)
        assertEquals(0f, lerp.apply())
        lerp.update(1f)
        assertEquals(0.5f, lerp.apply())
        assertFalse(lerp.isFinished())
        // The elapsed time is now 1 + 1.5 = 2.5 s, past the 2 s length, so progress is held at 1
        // rather than 1.25.
        lerp.update(1.5f)
        assertEquals(1f, lerp.apply())
        assertTrue(lerp.isFinished())

        lerp.reset()
        // After reset() the length is changed, so 0.05 s of 0.1 s gives 0.5. The delta in the
        // assertion absorbs float rounding.
        lerp.setLengthInSeconds(0.1f)
        lerp.update(0.05f)
        assertEquals(0.5f, lerp.apply(), 0.0001f)
        assertFalse(lerp.isFinished())
    }

    @Test
    fun `a disabled lerp stands still and a reset leaves it disabled`() {
        // The third argument builds the lerp disabled, so the update just below leaves progress at
        // 0.
        val lerp = LerpService(Interpolation.linear, 1f, false)
        lerp.update(1f)
        assertEquals(0f, lerp.apply())
        lerp.enabled = true
        lerp.update(0.5f)
        assertEquals(0.5f, lerp.apply())
        lerp.enabled = false
        // reset() clears progress but keeps the enabled flag as it was set.
        lerp.reset()
        assertFalse(lerp.enabled)
        assertEquals(0f, lerp.apply())
    }
}
