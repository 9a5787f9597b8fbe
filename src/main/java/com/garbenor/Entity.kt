package com.garbenor

import com.badlogic.gdx.utils.Disposable
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * Position, rotation and scale of an object in the world.
 */
open class Entity {
    var position = Vector3f()
    var rotation = Quaternionf()
    var scale = Vector3f(1f)

    /**
     * Translation · rotation · scale, so a vertex is scaled first and moved last.
     */
    fun model(): Matrix4f = Matrix4f().translationRotateScale(position, rotation, scale)
}

class MeshObject(val mesh: Mesh) : Entity(), Disposable {
    override fun dispose() = mesh.dispose()
}
