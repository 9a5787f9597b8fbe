package com.garbenor

import com.badlogic.gdx.Input
import com.mygdx.game.Timestamp
import com.other.Birds
import com.other.StartTriangle
import com.other.Tomb
import kotlin.math.abs
import kotlin.reflect.KClass
import org.joml.Vector4f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL30

/**
 * The demo as DesktopLauncher starts it with the light server on this machine, seeking through
 * its music.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class DemoTest {
    private val lights = LightReceiver(9909)
    private val app = TestApp { DesktopLauncher.main(arrayOf("127.0.0.1")) }
    private val engine = app.engine

    private fun seek(seconds: Float) = app.onGl { engine.music.play(Timestamp(0, 0, seconds)) }

    private fun waitForScene(scene: KClass<out BaseGame>) = TestApp.waitFor(10) { scene.isInstance(app.activeScene()) }

    private fun litPixels() = app.screen().count { it != 0 }

    private fun channels(rgb: Int) = listOf(rgb shr 16, rgb shr 8, rgb).map { it and 0xff }

    @Test
    @Order(1)
    fun `the demo starts with StartTriangle and the music from 0 s`() {
        assertTrue(app.activeScene() is StartTriangle)
        assertTrue(app.onGl { engine.music.isPlaying && engine.music.position() < 5f })
        // The triangle has dropped into view.
        TestApp.waitFor(10) { litPixels() > 1000 }
    }

    @Test
    @Order(2)
    fun `StartTriangle shows and sends a random colour on each FF02 sync and hands over to Birds at 15 s`() {
        val scene = app.activeScene() as StartTriangle
        val previous = app.onGl { Vector4f(scene.triangleColor) }
        // A sync has just given the triangle a new colour, before its lights fall off.
        TestApp.waitFor(5) { app.onGl { scene.triangleColor != previous } }
        val (colour, shown) = app.onGl { Vector4f(scene.triangleColor) to app.readScreen().filter { it != 0 } }
        val rgb = listOf(colour.x, colour.y, colour.z)
        lights.until(5) { l -> listOf(0, 1, 20, 21).all { i -> l[i]!!.zip(rgb).all { (light, c) -> abs(c * 255 - light) < 10 } } }
        val triangle = channels(shown.groupBy { it }.maxByOrNull { it.value.size }!!.key)
        triangle.zip(rgb).forEach { (pixel, c) -> assertTrue(abs(c * 255 - pixel) < 2) }

        seek(14.5f)
        waitForScene(Birds::class)
    }

    @Test
    @Order(3)
    fun `Birds go to the next colour on each FF02 sync, the pillar grows, and the screen fades to black before Tomb`() {
        val birds = app.activeScene() as Birds
        // The flock flies down into view.
        TestApp.waitFor(5) { litPixels() > 1000 }
        val first = app.onGl { Vector4f(birds.triangleColor) }
        TestApp.waitFor(5) { app.onGl { birds.triangleColor != first } }
        val second = app.onGl { Vector4f(birds.triangleColor) }
        val colours = birds.colorList.map { Vector4f(it, 1f) }
        // colorList holds some colours twice, so any entry equal to the first may be the one.
        assertTrue(colours.indices.any { i -> colours[i] == first && colours[(i + 1) % colours.size] == second })
        // Two triangles a bird, besides the pillar's twelve and the fade's two.
        val triangles = app.onGl {
            val query = GL15.glGenQueries()
            GL15.glBeginQuery(GL30.GL_PRIMITIVES_GENERATED, query)
            birds.render()
            GL15.glEndQuery(GL30.GL_PRIMITIVES_GENERATED)
            GL15.glGetQueryObjecti(query, GL15.GL_QUERY_RESULT).also { GL15.glDeleteQueries(query) }
        }
        assertEquals(25 * 2 + 12 + 2, triangles)

        seek(28.5f)
        // Grown, the pillar stands in the middle of the screen.
        val width = app.onGl { com.badlogic.gdx.Gdx.graphics.backBufferWidth }
        TestApp.waitFor(5) { app.screen().let { s -> s.size / 2 + width / 2 in s.indices && s[s.size / 2 + width / 2] != 0 } }

        seek(31f)
        TestApp.waitFor(5) { litPixels() == 0 }
        waitForScene(Tomb::class)
    }

    @Test
    @Order(4)
    fun `Tomb lights the room and the light server, slows down, shows the logo and comes back to speed`() {
        TestApp.waitFor(5) { litPixels() > app.screen().size / 2 }
        lights.until(5) { l -> listOf(22, 23).any { l[it]!![0] > 200 && l[it]!![1] == 0 && l[it]!![2] == 0 } }
        lights.until(5) { l -> l[0]!![2] > 200 && l[21] == l[0] }

        seek(40f)
        TestApp.waitFor(5) { app.onGl { engine.bulletTimeMultiplier } < 0.5f }
        seek(55f)
        // The logo, a white placeholder, fades in over the room.
        TestApp.waitFor(10) { app.screen().let { s -> s.count { channels(it).all { c -> c > 200 } } > s.size * 0.9 } }
        seek(58.5f)
        TestApp.waitFor(10) { app.onGl { engine.bulletTimeMultiplier } > 0.5f }
    }

    @Test
    @Order(5)
    fun `F5 switches to the next scene and F1 resets the active one`() {
        // Early in the music no scene hands over to another by itself.
        seek(5f)
        var scene = app.activeScene()
        // Birds had faded out, Tomb had shown its logo and StartTriangle had dropped away; each
        // shows again after F5.
        for (target in listOf(Birds::class, Tomb::class, StartTriangle::class)) {
            while (!target.isInstance(scene)) {
                val next = app.keyUp(Input.Keys.F5)
                assertNotEquals(scene, next)
                scene = next
            }
            // The frame of the switch is not drawn: the next one is.
            app.onGl { }
            TestApp.waitFor(10) { app.screen().let { s -> s.count { it != 0 } > 1000 && s.count { channels(it).all { c -> c > 200 } } < s.size / 2 } }
        }
        // Past 13 s the triangle drops; after F1 it comes down from above again.
        seek(13.05f)
        TestApp.waitFor(5) { app.onGl { engine.music.position() } > 13.2f }
        app.keyUp(Input.Keys.F1)
        assertTrue(app.onGl { engine.music.position() } < 2f)
        TestApp.waitFor(10) { app.screen().let { s -> (s.size / 2 until s.size).any { s[it] != 0 } } }
    }

    @Test
    @Order(6)
    fun `the demo quits when the music ends`() {
        while (app.activeScene() !is Tomb) app.keyUp(Input.Keys.F5)
        seek(63f)
        assertTrue(app.exited(15))
    }
}
