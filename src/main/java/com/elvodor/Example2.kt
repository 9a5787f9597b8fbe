/*
 * Loads one mesh from an OBJ file and draws it with a fixed perspective camera while it bobs along
 * z and spins. The init block fetches the "model" shader, builds the projection and view matrices
 * once and wraps the first loaded mesh. update writes the mesh's position and rotation from the
 * engine's running time, and render reads them through model() to set the matrix uniforms before
 * an indexed draw.
 */
package com.elvodor

import com.badlogic.gdx.math.MathUtils
import com.garbenor.BaseGame
import com.garbenor.Demo
import com.garbenor.GameEngine
import com.garbenor.MeshObject
import com.garbenor.ShaderProgram
import com.garbenor.StaticMeshesLoader
import org.joml.AxisAngle4f
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.lwjgl.opengl.GL11.*
import org.lwjgl.opengl.GL30.*

class Example2(override val engine: GameEngine): BaseGame() {
    private var shader: ShaderProgram
    var meshObject: MeshObject
    private val camPos = Vector3f(0.0f, 0.0f, -1.0f)
    private var worldMatrix: Matrix4f
    private var projectionMatrix: Matrix4f

    init {
        val vertFilePath = "examples/model.vs"
        val fragFilePath = "examples/model.fs"
        Demo.addShader("model", vertFilePath, fragFilePath)
        shader = Demo.getShader("model")

        // The aspect ratio comes from the viewport's world size, so a world of 16 by 9 gives about
        // 1.78.
        val aspectRatio = engine.viewport.worldWidth / engine.viewport.worldHeight
        val fov = Math.toRadians(75.0).toFloat()
        projectionMatrix = Matrix4f().perspective(fov, aspectRatio, 0.01f, 100f)

        worldMatrix = Matrix4f().lookAt(camPos, Vector3f(0f, 0f, 0f), Vector3f(0f, 1f, 0f))

        // Load the diamond mesh
        val loadedMesh = StaticMeshesLoader.load(
            "examples/models/diamond/diamond.obj",
            "examples/models/diamond",
            vboMode = StaticMeshesLoader.VBOMode.Interleaved
        ).first()!!

        // first() throws on an empty list and !! throws on a null element, so construction fails
        // if no mesh was loaded.
        meshObject = MeshObject(loadedMesh)
    }

    override fun reset() {
    }

    override fun render() {
        // Clear screen and setup

        glEnable(GL_DEPTH_TEST)

        glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)

        // This colour is set after glClear, so it takes effect at the next frame's clear.
        glClearColor(0.0f, 0.0f, 0.0f, 1.0f)

        // This is null when the mesh has no material or texture, and then nothing is bound to unit
        // 0.
        val tex = meshObject.mesh.material?.texture

        shader.use {

            tex?.bind(0)

            shader.setUniform("projectionMatrix", projectionMatrix)
            shader.setUniform("worldMatrix", worldMatrix)

            shader.setUniform("modelMatrix", meshObject.model())
            // The product is projection × view × model, so the model matrix is applied to a vertex
            // first.
            val mvp = Matrix4f().identity().mul(projectionMatrix).mul(worldMatrix).mul(meshObject.model())
            shader.setUniform("MVP", mvp)

            val vao = meshObject.mesh.vao

            vao.use {
                glDrawElements(GL_TRIANGLES, meshObject.mesh.vertexCount, GL_UNSIGNED_INT, 0L)
            }
            glBindVertexArray(0)
        }
    }



    override fun update(delta: Float) {
        val stopFront = 1.5f
        val d = 2
        val speed = 3.2f
        // z = 2 + 2·sin(3.2t) + 1.5 stays between 1.5 and 5.5 and repeats about every 1.96 s,
        // while the camera sits at z = -1.
        meshObject.position.z = d + MathUtils.sin(engine.runningTime * speed) * d + stopFront

        val angle = engine.runningTime
        // The angle equals the running time, so the mesh keeps turning about the (1, 0, 1) axis.
        meshObject.rotation = Quaternionf(AxisAngle4f(angle, 1f,0f,1f))
    }
    override fun keyUp(keycode: Int): Boolean {
        return true
    }
    override fun dispose() {
        super.dispose()
        meshObject.dispose()
    }
}
