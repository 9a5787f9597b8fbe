/*
 * Starts ExamplesLauncher through TestApp with the light server at 127.0.0.1. Because of the
 * PER_CLASS lifecycle, one app and one LightReceiver on port 9909 serve every test. The tests
 * cover the example scenes and F5 switching, mesh loading in both VBO modes, uniform lookup and a
 * failing shader compile, and they run their GL work on the GL thread through app.onGl. The Esc
 * test carries the largest order, so it runs after the tests without one.
 */
package com.elvodor

import com.badlogic.gdx.Input
import com.garbenor.BaseGame
import com.garbenor.Demo
import com.garbenor.LightReceiver
import com.garbenor.ShaderProgram
import com.garbenor.StaticMeshesLoader
import com.garbenor.StaticMeshesLoader.VBOMode
import com.garbenor.TestApp
import com.garbenor.VBOType
import org.joml.Vector4f
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.assertThrows
import org.lwjgl.opengl.GL15

/**
 * The examples as their own start runs them, and the engine parts they load through.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ExamplesTest {
    private val lights = LightReceiver(9909)
    private val app = TestApp { ExamplesLauncher.main(arrayOf("127.0.0.1")) }

    /**
     * Presses F5 at most twice, which reaches any of the three scenes in the cycle: from
     * TriangleExample, the first press gives MovingTriangleExample and the second gives Example2.
     * The cast throws if the scene was not reached.
     */
    private inline fun <reified T : BaseGame> switchTo(): T {
        var scene = app.activeScene()
        repeat(2) { if (scene !is T) scene = app.keyUp(Input.Keys.F5) }
        return scene as T
    }

    @Test
    fun `the examples show a magenta triangle that lights 23 on FF02, a triangle that changes colour on FF01 and the diamond, F5 going one to the next`() {
        assertTrue(app.activeScene() is TriangleExample)
        assertTrue(app.screen().any { it == 0xff00ff })
        // Light 23 must show full red and green with no blue.
        lights.until(5) { it[23]!![0] > 240 && it[23]!![1] > 240 && it[23]!![2] == 0 }

        // Starting from TriangleExample, three presses visit all three scenes and end back on
        // TriangleExample, so the set must hold exactly these classes.
        val seen = (1..3).map { app.keyUp(Input.Keys.F5)::class }.toSet()
        assertEquals(setOf(TriangleExample::class, MovingTriangleExample::class, Example2::class), seen)

        val moving = switchTo<MovingTriangleExample>()
        // Copies the colour, so that the later check compares against the value from this moment
        // rather than the same object.
        val colour = app.onGl { Vector4f(moving.triangleColor) }
        TestApp.waitFor(5) { app.onGl { moving.triangleColor != colour } }

        switchTo<Example2>()
        TestApp.waitFor(5) { app.screen().count { it != 0 } > 1000 }
    }

    private fun bufferData(id: Int): FloatArray {
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, id)
        // GL_BUFFER_SIZE is in bytes, so dividing by 4 gives the float count; the buffer stays
        // bound to GL_ARRAY_BUFFER.
        val data = FloatArray(GL15.glGetBufferParameteri(GL15.GL_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE) / 4)
        GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0, data)
        return data
    }

    @Test
    fun `the model loads packed or interleaved with the same vertices and its material's texture`() = app.onGl {
        val path = "examples/models/diamond/diamond.obj"
        // single() also checks that the file holds exactly one mesh.
        val packed = StaticMeshesLoader.load(path, "examples/models/diamond", vboMode = VBOMode.Packed).single()!!
        val interleaved = StaticMeshesLoader.load(path, "examples/models/diamond", vboMode = VBOMode.Interleaved).single()!!

        // 16 triangles.
        assertEquals(48, packed.vertexCount)
        assertEquals(48, interleaved.vertexCount)
        assertNotNull(packed.material!!.texture)
        val positions = bufferData(packed.vao.getVBO(VBOType.Position).id)
        val uvs = bufferData(packed.vao.getVBO(VBOType.TextureUV).id)
        val normals = bufferData(packed.vao.getVBO(VBOType.Normal).id)
        // Every third float from index 1 is a y coordinate, so the model spans y from -0.8 to 0.4.
        assertEquals(0.4f, positions.filterIndexed { i, _ -> i % 3 == 1 }.maxOrNull())
        assertEquals(-0.8f, positions.filterIndexed { i, _ -> i % 3 == 1 }.minOrNull())
        val vertices = positions.size / 3
        // Rebuilds 8 floats for each vertex from the packed buffers; vertex 1, for example, takes
        // positions 3..5, uvs 2..3 and normals 3..5. The interleaved mesh keeps its single buffer
        // under the Position slot.
        val expected = (0 until vertices).flatMap { v ->
            positions.slice(v * 3 until v * 3 + 3) + uvs.slice(v * 2 until v * 2 + 2) + normals.slice(v * 3 until v * 3 + 3)
        }
        assertArrayEquals(expected.toFloatArray(), bufferData(interleaved.vao.getVBO(VBOType.Position).id))
    }

    @Test
    fun `a uniform the program lacks is skipped, or throws while strictUniforms is on`() = app.onGl {
        val shader = ShaderProgram("examples/triangle/triangle.vs", "examples/triangle/triangle.fs")
        shader.use {
            it.setUniform("missing", 1f)
            // The flag is global on Demo, so finally turns it off again for the tests that follow.
            Demo.strictUniforms = true
            try {
                // The triangle shader has a col uniform, so this call passes even in strict mode.
                it.setUniform("col", Vector4f(1f))
                assertThrows<Exception> { it.setUniform("missing", 1f) }
            } finally {
                Demo.strictUniforms = false
            }
        }
    }

    @Test
    fun `a shader that does not compile throws with its file's name`() {
        // A text file given as vertex source fails to compile, and the exception passes out
        // through onGl.
        val e = assertThrows<Exception> { app.onGl { ShaderProgram("examples/syncdata.txt", "examples/triangle/triangle.fs") } }
        assertTrue(e.message!!.contains("Error compiling examples/syncdata.txt"))
    }

    // Last, as it ends the application.
    @Test
    @Order(Int.MAX_VALUE)
    fun `Esc held down on the keyboard quits`() {
        // Sends real key events to the display through xdotool; the 500 ms between keydown and
        // keyup keep Escape held.
        listOf("keydown", "keyup").forEach {
            ProcessBuilder("xdotool", it, "Escape").inheritIO().start().waitFor()
            Thread.sleep(500)
        }
        assertTrue(app.exited(10))
    }
}
