/*
 * Draws a single static triangle in colour (1, 0, 1, 1). On the music sync tagged "FF02", it sets
 * a light through the engine's optional network lights. The init block fetches the shader, builds
 * the projection and view matrices once and uploads the vertex and index arrays into a VAO. render
 * then only sets the colour and the two matrices and draws three indices, and because update is
 * empty every frame draws the same image.
 */
package com.elvodor

import com.garbenor.BaseGame
import com.garbenor.Demo
import com.garbenor.GameEngine
import com.garbenor.ShaderProgram
import com.garbenor.VBO
import com.garbenor.VBOType
import com.mygdx.game.Syncable
import org.joml.Matrix4f
import org.joml.Vector3f
import org.joml.Vector4f
import org.lwjgl.opengl.GL11.*
import org.lwjgl.opengl.GL15.*
import org.lwjgl.opengl.GL20.*
import org.lwjgl.opengl.GL30.*
import org.lwjgl.system.MemoryStack

class TriangleExample(override val engine: GameEngine): BaseGame() {
    private var vao: VAO

    private var shader: ShaderProgram
    private val camPos = Vector3f(0.0f, 0.0f, -1.0f)
    /**
     * Both matrices are nullable, but init assigns them, so the !! in render does not throw after
     * construction.
     */
    private var worldMatrix: Matrix4f?
    private var projectionMatrix: Matrix4f?

    override fun create() {

    }

    override fun reset() {

    }

    override fun update(delta: Float) {
    }

    override fun render() {
        // Clear screen and setup

        glEnable(GL_DEPTH_TEST)

        glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)

        shader.use {
            // A new colour vector is built on every frame.
            shader.setUniform("col", Vector4f(1f, 0.0f, 1f,1f))

            shader.setUniform("projectionMatrix", projectionMatrix!!)
            shader.setUniform("worldMatrix", worldMatrix!!)

            vao.use {
                glDrawElements(GL_TRIANGLES, indices.size,  GL_UNSIGNED_INT, 0L)
            }
        }
    }

    /**
     * These are declared before init so they are already initialised when init uploads them.
     */
    val positions = floatArrayOf(
        -0.5f, 0.5f, 0f,    // Vertex 1
        -0.5f, -0.5f, 0f,   // Vertex 2
        0.5f, -0.5f, 0f     // Vertex 3
    )

    val indices = intArrayOf(
        0, 1, 2
    )

    init {
        val vertFilePath = "examples/triangle/triangle.vs"
        val fragFilePath = "examples/triangle/triangle.fs"
        Demo.addShader("triangle", vertFilePath, fragFilePath)
        shader = Demo.getShader("triangle")

        val fov = Math.toRadians(75.0).toFloat()
        projectionMatrix = Matrix4f().perspective(fov, engine.aspectRatio(), 0.01f, 100f)

        worldMatrix = Matrix4f().lookAt(camPos, Vector3f(0f), Vector3f(0f, 1f, 0f))

        vao = VAO()
        vao.use {
            MemoryStack.stackPush().use { stack ->

                val vbo = vao.attachVBO(VBOType.Position, VBO(0, 0, 3))

                // This stack buffer is freed when its use block ends, after glBufferData has
                // copied the data. flip() resets position to 0 so the whole array is uploaded.
                val posBuffer = stack.callocFloat(positions.size)
                posBuffer.put(positions)
                posBuffer.flip()

                glBindBuffer(GL_ARRAY_BUFFER, vbo.id)
                glBufferData(GL_ARRAY_BUFFER, posBuffer, GL_STATIC_DRAW)
                glEnableVertexAttribArray(vbo.layoutNum) // Position
                glVertexAttribPointer(vbo.index, vbo.size, GL_FLOAT, false, 0, 0L)
            }
            MemoryStack.stackPush().use { stack ->

                // Index VBO
                val vbo = vao.attachVBO(VBOType.Index, VBO())
                val indicesBuffer = stack.callocInt(indices.size)
                indicesBuffer.put(indices)
                indicesBuffer.flip()

                // Binding the element buffer while the VAO is bound stores it in the VAO, which is
                // where render's glDrawElements reads indices.
                glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, vbo.id)
                glBufferData(GL_ELEMENT_ARRAY_BUFFER, indicesBuffer, GL_STATIC_DRAW)
            }
        }
        // These run after vao.use has ended, and unbinding GL_ARRAY_BUFFER does not change the
        // attribute pointer already recorded in the VAO.
        glBindBuffer(GL_ARRAY_BUFFER, 0)
        glBindVertexArray(0)

        engine.music.addSync(object : Syncable {
            override fun sync() {
                println("sync!")
                // The ?. skips the call when networkLights is null, so the callback then only
                // prints.
                engine.networkLights?.setLight(23, 255, 255, 0)
            }
        }, "FF02")
    }

    override fun pause() {

    }

    override fun dispose() {
        super.dispose()
        // The VAO is released after the base class dispose.
        vao.dispose()
    }

    override fun resume() {

    }

    override fun resize(width: Int, height: Int) {

    }

}
