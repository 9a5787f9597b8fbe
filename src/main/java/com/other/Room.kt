package com.other

import com.garbenor.BaseGame
import com.garbenor.Demo
import com.garbenor.Entity
import com.garbenor.Utils
import org.joml.Matrix4f
import org.joml.Vector3f
import org.lwjgl.opengl.GL11

/**
 * The inside of a cube around the camera's orbit, lit by the diamonds' point lights and seen from
 * camPos.
 */
class Room(private val camPos: Vector3f, private val diamonds: Array<Diamond>) {
    private val shader = Demo.getShader("room")
    private val vertexData = Utils.Primitives.getCubePTN()
    // The camera orbits within 5 units of the centre.
    private val entity = Entity().apply { scale = Vector3f(10f) }

    private val vao = BaseGame.VAO().apply {
        use {
            Utils.createInterleaved(8, this, vertexData, null,
                    Utils.VertexAttribute(0, 0, 3, 0L),
                    Utils.VertexAttribute(1, 1, 2, 3L),
                    Utils.VertexAttribute(2, 2, 3, 5L)
            )
        }
    }

    fun update(delta: Float) {
        // The room itself stands still; its lights move with the diamonds.
    }

    fun render(projection: Matrix4f, world: Matrix4f) {
        // Seen from inside, so the faces turned towards the camera from outside are culled.
        GL11.glEnable(GL11.GL_CULL_FACE)
        GL11.glCullFace(GL11.GL_FRONT)
        shader.use {
            it.setUniform("projectionMatrix", projection)
            it.setUniform("worldMatrix", world)
            it.setUniform("modelMatrix", entity.model())
            it.setUniform("viewPos", camPos)
            // Read at each frame: a diamond's reset replaces its light.
            diamonds.forEachIndexed { i, diamond ->
                val light = diamond.pointLight
                it.setUniform("pointLights[$i].position", light.position)
                it.setUniform("pointLights[$i].constant", light.constant)
                it.setUniform("pointLights[$i].linear", light.linear)
                it.setUniform("pointLights[$i].quadratic", light.quadratic)
                it.setUniform("pointLights[$i].ambient", light.ambient)
                it.setUniform("pointLights[$i].diffuse", light.diffuse)
                it.setUniform("pointLights[$i].specular", light.specular)
            }
            vao.use {
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexData.size / 8)
            }
        }
        GL11.glCullFace(GL11.GL_BACK)
        GL11.glDisable(GL11.GL_CULL_FACE)
    }
}
