/*
 * Runs a libGDX application that loads a music-sync text and a music track through
 * Demo.assetManager, then builds a FitViewport, scenes from StaticInitialization, a cursor and an
 * orthographic projection. Scenes are kept in a map keyed by their class, and changeScene calls
 * onExit on the old scene, optionally resets the new one, then calls onEnter with the old one.
 * Each frame, render scales the frame delta by bulletTimeMultiplier and updates the lights, the
 * music and the active scene, then draws it. create must run before anything else, since music,
 * viewport, activeScene and orthographicProjection are lateinit.
 */
package com.garbenor

import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputMultiplexer
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.assets.AssetDescriptor
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.utils.viewport.FitViewport
import com.badlogic.gdx.utils.viewport.Viewport
import com.mygdx.game.MusicSync
import com.other.StaticInitialization
import kotlin.reflect.KClass
import ktx.assets.DelayedAsset
import org.joml.Matrix4f

class GameEngine(val startParams: StartParams) : ApplicationListener, InputProcessor {

    /**
     * Set by changeScene and cleared by render, which skips exactly one render call after a
     * switch.
     */
    private var sceneChanged = false
    /**
     * Raw frame delta before bullet-time scaling, for timing that must not slow down.
     */
    var bulletTimeIgnoredDelta = 0.0f

    private val cameraDepth = 10f
    lateinit var orthographicProjection: Matrix4f
    lateinit var music: MusicSync
    var networkLights: NetworkLights? = null

    /**
     * One instance per class: adding a second scene of the same class replaces the first.
     */
    private val scenes = hashMapOf<KClass<out BaseGame>, BaseGame>()
    /**
     * Becomes the active scene when sceneList returns no scenes.
     */
    private val dummyScene = DummyScene(this)
    private lateinit var activeScene: BaseGame

    // This is used to adapt different resolutions.
    lateinit var viewport: Viewport

    var runningTime = 0.0f
    /**
     * Scales each frame's delta, so 0.5 at 60 fps gives about 0.0083 seconds per frame instead of
     * 0.0167.
     */
    var bulletTimeMultiplier = 1.0f

    val inputMultiplexer = InputMultiplexer()

    val virtualScreenWidth = StaticInitialization.virtualScreenWidth

    val virtualScreenHeight = StaticInitialization.virtualScreenHeight


    fun songPosition(): Float {

        return music.position()
    }

    /**
     * This method is called automatically and all initializations should be done in here.
     */
    override fun create() {
        if (startParams.fullscreen) Gdx.graphics.setFullscreenMode(Gdx.graphics.displayMode)

        // Route all input events through the multiplexer so other classes can add their own processors.
        inputMultiplexer.addProcessor(this)
        // This engine is added first, so it sees each event before any processor added later.
        Gdx.input.inputProcessor = inputMultiplexer


        Demo.assetManager.setLoader(TextFile::class.java, TextLoader(InternalFileHandleResolver()))

        // We have one text file for the synchronization.
        val textAsset = DelayedAsset(
                Demo.assetManager,
                AssetDescriptor(StaticInitialization.musicSyncFileName, TextFile::class.java)
        )

        // ..also a music file.
        val musicAsset = DelayedAsset(
                Demo.assetManager,
                AssetDescriptor(StaticInitialization.musicFileName, Music::class.java)
        )

        // The sync text must be present here, or the !! throws before any scene is created.
        music = MusicSync(textAsset.asset.text!!, Demo.assetManager, StaticInitialization.musicFileName)
        music.volume(0.8f)

        StaticInitialization.loadAssets()

        // Force assets to load right now.
        Demo.assetManager.finishLoading()

        // Network lights exist only when an address was given, so every use goes through a
        // null-safe call.
        if (startParams.networkAddress.isNotEmpty()) {
            networkLights = NetworkLights(startParams.networkPort, startParams.networkAddress)
            networkLights?.setDropAmount(45)
        }

        viewport = FitViewport(
                StaticInitialization.virtualScreenWidth.toFloat(), StaticInitialization.virtualScreenHeight.toFloat()
        )

        val sceneArray = StaticInitialization.sceneList(this)
        sceneArray.forEach {
            it.create()
            addScene(it)
        }

        // The first listed scene starts active, and a fresh DummyScene stands in as the scene it
        // was entered from.
        activeScene = sceneArray.firstOrNull() ?: dummyScene
        activeScene.reset()
        activeScene.onEnter(DummyScene(this))


        // The cursor keeps its own copy of the pixmap, and the window disposes the cursor.
        val pixmap = Pixmap(Gdx.files.internal("cursor.png"))
        val cursor = Gdx.graphics.newCursor(pixmap, 0, 0)
        pixmap.dispose()
        Gdx.graphics.setCursor(cursor)


        // 0 0 will be the lower left corner.
        orthographicProjection = Matrix4f().ortho(0f, viewport.worldWidth, 0f, viewport.worldHeight, -1f, 1f)
    }

    fun aspectRatio(): Float {
        // For example, a 1920 by 1080 world gives about 1.78.
        return viewport.worldWidth / viewport.worldHeight
    }


    fun addScene(scene: BaseGame) {
        scenes[scene::class] = scene
    }

    fun changeScene(to: KClass<out BaseGame>, resetNextScene: Boolean = false) {
        // Only scenes registered through addScene can be reached, and any other class throws.
        val nextScene = scenes[to] ?: throw Exception("Cannot change to $to scene. Did you load it?")
        activeScene.onExit(nextScene)

        val lastScene = activeScene
        // Transition to new scene.
        activeScene = nextScene
        // Without a reset, the scene resumes with whatever state it had when it was left.
        if (resetNextScene) activeScene.reset()
        activeScene.onEnter(lastScene)
        sceneChanged = true
    }

    fun nextScene() {
        // With no scenes the dummy scene stays.
        if (scenes.isEmpty()) return
        // The cycling order comes from hash map iteration, not from the order of sceneList.
        val iterator = scenes.entries.iterator()
        // Advance the iterator past the active scene.
        while (iterator.hasNext() && scenes.size > 1) {
            if (iterator.next().value == scenes[activeScene::class]) break
        }

        // Wrap around to the first scene when the active one was last.
        val nextScene = if (iterator.hasNext()) iterator.next().value else scenes.entries.iterator().next().value
        changeScene(nextScene::class, true)
    }

    /**
     * This method will be called by the main thread as often as possible.
     */
    override fun render() {
        val delta = Gdx.graphics.deltaTime * bulletTimeMultiplier
        bulletTimeIgnoredDelta = Gdx.graphics.deltaTime
        // runningTime follows the scaled delta, so it runs slower during bullet time.
        runningTime += delta

        // Update color lights.
        networkLights?.update(delta)
        music.update()

        activeScene.update(delta)

        // A scene switched to during update is not drawn until the next frame.
        if (sceneChanged.not()) activeScene.render()
        else sceneChanged = false

        viewport.apply()

        // Holding Escape on any frame ends the application.
        if (Gdx.input.isKeyPressed(Input.Keys.ESCAPE)) {
            Gdx.app.exit()
        }
    }


    /**
     * Returning false lets these events go on to processors added later in the multiplexer.
     */
    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        return false
    }

    override fun mouseMoved(screenX: Int, screenY: Int): Boolean {
        return false
    }

    override fun keyTyped(character: Char): Boolean {
        return false
    }

    override fun scrolled(amountX: Float, amountY: Float): Boolean {
        return false
    }

    /**
     * This returns true for every key, so later processors never receive key-up events.
     */
    override fun keyUp(keycode: Int): Boolean {


        when (keycode) {
            // Reset scene.
            Input.Keys.F1 -> {
                activeScene.reset()
            }

            // Change scene.
            Input.Keys.F5 -> {
                nextScene()
            }

        }

        return true
    }

    fun virtualWidth() = StaticInitialization.virtualScreenWidth.toFloat()
    fun virtualHeight() = StaticInitialization.virtualScreenHeight.toFloat()


    override fun keyDown(keycode: Int): Boolean {
        return false
    }

    override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
        return false
    }

    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        return false
    }

    override fun pause() {}

    override fun resume() {}


    override fun resize(width: Int, height: Int) {
        viewport.update(width, height)
        // Only the active scene is told about the new size; inactive scenes are not.
        activeScene.resize(width, height)
    }

    override fun dispose() {
        // Every registered scene is disposed, but dummyScene is never in the map and is not
        // disposed here.
        scenes.values.forEach { it.dispose() }
        Demo.dispose()
    }

}
