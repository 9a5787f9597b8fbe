/*
 * Draws a room into an offscreen framebuffer, then draws three diamond meshes with weighted
 * blended transparency into two accumulation textures and composites them over the room image on
 * the back buffer. Each update compares the music position against fixed times to add states to
 * sceneState, and each active state advances LerpService instances that change
 * engine.bulletTimeMultiplier, the shared diamondDistance read by every diamond's update closure,
 * diamond dimming and the logo alpha. The camera orbits on sin/cos of running time, and the
 * rebuilt worldMatrix feeds both the room pass and the diamond pass. create must run before resize
 * or onEnter, because both tear down and rebuild the framebuffers that create first makes.
 */
package com.other

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils.cos
import com.badlogic.gdx.math.MathUtils.sin
import com.garbenor.BaseGame
import com.garbenor.Demo
import com.garbenor.Framebuffer
import com.garbenor.GameEngine
import com.garbenor.Image2D
import com.garbenor.LerpService
import com.garbenor.Mesh
import com.garbenor.MeshObject
import com.garbenor.ScreenQuad
import com.garbenor.StaticMeshesLoader
import com.garbenor.Utils
import com.mygdx.game.Syncable
import com.mygdx.game.Timestamp

import java.nio.IntBuffer

import kotlinx.support.jdk7.use

import org.joml.AxisAngle4f
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL12
import org.lwjgl.opengl.GL14
import org.lwjgl.opengl.GL20
import org.lwjgl.opengl.GL30
import org.lwjgl.opengl.GL31
import org.lwjgl.opengl.GL40
import org.lwjgl.opengl.GL40C
import org.lwjgl.opengl.GL43
import org.lwjgl.system.MemoryStack

/*
* Three diamonds drawn with weighted blended transparency over the room scene.
* */
class Tomb (override val engine: GameEngine) : BaseGame(

) {

    /**
     * Camera position. It is given to Room at construction and rewritten on every update before
     * worldMatrix is rebuilt from it.
     */
    private val camPos = Vector3f(0f, 0f, -3f)
    private lateinit var sceneFramebuffer: Framebuffer

    private var globalAngle = 0F
    private var opacity = 0.6f
    private var depthScale = 1f

    /**
     * GL texture names. They stay 0 until createFramebuffers runs: texture 1 holds the RGBA colour
     * sum and texture 2 the revealage.
     */
    private var accumulationTexture1 = 0
    private var accumulationTexture2 = 0
    private var accumulationFBO = 0
    private lateinit var meshObject: MeshObject
    private lateinit var screenQuad : ScreenQuad
    private var diamonds : Array<Diamond>
    private var worldMatrix: Matrix4f
    private var projectionMatrix: Matrix4f
    private var orthographicProjection: Matrix4f
    /**
     * Drives the SLOWMO drop of the time multiplier. lerpSlowmoBackToNormal drives the BACKTOSPEED
     * rise.
     */
    private var lerpSlowmo = LerpService(Interpolation.linear, 0.5F)
    private var lerpSlowmoBackToNormal = LerpService(Interpolation.linear, 3F)
    /**
     * Pulls diamondDistance inward during SLOWMO. lerpDiamondBackToNormal pushes it back out
     * during BACKTOSPEED.
     */
    private var lerpDiamondClose = LerpService(Interpolation.exp5, 0.5F, true)
    private var lerpDiamondBackToNormal = LerpService(Interpolation.exp5, 0.5F, true)
    private var lerpCameraCloser = LerpService(Interpolation.exp5, 2F, true)

    /**
     * Fades the logo in during LOGO. render draws demoImage instead of fadeImage only while this
     * lerp is enabled.
     */
    private var lerpDemopaja = LerpService(Interpolation.linear, 5f, false)
    private lateinit var fadeImage: Image2D
    /**
     * Fades the black overlay out, since the overlay's alpha is 1 minus this lerp's value.
     */
    val fadeScreenInLerp = LerpService(Interpolation.linear, 0.3F, true)
    private var room: Room

    /**
     * Frees everything createFramebuffers made. Calling it before create throws, because
     * sceneFramebuffer is lateinit.
     */
    fun removeFramebuffers() {
        GL40.glDeleteTextures(intArrayOf(accumulationTexture1, accumulationTexture2))
        GL40.glDeleteFramebuffers(accumulationFBO)
        sceneFramebuffer.dispose()
    }

    /**
     * States live in a HashSet, so several can be active at once, and update handles every member
     * each frame.
     */
    enum class DiamondState {
        START,
        SLOWMO,
        BLINK,
        LOGO,
        BACKTOSPEED
    }
    /**
     * Restarts the scene: it sets the clock, rebuilds the framebuffers at window size, restores
     * the diamond radius and rewinds the forward lerps.
     */
    override fun onEnter(from: BaseGame) {
        super.onEnter(from)
        engine.runningTime = 36.020267F
        diamonds.forEach {
            it.reset()
        }
        resize(Gdx.graphics.width, Gdx.graphics.height)
        diamondDistance = initialDiamondDistance
        lerpSlowmo.reset()
        lerpDiamondClose.reset()
        fadeScreenInLerp.reset()
        lerpDemopaja.reset()
        lerpDemopaja.enabled = false
        // Removing the set from itself empties it, so no state from an earlier visit carries over.
        sceneState.removeAll(sceneState)
    }

    /**
     * Restores normal time so the SLOWMO scaling does not leak into the next scene.
     */
    override fun onExit(to: BaseGame) {
        super.onExit(to)
        engine.bulletTimeMultiplier = 1f
    }

    /**
     * Sizes the first buffers to the virtual screen; resize later rebuilds them at window size.
     * The !! throws if the loader's first mesh is null.
     */
    override fun create() {
        createFramebuffers(engine.virtualScreenWidth, engine.virtualScreenHeight)
        val mesh: Mesh = StaticMeshesLoader.load(
            "examples/models/diamond/diamond.obj", "examples/models/diamond",
            vboMode = StaticMeshesLoader.VBOMode.Interleaved
        ).first()!!
        meshObject = MeshObject(mesh)
        screenQuad = ScreenQuad()
    }
    /**
     * Deals with creating the accumulation buffers.
     */
    fun createFramebuffers(width: Int, height: Int) {
        sceneFramebuffer = Framebuffer(width, height)
        // Stack-allocated IntBuffers receive the generated names and are freed when use ends.
        MemoryStack.stackPush().use { stack ->
            val t1 : IntBuffer = stack.callocInt(1)
            GL11.glGenTextures(t1)
            val t2 : IntBuffer = stack.callocInt(1)
            GL11.glGenTextures(t2)
            accumulationTexture1 = t1.get()
            accumulationTexture2 = t2.get()
        }

        // Make the accumulation render targets. One RGBA16F for RGBA color
        // accumulation, and one R16F for revealage.
        GL43.glBindTexture(GL31.GL_TEXTURE_RECTANGLE, accumulationTexture1)
        // Rectangle textures have no mipmaps and take texel coordinates, so clamping and nearest
        // filtering keep reads exact.
        GL31.glTexParameteri(GL31.GL_TEXTURE_RECTANGLE, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE)
        GL31.glTexParameteri(GL31.GL_TEXTURE_RECTANGLE, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE)
        GL31.glTexParameteri(GL31.GL_TEXTURE_RECTANGLE, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST)
        GL31.glTexParameteri(GL31.GL_TEXTURE_RECTANGLE, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST)
        // A zero data pointer allocates storage without uploading anything.
        GL31.glTexImage2D(GL31.GL_TEXTURE_RECTANGLE, 0, GL30.GL_RGBA16F, width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, 0L)
        GL43.glBindTexture(GL31.GL_TEXTURE_RECTANGLE, accumulationTexture2)
        GL31.glTexParameteri(GL31.GL_TEXTURE_RECTANGLE, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE)
        GL31.glTexParameteri(GL31.GL_TEXTURE_RECTANGLE, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE)
        GL31.glTexParameteri(GL31.GL_TEXTURE_RECTANGLE, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST)
        GL31.glTexParameteri(GL31.GL_TEXTURE_RECTANGLE, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST)
        GL31.glTexImage2D(GL31.GL_TEXTURE_RECTANGLE, 0, GL30.GL_R16F, width, height, 0, GL11.GL_RED, GL11.GL_FLOAT, 0L)
        MemoryStack.stackPush().use { stack ->
            val afbo : IntBuffer = stack.callocInt(1)
            GL31.glGenFramebuffers(afbo)
            accumulationFBO = afbo.get()
        }
        // Attachment 0 is the colour sum and attachment 1 the revealage. The clears and blend
        // settings in rend index the buffers in this same order.
        GL31.glBindFramebuffer(GL30.GL_FRAMEBUFFER, accumulationFBO)
        GL31.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL31.GL_TEXTURE_RECTANGLE, accumulationTexture1, 0)
        GL31.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT1, GL31.GL_TEXTURE_RECTANGLE, accumulationTexture2, 0)
        if (GL31.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) == GL30.GL_FRAMEBUFFER_COMPLETE) // we are done with binding
            println("success!")
        // Rebinds the default framebuffer so later draws do not land in the accumulation targets.
        GL31.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0)
    }

    /**
     * Runs two passes. The first draws every diamond into accumulationFBO, and the second samples
     * both accumulation textures plus backgroundTextureId onto a screen quad.
     */
    fun rend(backgroundTextureId: Int) {
        // Disable depth testing during this pass
        GL31.glDisable(GL11.GL_DEPTH_TEST)

        // Bind the framebuffer we want to write accumulation textures to as a drawing target
        GL31.glBindFramebuffer(GL30.GL_FRAMEBUFFER, accumulationFBO)

        // Specify the draw buffers
        MemoryStack.stackPush().use { stack ->
            val ats = stack.callocInt(2)
            // flip sets the limit to 2, so glDrawBuffers reads exactly both attachments.
            ats.put(intArrayOf(GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1)).flip()
            GL20.glDrawBuffers(ats)
        }
        // Reads and discards any pending GL error flag.
        GL11.glGetError()
        // Clear the accumulation buffers to zero and one respectively, this is
        // required because additive blending is used in this pass.
        MemoryStack.stackPush().use { stack ->
            val clearColorZero = stack.callocFloat(4)
            clearColorZero.put(floatArrayOf(0f, 0f, 0f, 0f)).flip()
            val clearColorOne = stack.callocFloat(4)
            clearColorOne.put(floatArrayOf(1f, 1f, 1f, 1f)).flip()
            // Buffer 0 starts at zero because it is a sum. Buffer 1 starts at one, meaning fully
            // revealed, because it is a product.
            GL31.glClearBufferfv(GL11.GL_COLOR, 0, clearColorZero)
            GL31.glClearBufferfv(GL11.GL_COLOR, 1, clearColorOne)
        }
        GL11.glEnable(GL11.GL_BLEND)
        GL31.glBlendEquation(GL14.GL_FUNC_ADD)
        // Attachment 0 adds every fragment. Attachment 1 computes dst*(1-src): two fragments
        // writing 0.3 and 0.5 leave 1*0.7*0.5 = 0.35.
        GL40C.glBlendFunci(0, GL11.GL_ONE, GL11.GL_ONE)
        GL40C.glBlendFunci(1, GL11.GL_ZERO, GL11.GL_ONE_MINUS_SRC_COLOR)

        // Bind the mesh material's texture to unit 0.
        val material = meshObject.mesh.material
        // Nothing is bound to unit 0 when the material or its texture is null.
        if (material != null) {
            val texture = material.texture
            if (texture != null) {
                texture.bind(0)
            }
        }

        meshObject.scale = Vector3f(1f)

        // Render all transparent objects
        // This draws all the diamonds in the world and writes the accumulation textures.
        var shader = Demo.getShader("wboit_render2")

        shader.bind()

        for(diamond in diamonds) {
            // Restores the base scale each frame. Without this, the in-place shrink below would
            // compound across frames until the diamond vanished.
            diamond.meshObject.scale = Vector3f(diamond.initialScale)

            // Draws each diamond as 10 nested shells. With opacity 0.6, shell 1 has alpha 0.54 and
            // scale 0.7x, while shell 10 has alpha 0 and scale about 0.028x, so the outer shells
            // are the most opaque.
            val numlayers = 10F
            for(counter in 1 .. numlayers.toInt()) {
                shader.setUniform("uAlpha", (diamond.opacity * (numlayers-counter)/numlayers))
                shader.setUniform("uDepthScale", 1f)
                shader.setUniform("colorAdd", diamond.colorAdd)
                diamond.meshObject.scale.mul(0.7f)
                // Passes the combined projection, view and model product under the name
                // uModelViewMatrix.
                shader.setUniform("uModelViewMatrix", Utils.MVP(projectionMatrix, worldMatrix, diamond.meshObject.model()))
                diamond.render()
            }
        }

        shader.unbind()
        GL31.glDisable(GL11.GL_BLEND)

        // Now bindthe composite framebuffer object as the target
        GL31.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0)
        // Composites onto the back buffer of the default framebuffer.
        GL31.glDrawBuffer(GL11.GL_BACK)

        // Read from the accumulation buffers and blend them over the background scene
        shader = Demo.getShader("wboit_combine2")
        shader.bind()
        shader.setUniform("uBackgroundColor", Vector3f(0f, 0f, 0f))
        // Unit 0, which held the mesh texture, is reused here for the colour sum.
        shader.bindGLTextureRect("ColorTex0", 0, accumulationTexture1)

        shader.bindGLTextureRect("ColorTex1", 1, accumulationTexture2)
        shader.bindGLTexture("BackgroundScene", 2, backgroundTextureId)

        // Uses the orthographic projection built in init, which spans plus and minus aspectRatio
        // horizontally.
        shader.setUniform("uModelViewMatrix", Utils.MVP(orthographicProjection, worldMatrix))
        screenQuad.render()
        shader.unbind()

        // Restores depth testing, which render also enables, for the next room pass.
        GL31.glEnable(GL11.GL_DEPTH_TEST)
    }

    /**
     * Intentionally empty, since onEnter does the per-visit resetting.
     */
    override fun reset() {

    }

    /**
     * Shared orbit radius read by each diamond's updateBehaviour every frame. SLOWMO takes it from
     * 4.5 to 1.5 as its lerp goes from 0 to 1, and BACKTOSPEED takes it back.
     */
    private var diamondDistance : Float
    val initialDiamondDistance = 4.5f
    override fun update(delta: Float) {
        // Checked every frame, so states are re-added each time, but the set ignores duplicates.
        // From 58 s the removal below runs after the additions, so SLOWMO and BACKTOSPEED are
        // never both present, and they never both write the multiplier.
        if(engine.music.position() > Timestamp(0, 0, 39.5f).seconds) {
            sceneState.add(DiamondState.SLOWMO)
        }
        if(engine.music.position() > Timestamp(0, 0, 48f).seconds) {
            sceneState.add(DiamondState.BLINK)
        }
        if(engine.music.position() > Timestamp(0, 0, 54f).seconds) {
            sceneState.add(DiamondState.LOGO)
        }
        if(engine.music.position() > Timestamp(0, 0, 58f).seconds) {
            sceneState.remove(DiamondState.SLOWMO)
            sceneState.add(DiamondState.BACKTOSPEED)
        }

        // Ends the application when the music stops.
        if(!engine.music.isPlaying) {
            Gdx.app.exit()
        }

        for(s in sceneState) {
            when (s) {
                DiamondState.START -> {
                }
                DiamondState.SLOWMO -> {
                    lerpDiamondClose.update(delta)
                    lerpSlowmo.update(delta)
                    // The multiplier falls from 1 at lerp 0 to 0.1 at lerp 1; for example, 0.5
                    // gives 0.55.
                    engine.bulletTimeMultiplier = 1f-(lerpSlowmo.apply()*0.9f)
                    diamondDistance = initialDiamondDistance-(lerpDiamondClose.apply() * 3F)
                }
                DiamondState.BLINK -> {
                    // map is used only for its side effect, and the list it builds is discarded.
                    diamonds.map {it.enableDimming = true}
                }
                DiamondState.LOGO -> {
                    lerpDemopaja.enabled = true
                    // Advanced by engine.bulletTimeIgnoredDelta rather than the delta used by the
                    // other states.
                    lerpDemopaja.update(engine.bulletTimeIgnoredDelta)
                    demoImage.alpha = lerpDemopaja.apply()
                }
                DiamondState.BACKTOSPEED -> {
                    // Reapplied every frame while the state is active.
                    diamonds.map {it.speed = 0.3f
                    it.opacitySpeed = 1f}
                    lerpSlowmoBackToNormal.update(delta)
                    lerpDiamondBackToNormal.update(delta)
                    // Mirrors SLOWMO: the multiplier rises from 0.1 back to 1 and the distance from
                    // 1.5 back to 4.5.
                    engine.bulletTimeMultiplier = 0.1f+(lerpSlowmoBackToNormal.apply()*0.9f)
                    diamondDistance = 1.5f+(lerpDiamondBackToNormal.apply() * 3F)
                }
            }
        }

        // Once the lerp finishes it is disabled, and the overlay keeps its last alpha.
        if(fadeScreenInLerp.enabled) {
            fadeScreenInLerp.update(delta)
            fadeImage.alpha = 1-fadeScreenInLerp.apply()
        }

        if(fadeScreenInLerp.isFinished()) {
            fadeScreenInLerp.enabled = false
        }

        // y and z share one sine, so they rise and fall together. At running time 0 the camera
        // sits at (3.5, 0, 0).
        camPos.y = sin(engine.runningTime) * 3F
        camPos.z = sin(engine.runningTime) * 4F
        camPos.x = cos(engine.runningTime) * 3.5F

        // Rebuilt after camPos so both render passes use this frame's camera.
        worldMatrix = Matrix4f().lookAt(camPos, Vector3f(0f), Vector3f(0f, 1f, 0f))

        globalAngle = engine.runningTime
        diamonds.map {
            it.update(delta)
        }
        depthScale = (sin(engine.runningTime) + 1F) * 0.5F
        room.update(delta)
    }

    /**
     * Clears the default framebuffer, draws the room into sceneFramebuffer, then lets rend blend
     * the diamonds over that texture.
     */
    override fun render() {
        GL11.glEnable(GL11.GL_DEPTH_TEST)
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT or GL11.GL_DEPTH_BUFFER_BIT)
        sceneFramebuffer.begin()
        room.render(projectionMatrix, worldMatrix)

        sceneFramebuffer.end()


        // Reset viewport for correct screen size
        engine.viewport.apply()
        rend(sceneFramebuffer.texture())

        // Only one overlay is drawn per frame.
        if (lerpDemopaja.enabled) {
            demoImage.render(engine, 0f, 0f, engine.virtualWidth(), engine.virtualHeight())
        } else {
            fadeImage.render(engine, 0f, 0f, engine.virtualWidth(), engine.virtualHeight())
        }
    }

    /**
     * Frees the same GL objects as removeFramebuffers, plus the quad, mesh and both images.
     */
    override fun dispose() {
        super.dispose()
        GL31.glDeleteFramebuffers(accumulationFBO)
        GL11.glDeleteTextures(accumulationTexture1)
        GL11.glDeleteTextures(accumulationTexture2)
        screenQuad.dispose()
        meshObject.dispose()
        sceneFramebuffer.dispose()
        demoImage.dispose()
        fadeImage.dispose()
    }

    override fun pause() {

    }

    override fun resume() {

    }

    /**
     * Rebuilds the buffers at the new size, which requires create to have run first.
     */
    override fun resize(width: Int, height: Int) {
        super.resize(width, height)
        removeFramebuffers()
        createFramebuffers(width, height)
    }

    val demoImage : Image2D
    var sceneState = HashSet<DiamondState>()
    /**
     * Runs after the properties declared above it, so initialDiamondDistance is already 4.5 here.
     * bassflip is initialized after this block, but only the sync callbacks read it.
     */
    init {
        diamondDistance = initialDiamondDistance
        // Projection matrix : 75° Field of View, display range : 0.01 unit <-> 100 units
        projectionMatrix = Matrix4f().perspective(Math.toRadians(75.0).toFloat(), engine.aspectRatio(), 0.01f, 100f)
        // Spans plus and minus aspectRatio horizontally and -1 to 1 vertically.
        orthographicProjection = Matrix4f().ortho(-engine.aspectRatio(), engine.aspectRatio(), -1f, 1f, 0.1f, 100f)
        worldMatrix = Matrix4f().lookAt(camPos, Vector3f(0f), Vector3f(0f, 1f, 0f))
        // The sync tags FF07 to FF09 are the same tags the light callbacks below listen for.
        val blueDiamond = Diamond(engine, Vector3f(0.3f, 0.4f, 0.8f), syncTag = "FF07")
        // Each axis uses its own frequency of running time, scaled by diamondDistance. Because the
        // closure reads diamondDistance on every call, lerping that one field moves all three
        // diamonds.
        blueDiamond.updateBehaviour = { diamond, delta ->
            diamond.meshObject.position.x = sin(engine.runningTime * 3.2f * 0.8f) * diamondDistance
            diamond.meshObject.position.y = cos(engine.runningTime * 3.2f * 0.6f) * diamondDistance
            diamond.meshObject.position.z = cos(engine.runningTime * 3.2f * 0.2f) * diamondDistance
            diamond.meshObject.rotation = Quaternionf(AxisAngle4f(engine.runningTime * 2.5f, 0.5f, 0.3f, 1f))
        }
        val purpleDiamond = Diamond(engine, Vector3f(0.7f, 0.3f, 0.9f), Vector3f(0.4f, -0.4f, 0f), "FF08")
        purpleDiamond.updateBehaviour = { diamond, delta ->
            diamond.meshObject.position.x = sin(engine.runningTime * 3.2f * 0.3f) * diamondDistance
            diamond.meshObject.position.y = cos(engine.runningTime * 3.2f * 0.2f) * diamondDistance
            diamond.meshObject.position.z = cos(engine.runningTime * 3.2f * 0.8f) * diamondDistance
            diamond.meshObject.rotation = Quaternionf(AxisAngle4f(engine.runningTime * 1f, 0.2f, 0.5f, 0.7f))
        }
        val greenDiamond = Diamond(engine, Vector3f(0.2f, 0.8f, 0.2f), Vector3f(-0.4f, 0.1f, -0.2f), "FF09")
        greenDiamond.updateBehaviour = { diamond, delta ->

            diamond.meshObject.position.x = sin(engine.runningTime * 1.2f * 0.4f) * diamondDistance
            diamond.meshObject.position.y = cos(engine.runningTime * 1.2f * 0.9f) * diamondDistance
            diamond.meshObject.position.z = cos(engine.runningTime * 1.2f * 0.3f) * diamondDistance
            diamond.meshObject.rotation = Quaternionf(AxisAngle4f(engine.runningTime * 4f, 0.2f, 0.5f, 0.7f))
        }
        diamonds = arrayOf(blueDiamond, purpleDiamond, greenDiamond)
        room = Room(camPos, diamonds)

        demoImage = Image2D(Demo.assetManager.get<Texture>("examples/exampledemo/demopaja.png"))
        demoImage.alpha = 0.0f
        fadeImage = Image2D(Demo.assetManager.get<Texture>("examples/exampledemo/black.png"))
        // Alternates red between lights 23 and 22 on each FF05 trigger; the first trigger uses 23.
        // The ?. calls are skipped when networkLights is null.
        engine.music.addSync(object: Syncable {
            override fun sync() {
                val n = if(bassflip) { 23 } else { 22 }
                engine.networkLights?.setLight(n, 1f, 0f, 0f)
                bassflip = !bassflip
            }
        }, "FF05")

        engine.music.addSync(object: Syncable {
            override fun sync() {
                engine.networkLights?.setLight(3, 1f, 0f, 0f)
                engine.networkLights?.setLight(18, 1f, 0f, 0f)
            }
        }, "FF06")


        // Lights the pair for each diamond tag in a colour close to that diamond's own vector:
        // blue here, then purple for FF08 and green for FF09.
        engine.music.addSync(object: Syncable {
            override fun sync() {
                engine.networkLights?.setLight(0, 0f, 0f, 1f)
                engine.networkLights?.setLight(21, 0f, 0f, 1f)
            }
        }, "FF07")

        engine.music.addSync(object: Syncable {
            override fun sync() {
                engine.networkLights?.setLight(1, 0.5f, 0f, 1f)
                engine.networkLights?.setLight(20, 0.5f, 0f, 1f)
            }
        }, "FF08")

        engine.music.addSync(object: Syncable {
            override fun sync() {
                engine.networkLights?.setLight(2, 0f, 1f, 0f)
                engine.networkLights?.setLight(19, 0f, 1f, 0f)
            }
        }, "FF09")
    }

    var bassflip = true

}
