package com.other

import com.badlogic.gdx.math.MathUtils
import com.garbenor.Entity
import org.joml.Vector4f

/**
 * The state of each bird in the instanced flock.
 */
class BirdData(val numBirds: Int) {
    // Each bird flaps at its own speed.
    val interpolationSpeed = FloatArray(numBirds) { MathUtils.random(0.5f, 1.5f) }
    // Wing position from 0 to 1, written by Birds every frame.
    val interpolationState = FloatArray(numBirds)
    // An offset that the bird shader adds to each bird.
    val positions = Array(numBirds) { Vector4f() }
    val matrix = Array(numBirds) { Entity() }
}
