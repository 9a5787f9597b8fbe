/*
 * Animates a flock of instanced birds that orbit and flap around a pillar, with the timeline
 * driven by the music. A black overlay fades in, then the scene switches. The init block builds
 * the shader, camera matrices and a VAO with three vertex attributes. It then creates the bird
 * data and the pillar and registers a music sync that cycles colours. Each frame, update moves the
 * flock and sets per-bird wing states, and render sends those arrays as uniforms to draw every
 * bird in one instanced call. reset returns the lerps and pillar scale to their start so the scene
 * can replay.
 */
package com.other

import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.garbenor.BaseGame
import com.garbenor.Demo
import com.garbenor.Entity
import com.garbenor.GameEngine
import com.garbenor.Image2D
import com.garbenor.LerpService
import com.garbenor.ShaderProgram
import com.garbenor.Utils
import com.garbenor.VBO
import com.garbenor.VBOType
import com.mygdx.game.Syncable
import com.mygdx.game.Timestamp
import java.nio.FloatBuffer
import kotlin.math.PI
import kotlinx.support.jdk7.use
import org.joml.Matrix4f
import org.joml.Vector3f
import org.joml.Vector4f
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL11.GL_FLOAT
import org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_STATIC_DRAW
import org.lwjgl.opengl.GL15.glBindBuffer
import org.lwjgl.opengl.GL15.glBufferData
import org.lwjgl.opengl.GL20.glEnableVertexAttribArray
import org.lwjgl.opengl.GL20.glVertexAttribPointer
import org.lwjgl.opengl.GL40
import org.lwjgl.system.MemoryStack.stackPush

class Birds(override val engine: GameEngine) : BaseGame() {
    private var skipFirstFrame: Boolean = true
    var birdsToCenter: LerpService = LerpService(Interpolation.exp5, 2.0f, true)
    private val birdsToDown: LerpService = LerpService(Interpolation.exp5, 2.0f, false)
    val startYLocation: Float = 10.0f
    val overallLocation: Vector3f = Vector3f(0.0f, startYLocation, 0.0f)
    val fadeScreenLerp: LerpService = LerpService(Interpolation.linear, 0.5f, false)
    private var pillar: Pillar
    private var birds: BirdData

    /**
     * Disabling birdsToDown makes update take the centering branch again, and the zero scale hides
     * the pillar until its scale lerp is turned back on.
     */
    override fun reset() {
        lerp.reset()
        pillar.entity.scale = Vector3f(0.0f)
        pillar.scaleLerp.reset()
        pillar.scaleLerp.enabled = false
        fadeScreenLerp.reset()
        fadeScreenLerp.enabled = false

        birdsToDown.reset()
        birdsToCenter.reset()
        birdsToDown.enabled = false
    }

    override fun update(delta: Float) {
        // The descending branch applies before updating, and the centering branch updates before
        // applying. Both map a lerp value onto the flock's height: an apply() of 1 gives y = -5
        // here, or y = 10 * (1 - 1) = 0 in the centering branch.
        if (birdsToDown.enabled) {
            overallLocation.y = -5 * birdsToDown.apply()
            birdsToDown.update(delta)
        }
        else {
            birdsToCenter.update(delta)
            overallLocation.y = startYLocation * (1 - birdsToCenter.apply())
        }

        var offset = 1f
        for (i in 0 until birds.numBirds) {
            val interpolationSpeed = birds.interpolationSpeed[i]
            val polateOffset = interpolationSpeed * PI.toFloat()
            offset += 0 * delta
            // Spreads the birds over two full turns; with 25 birds each step is 4π / 25 ≈ 0.50
            // rad.
            val step = (4 * PI.toFloat()) / birds.numBirds

            // The orbit radius starts at 2 and grows by 2.5 for each unit returned by
            // Utils.loopolate.
            val rad = 2f + Utils.loopolate(engine) * 2.5f

            birds.matrix[i].position.x = MathUtils.cos(step * i + offset + engine.runningTime) * rad
            birds.matrix[i].position.z = MathUtils.sin(step * i + offset * 20 + engine.runningTime) * rad
            birds.matrix[i].position.y = MathUtils.sin(step * i + offset + engine.runningTime) * rad
            // Height is the sum of two sines at different frequencies, so before the flock offset
            // it can reach twice the radius.
            birds.matrix[i].position.y += MathUtils.sin(4 * step * i + offset + engine.runningTime) * rad
            birds.matrix[i].position.add(overallLocation)
            // The angles are scaled by delta, so the spin rate per second stays the same at any
            // frame rate.
            birds.matrix[i].rotation = birds.matrix[i].rotation.rotate(-0.2f * delta, 1.0f * delta, 0.25f * delta)

            val wingspeed = birds.interpolationSpeed[i]
            // The sine is shifted from [-1, 1] to [0, 1], and each bird's own speed also sets its
            // phase, so the wings do not beat in step.
            val animationValue = (MathUtils.sin(engine.runningTime * 5.0f * wingspeed + polateOffset) + 1) * 0.5f
            birds.interpolationState[i] = MathUtils.clamp(animationValue, 0.0f, 1.0f)
        }

        pillar.update(delta)
        // The fade starts at 30.87 s, about 1.13 s before the change to Tomb at 32 s, so the
        // overlay darkens before the switch.
        if (engine.music.position() >= Timestamp(0, 0, 32f).seconds) {
            engine.changeScene(Tomb::class, true)
        }
        if (engine.music.position() > Timestamp(0, 0, 30.87f).seconds) {
            fadeScreenLerp.enabled = true
        }
        fadeScreenLerp.update(delta)

        // The overlay alpha follows the fade lerp every frame; it stays at the lerp's start while
        // the lerp is disabled.
        fadeImage.alpha = fadeScreenLerp.apply()
    }

    /**
     * Wraps around the eight colours: index 7 becomes 8, which is reset to 0.
     */
    fun incrementColorIndex() {
        colorIndex++
        if (colorIndex >= colorList.size) {
            colorIndex = 0
        }
    }

    /**
     * The index is advanced before it is read, so the first call returns colorList[1], not
     * colorList[0].
     */
    fun nextColor(): Vector3f {
        incrementColorIndex()
        return colorList[colorIndex]
    }

    override fun render() {
        GL11.glEnable(GL11.GL_DEPTH_TEST)
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT or GL11.GL_DEPTH_BUFFER_BIT)
        // With culling off, back faces are drawn too, so the flat bird triangles stay visible from
        // either side as they spin.
        GL11.glDisable(GL11.GL_CULL_FACE)

        // The pillar uses the same projection and world matrices, so it shares the camera with the
        // birds.
        pillar.render(projectionMatrix, worldMatrix)
        shader.use {
            shader.setUniform("NUM_BIRDS", birds.numBirds)

            shader.setFloatArrayUniform("birdAnimation", birds.interpolationState)
            shader.setVec4fArrayUniform("birdPosition", birds.positions)
            shader.setEntityAsMat4ArrayUniform("birdMatrix", birds.matrix)

            shader.setUniform("col", triangleColor)
            shader.setUniform("projectionMatrix", projectionMatrix)
            shader.setUniform("worldMatrix", worldMatrix)
            vao.use {
                // Each instance draws positions.size / 3 = 18 / 3 = 6 vertices, and 25 instances
                // are drawn.
                GL40.glDrawArraysInstanced(GL11.GL_TRIANGLES, 0, positions.size / 3, birds.numBirds)
            }
        }

        // Drawn last over the full virtual screen, so its alpha darkens everything rendered before
        // it.
        fadeImage.render(engine, 0.0f, 0.0f, engine.virtualWidth(), engine.virtualHeight())
    }

    override fun pause() {

    }

    override fun dispose() {
        super.dispose()
        vao.dispose()
        fadeImage.dispose()
    }

    override fun create() {

    }

    override fun resume() {
    }

    override fun resize(width: Int, height: Int) {
    }

    var lerp: LerpService = LerpService(Interpolation.exp5, 0.5f)
    var wingLerp: LerpService = LerpService(Interpolation.exp5, 0.5f)
    private var triangle: Entity
    private var shader: ShaderProgram
    /**
     * The camera sits 6 units back on negative z and looks at the origin, where the flock orbits.
     */
    private val camPos: Vector3f = Vector3f(0.0f, 0.0f, -6.0f)
    private var worldMatrix: Matrix4f
    private var projectionMatrix: Matrix4f
    var triangleColor: Vector4f = Vector4f(0.0f, 1.0f, 1.0f, 1.0f)

    var colorIndex: Int = 0
    val colorList: Array<Vector3f> = arrayOf(
            Vector3f(1.0f, 0.0f, 0.0f),
            Vector3f(0.0f, 1.0f, 0.0f),
            Vector3f(0.0f, 0.0f, 1.0f),
            Vector3f(0.0f, 1.0f, 1.0f),
            Vector3f(1.0f, 0.0f, 1.0f),
            Vector3f(0.0f, 1.0f, 1.0f),
            Vector3f(1.0f, 1.0f, 0.0f),
            Vector3f(0.5f, 0.0f, 0.8f))

    private var vao: VAO
    lateinit var fadeImage: Image2D

    /**
     * Three floats per vertex give six vertices. interpolationVertex matches that layout, and
     * vertexShading holds one float for each of the six vertices.
     */
    val positions = floatArrayOf(0.0f, 0.5f, 0.5f, -0.5f, 0.0f, 0.0f, 0.5f, 0.0f, 0.0f, -0.5f, 0.0f, 0.0f, 0.0f, 0.5f, -0.5f, 0.5f, 0.0f, 0.0f)
    val interpolationVertex = floatArrayOf(0.0f, -1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f, 0.0f, 0.0f)
    val vertexShading = floatArrayOf(1.0f, 0.2f, 0.2f, 0.2f, 0.2f, 1.0f)
    val indices = intArrayOf(0, 1, 2, 1, 2, 3)

    init {
        Demo.addShader("birds",
                "examples/exampledemo/birdInstanced.vs",
                "examples/exampledemo/birdInstanced.fs")
        shader = Demo.getShader("birds")

        // A 75° vertical field of view, with near and far planes at 0.01 and 100.
        projectionMatrix = Matrix4f().perspective(Math.toRadians(75.0).toFloat(), engine.aspectRatio(), 0.01f, 100.0f)
        worldMatrix = Matrix4f()
                .lookAt(
                        camPos,                           //the position of your camera, in world space
                        Vector3f(0.0f, 0.0f, 0.0f),             //where you want to look at, in world space
                        Vector3f(0.0f, 1.0f, 0.0f)       //up vector
                )

        triangle = Entity()

        vao = VAO()
        vao.use {
            val vbo = vao.attachVBO(VBOType.Position, VBO(0, 0, 3))
            // The stack memory is released when use ends, which is fine because glBufferData
            // copies the data into the GL buffer. flip sets the limit so exactly positions.size
            // floats are uploaded.
            stackPush().use { stack ->
                val buffer: FloatBuffer = stack.callocFloat(positions.size)
                buffer.put(positions).flip()
                glBindBuffer(GL_ARRAY_BUFFER, vbo.id)
                glBufferData(GL_ARRAY_BUFFER, buffer, GL_STATIC_DRAW)

                glEnableVertexAttribArray(vbo.layoutNum)
                glVertexAttribPointer(vbo.index, vbo.size, GL_FLOAT, false, 0, 0)
            }
            val vbo2 = vao.attachVBO(VBOType.Custom1, VBO(1, 1, 3))
            stackPush().use { stack ->
                val buffer: FloatBuffer = stack.callocFloat(interpolationVertex.size)
                buffer.put(interpolationVertex).flip()
                glBindBuffer(GL_ARRAY_BUFFER, vbo2.id)
                glBufferData(GL_ARRAY_BUFFER, buffer, GL_STATIC_DRAW)

                glEnableVertexAttribArray(vbo2.layoutNum)
                glVertexAttribPointer(vbo2.index, vbo2.size, GL_FLOAT, false, 0, 0)
            }
            // This attribute has one component per vertex, which matches the six floats in
            // vertexShading.
            val vbo3 = vao.attachVBO(VBOType.Custom2, VBO(2, 2, 1))
            stackPush().use { stack ->
                val buffer: FloatBuffer = stack.callocFloat(vertexShading.size)
                buffer.put(vertexShading).flip()
                glBindBuffer(GL_ARRAY_BUFFER, vbo3.id)
                glBufferData(GL_ARRAY_BUFFER, buffer, GL_STATIC_DRAW)

                glEnableVertexAttribArray(vbo3.layoutNum)
                glVertexAttribPointer(vbo3.index, vbo3.size, GL_FLOAT, false, 0, 0)
            }

            // Unbinding the array buffer does not affect the VAO, because each
            // glVertexAttribPointer call already recorded its buffer.
            glBindBuffer(GL_ARRAY_BUFFER, 0)

            fadeImage = Image2D(Demo.assetManager["examples/exampledemo/black.png"])
            fadeImage.alpha = 0f
        }

        // birds and pillar are created at the end of init, and update and render rely on both.
        birds = BirdData(25)
        pillar = Pillar(engine)

        // Each time the music fires the "FF02" sync, the next colour is chosen and the same
        // Vector4f is handed to the pillar so both match. lerp is then restarted with a length of
        // 0.5 s.
        engine.music.addSync(object : Syncable {
            override fun sync() {
                triangleColor = Vector4f(nextColor(), 1.0f)
                pillar.externalColor = triangleColor
                lerp.reset()
                lerp.setLengthInSeconds(0.5f)
            }
        }, "FF02")
    }
}
