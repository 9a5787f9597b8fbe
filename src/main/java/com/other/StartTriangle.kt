/*
 * Draws one coloured triangle as the opening scene of a music-synced sequence. The init block
 * loads the shader, builds the projection and view matrices, and uploads the vertex and index data
 * into a VAO. It also registers a music sync callback that recolours the triangle and the network
 * lights and restarts a short scale pulse. update() drives three LerpService timelines from delta
 * and the music position: the triangle moves toward the centre, drops away after 13 s of music,
 * and the scene hands over to Birds after 15 s. render() draws the triangle with the model matrix
 * that update() builds.
 */
package com.other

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
import com.mygdx.game.Timestamp
import org.joml.Matrix4f
import org.joml.Vector3f
import org.joml.Vector4f
import org.lwjgl.opengl.GL11.*
import org.lwjgl.opengl.GL15.*
import org.lwjgl.opengl.GL20.*
import org.lwjgl.opengl.GL30.*
import org.lwjgl.system.MemoryStack

class StartTriangle(override val engine: GameEngine) : BaseGame() {

    /**
     * Set once the scene switch to Birds is requested, so render() stops drawing; reset() clears
     * it.
     */
    private var dontRenderAnymore = false

    var triangleToCenter = LerpService(Interpolation.exp5, 4f, true)
    /**
     * Starts disabled; update() enables it once the music passes 13 s, and from then on it drives
     * the vertical offset instead of triangleToCenter.
     */
    private val triangleToDown = LerpService(Interpolation.exp5, 2f, false)
    /**
     * Scale pulse; the sync callback restarts it with a 0.1 s length, and update() only advances
     * it while it is not finished.
     */
    var lerp = LerpService(Interpolation.exp5, 1f)

    private val shader : ShaderProgram
    private val vao : VAO

    private val camPos = Vector3f(0f, 0f, -3f)
    private val worldMatrix: Matrix4f
    private val projectionMatrix : Matrix4f

    private val triangle : Entity
    /**
     * Scene-level offset added to the orbiting position every frame; update() overwrites its y
     * each frame, so the 2 set in init only lasts until the first update.
     */
    private val triangleOverallPosition = Vector3f(0f, 0f, 0f)
    var triangleColor = Vector4f(1f, 1f, 1f, 1f)

    // triangle data
    val positions = floatArrayOf(
        -0.5f, 0.5f, 0f,
        -0.5f, -0.5f, 0f,
        0.5f, -0.5f, 0f
    )
    /**
     * One triangle, indexing the three xyz vertices in positions.
     */
    val indices = intArrayOf(0, 1, 2)

    init {
        Demo.addShader("movingTriangle", "examples/movingTriangle/movingTriangle.vs", "examples/movingTriangle/movingTriangle.fs")
        shader = Demo.getShader("movingTriangle")

        // ---------------------------------------- init matrices
        var fov          = Math.toRadians(75.0).toFloat()

        // 75 degree vertical field of view with near 0.01 and far 100; the aspect ratio is read
        // once here, and resize() does not rebuild it.
        projectionMatrix = Matrix4f().perspective(fov, engine.aspectRatio(), 0.01f, 100f)
        // View matrix for a camera at z = -3 looking at the origin with +y up.
        worldMatrix = Matrix4f().lookAt(
            camPos,
            Vector3f(0f, 0f, 0f),
            Vector3f(0f, 1f, 0f)
        )
        // ----------------------------------------
        vao = VAO()
        // The VAO must be bound before the buffers are set up so it records the attribute pointer
        // and the element buffer binding.
        vao.bind()

        // add position vbo
        MemoryStack.stackPush().use { memoryStack ->

            val vbo = vao.attachVBO(VBOType.Position, VBO(0, 0, 3))

            // flip() sets the limit to the 9 floats written, so glBufferData uploads exactly that
            // many before the stack frame is popped at the end of use.
            val buffer = memoryStack.callocFloat(positions.size)
            buffer.put(positions).flip()

            glBindBuffer(GL_ARRAY_BUFFER, vbo.id)
            glBufferData(GL_ARRAY_BUFFER, buffer, GL_STATIC_DRAW)
            glEnableVertexAttribArray(vbo.layoutNum)
            // Three floats per vertex, tightly packed (stride 0) and starting at offset 0.
            glVertexAttribPointer(vbo.index, vbo.size, GL_FLOAT, false, 0, 0L)
        }
        // add index vbo
        MemoryStack.stackPush().use { memoryStack ->

            val vbo = vao.attachVBO(VBOType.Index, VBO())

            val buffer = memoryStack.callocInt(indices.size)

            buffer.put(indices).flip()

            // The element array binding is stored in the bound VAO, so render() only needs
            // vao.bind() before glDrawElements.
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, vbo.id)
            glBufferData(GL_ELEMENT_ARRAY_BUFFER, buffer, GL_STATIC_DRAW)

        }

        // Unbinding the array buffer leaves the attribute pointer set above intact, while the
        // element buffer stays bound so the VAO keeps it.
        glBindBuffer(GL_ARRAY_BUFFER, 0)

        glBindVertexArray(0)
        vao.unbind()

        triangle = Entity()


        // On each "FF02" sync key, picks random RGB values between 0 and 1, sends the same colour
        // to lights 21, 0, 1 and 20 when networkLights exists, and restarts the pulse.
        engine.music.addSync(object : Syncable{
            override fun sync() {
                triangleColor.x = MathUtils.random(1f)
                triangleColor.y = MathUtils.random(1f)
                triangleColor.z = MathUtils.random(1f)

                engine.networkLights?.setLight(21, triangleColor.x, triangleColor.y, triangleColor.z)
                engine.networkLights?.setLight(0, triangleColor.x, triangleColor.y, triangleColor.z)
                engine.networkLights?.setLight(1, triangleColor.x, triangleColor.y, triangleColor.z)
                engine.networkLights?.setLight(20, triangleColor.x, triangleColor.y, triangleColor.z)

                lerp.reset()
                lerp.setLengthInSeconds(0.1f)            }

        }, "FF02")

        // Initial vertical offset of the triangle
        triangleOverallPosition.y = 2f
    }

    override fun create() {

    }

    override fun resize(width: Int, height: Int) {

    }

    /**
     * Restarts the music from zero and rewinds all three timelines so the scene replays from the
     * start.
     */
    override fun reset() {
        lerp.reset()
        engine.runningTime = 0f
        engine.music.play(Timestamp(0,0,0f))
        triangleToCenter.reset()
        triangleToDown.reset()
        triangleToDown.enabled = false
        dontRenderAnymore = false
    }

    override fun update(delta: Float) {

        // Past 15 s of music the scene hands over to Birds and stops drawing its triangle.
        if(engine.music.position() > Timestamp(0,0,15f).seconds)
        {
            engine.changeScene(Birds::class, true)
            dontRenderAnymore = true
        }


        // Once set, enabled stays true until reset(), so the drop wins over the centre approach
        // for the rest of the scene.
        if(engine.music.position() > Timestamp(0,0,13f).seconds)
            triangleToDown.enabled = true

        if(triangleToDown.enabled) {
            // The offset is -5 times the eased value, so the triangle moves downward as the value
            // grows; here apply() is read before update(), the reverse of the other branch.
            triangleOverallPosition.y = (-5f * triangleToDown.apply())
            triangleToDown.update(delta)
        }
        else
        {
            triangleToCenter.update(delta)
            triangleOverallPosition.y = (5f * (1f - triangleToCenter.apply()))
        }

        // Position is rebuilt every frame as an orbit on the running time, with x amplitude 2 and
        // y amplitude 1.2 at triple frequency, plus the overall offset.
        triangle.position = Vector3f(0f, 0f, 0f)
        // Rotation accumulates across frames, with amounts about each axis scaled by delta at
        // rates 0.7, 1 and 0.4.
        triangle.rotation = triangle.rotation.rotate(delta * 0.7f, delta, delta * 0.4f);
        triangle.position.x = MathUtils.cos(engine.runningTime) * 2f
        triangle.position.y = MathUtils.sin(engine.runningTime * 3) * 1.2f
        triangle.position.add(triangleOverallPosition)

        // rises and falls back over the pulse
        val easingFunc = { t: Float -> Math.sin(t * Math.PI) }
        val maxScale = 2.2f
        // After the pulse finishes, the scale keeps the last value computed.
        if(!lerp.isFinished()) {
            lerp.update(delta)
            triangle.scale.y = 1 + easingFunc(lerp.apply()).toFloat() * maxScale
            triangle.scale.x = 1 + easingFunc(lerp.apply()).toFloat() * maxScale * 1.5f
        }
    }

    override fun render() {
        // Depth test is enabled and both buffers are cleared every frame, even after
        // dontRenderAnymore, so the screen is left blank.
        glEnable(GL_DEPTH_TEST)
        glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)
        glDisable(GL_CULL_FACE)

        if(!dontRenderAnymore) {
            shader.bind()
            shader.setUniform("col", triangleColor)

            shader.setUniform("projectionMatrix", projectionMatrix)
            shader.setUniform("worldMatrix", worldMatrix)
            shader.setUniform("modelMatrix", triangle.model())

            vao.bind()

            glDrawElements(GL_TRIANGLES, indices.size, GL_UNSIGNED_INT, 0L)

            vao.unbind()
            shader.unbind()
        }
    }

    override fun pause() {
    }

    override fun dispose() {
        super.dispose()
        vao.dispose()
    }

    override fun resume() {
    }
}
