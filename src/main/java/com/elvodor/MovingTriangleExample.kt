/*
 * Draws one triangle from hand-written vertex and index arrays, moves it along a cosine/sine path
 * and spins it. On each music sync event it gives the triangle a random colour and restarts a
 * scale pulse. The init block fetches the shader, builds fixed projection and view matrices,
 * uploads the arrays into a VAO and registers the sync callback. The callback, update and render
 * all share lerp and triangleColor.
 */
package com.elvodor

import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.garbenor.BaseGame
import com.garbenor.Demo
import com.garbenor.Entity
import com.garbenor.GameEngine
import com.garbenor.LerpService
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

class MovingTriangleExample(override val engine: GameEngine): BaseGame() {
    private var vao: VAO

    var lerp = LerpService(Interpolation.exp5, 0.5f)

    private var triangle: Entity

    private var shader: ShaderProgram
    private val camPos = Vector3f(0.0f, 0.0f, -3.0f)
    private var worldMatrix: Matrix4f
    private var projectionMatrix: Matrix4f

    var triangleColor = Vector4f(1.0f)

    override fun create() {

    }

    override fun reset() {
        lerp.reset()
    }

    override fun update(delta: Float) {

        // JOML's rotate changes the quaternion in place and returns it. Each frame it adds
        // delta-scaled turns at rates 0.7, 1 and 0.4 about x, y and z.
        triangle.rotation = triangle.rotation.rotate(delta * 0.7f, delta,delta * 0.4f)
        triangle.position.x = MathUtils.cos(engine.runningTime) * 2f
        // x spans ±2 and y spans ±1.2, and y runs three cycles for each x cycle.
        triangle.position.y = MathUtils.sin(engine.runningTime*3) * 1.2f


        // Envelope applied to the lerp progress
        val ease = { x: Float -> 1f - x }

        lerp.update(delta)

        if(!lerp.isFinished()) {
            // A progress of 0 gives i = 2.2 and scale (4.3, 3.2), and a progress of 1 gives i = 0
            // and scale (1, 1). Once the lerp has finished, the scale is no longer written and
            // keeps its last value.
            val i = (2.2f * ease(lerp.apply()))

            triangle.scale.y = (1 + i)
            triangle.scale.x = (1 + 1.5f * i)

        }

    }

    override fun render() {
        // Clear screen and setup

        glEnable(GL_DEPTH_TEST)

        glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)
        // Culling is off so the back face still shows as the triangle spins.
        glDisable(GL_CULL_FACE)

        shader.use {
            shader.setUniform("col", triangleColor)

            shader.setUniform("projectionMatrix", projectionMatrix)
            shader.setUniform("worldMatrix", worldMatrix)
            shader.setUniform("modelMatrix", triangle.model())

            vao.use {
                glDrawElements(GL_TRIANGLES, indices.size,  GL_UNSIGNED_INT, 0L)
            }
        }
    }

    /**
     * These are declared above init because Kotlin runs initialisers and init blocks in source
     * order, so init can read them.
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
        val vertFilePath = "examples/movingTriangle/movingTriangle.vs"
        val fragFilePath = "examples/movingTriangle/movingTriangle.fs"
        Demo.addShader("movingTriangle", vertFilePath, fragFilePath)
        shader = Demo.getShader("movingTriangle")

        val fov = Math.toRadians(75.0).toFloat()
        projectionMatrix = Matrix4f().perspective(fov, engine.aspectRatio(), 0.01f, 100f)

        worldMatrix = Matrix4f().lookAt(camPos, Vector3f(0f), Vector3f(0f, 1f, 0f))

        vao = VAO()
        vao.use {
            MemoryStack.stackPush().use { stack ->

                val vbo = vao.attachVBO(VBOType.Position, VBO(0, 0, 3))

                // Stack memory is released when the use block ends, and glBufferData has already
                // copied it by then. flip() sets position 0 and limit 9 so all nine floats are
                // uploaded.
                val posBuffer = stack.callocFloat(positions.size)
                posBuffer.put(positions)
                posBuffer.flip()

                glBindBuffer(GL_ARRAY_BUFFER, vbo.id)
                glBufferData(GL_ARRAY_BUFFER, posBuffer, GL_STATIC_DRAW)
                glEnableVertexAttribArray(vbo.layoutNum) // Position
                // Stride 0 means tightly packed, and the bound VAO records this pointer together
                // with its buffer.
                glVertexAttribPointer(vbo.index, vbo.size, GL_FLOAT, false, 0, 0L)
            }
            MemoryStack.stackPush().use { stack ->

                // Index VBO
                val vbo = vao.attachVBO(VBOType.Index, VBO())
                val indicesBuffer = stack.callocInt(indices.size)
                indicesBuffer.put(indices)
                indicesBuffer.flip()

                // The element buffer binding is stored in the bound VAO, which lets render's draw
                // find the indices.
                glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, vbo.id)
                glBufferData(GL_ELEMENT_ARRAY_BUFFER, indicesBuffer, GL_STATIC_DRAW)
            }
            // Unbinding GL_ARRAY_BUFFER leaves the VAO's recorded attribute pointer intact,
            // whereas unbinding the element buffer here would detach it.
            glBindBuffer(GL_ARRAY_BUFFER, 0)
            glBindVertexArray(0)
        }

        triangle = Entity()

        engine.music.addSync(object : Syncable {
            override fun sync() {
                println("sync!")
                // libGDX's random(1f) returns values in [0, 1). Alpha stays 1 from the initial
                // colour.
                triangleColor.x = MathUtils.random(1f)
                triangleColor.y = MathUtils.random(1f)
                triangleColor.z = MathUtils.random(1f)

                // Restarting the lerp makes update apply the scale pulse again from its start.
                lerp.reset()
                lerp.setLengthInSeconds(0.5f)
            }
        }, "FF01")
    }

    override fun pause() {

    }

    override fun dispose() {
        super.dispose()
        vao.dispose()
    }

    override fun resume() {

    }

    override fun resize(width: Int, height: Int) {

    }

}
