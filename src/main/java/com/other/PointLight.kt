package com.other

import org.joml.Vector3f

/**
 * A light that fades with distance as 1 / (constant + linear·d + quadratic·d²). It keeps the
 * position vector it is given, so it moves with whatever owns that vector.
 */
class PointLight(
        val position: Vector3f = Vector3f(),
        val constant: Float = 1f,
        var linear: Float = 0f,
        var quadratic: Float = 0f,
        val ambient: Vector3f = Vector3f(),
        val diffuse: Vector3f = Vector3f(),
        val specular: Vector3f = Vector3f()
)
