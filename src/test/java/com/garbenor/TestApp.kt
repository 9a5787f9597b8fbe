package com.garbenor

import com.badlogic.gdx.Gdx
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11

/**
 * Runs a launcher's main in its own thread, as a user starts it, and reaches into the running
 * engine on its GL thread. One application a JVM.
 */
class TestApp(main: () -> Unit) {
    private val thread = Thread(main).apply { isDaemon = true; start() }
    val engine: GameEngine

    init {
        waitFor(60) { Gdx.app != null }
        engine = onGl { Gdx.app.applicationListener as GameEngine }
    }

    fun <T> onGl(block: () -> T): T {
        val result = CompletableFuture<T>()
        Gdx.app.postRunnable {
            try { result.complete(block()) } catch (e: Throwable) { result.completeExceptionally(e) }
        }
        try {
            return result.get(60, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
            throw e.cause!!
        }
    }

    fun activeScene(): BaseGame = onGl { currentScene() }

    private fun currentScene() = engine.inputMultiplexer.processors.filterIsInstance<BaseGame>().single()

    /**
     * Releases the key and tells the scene that is active right after it.
     */
    fun keyUp(keycode: Int): BaseGame = onGl {
        engine.inputMultiplexer.keyUp(keycode)
        currentScene()
    }

    /**
     * The shown frame, one 0xRRGGBB a pixel: Mesa's software driver under Xvfb keeps it in the back
     * buffer after the swap.
     */
    fun screen(): IntArray = onGl { readScreen() }

    fun readScreen(): IntArray {
        val w = Gdx.graphics.backBufferWidth
        val h = Gdx.graphics.backBufferHeight
        val pixels = BufferUtils.createByteBuffer(w * h * 4)
        GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels)
        return IntArray(w * h) { i -> (0..2).fold(0) { rgb, c -> (rgb shl 8) or (pixels.get(i * 4 + c).toInt() and 0xff) } }
    }

    fun exited(seconds: Long): Boolean {
        thread.join(seconds * 1000)
        return !thread.isAlive
    }

    companion object {
        fun waitFor(seconds: Long, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + seconds * 1000
            while (!condition()) {
                check(System.currentTimeMillis() < deadline) { "Timed out" }
                Thread.sleep(50)
            }
        }
    }
}

/**
 * Listens where the light server would and reads the lights out of each packet.
 */
class LightReceiver(port: Int, timeoutMillis: Int = 10000) : AutoCloseable {
    private val socket = DatagramSocket(port, InetAddress.getLoopbackAddress()).apply { soTimeout = timeoutMillis }
    val port get() = socket.localPort

    /**
     * The bytes of the next packet.
     */
    fun next(): List<Int> {
        val packet = DatagramPacket(ByteArray(1024), 1024)
        socket.receive(packet)
        return packet.data.take(packet.length).map { it.toInt() and 0xff }
    }

    /**
     * Reads packets until one holds lights that match.
     */
    fun until(seconds: Long, condition: (Map<Int, List<Int>>) -> Boolean): Map<Int, List<Int>> {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (true) {
            // After the first byte, six bytes a light: 1, index, 0, r, g, b.
            val lights = next().drop(1).chunked(6).associate { it[1] to it.drop(3) }
            if (condition(lights)) return lights
            check(System.currentTimeMillis() < deadline) { "No packet matched" }
        }
    }

    override fun close() = socket.close()
}
