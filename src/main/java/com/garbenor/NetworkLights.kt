package com.garbenor

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.UnknownHostException
import kotlin.math.max

/**
 * The colours of the light server's lights. Each update lowers them by the drop amount and sends
 * them all in one UDP packet: the byte 1, then for each light 1, its index, 0, r, g, b.
 */
class NetworkLights(private val port: Int, address: String) {

    private val lights = Array(LIGHT_COUNT) { FloatArray(3) }
    private var dropAmount = 0
    private val socket = DatagramSocket()

    private val serverAddress: InetAddress? = try {
        InetAddress.getByName(address)
    } catch (e: UnknownHostException) {
        println("Light server $address not found, running without lights.")
        null
    }

    /**
     * Channels from 0 to 255.
     */
    fun setLight(index: Int, r: Int, g: Int, b: Int) {
        lights[index] = floatArrayOf(r.toFloat(), g.toFloat(), b.toFloat())
    }

    /**
     * Channels from 0 to 1.
     */
    fun setLight(index: Int, r: Float, g: Float, b: Float) = setLight(index, (r * 255).toInt(), (g * 255).toInt(), (b * 255).toInt())

    /**
     * How much each channel falls in a second.
     */
    fun setDropAmount(amount: Int) {
        dropAmount = amount
    }

    fun update(delta: Float) {
        lights.forEach { light ->
            for (c in 0..2) light[c] = max(0f, light[c] - dropAmount * delta)
        }
        val address = serverAddress ?: return
        val data = ByteArray(1 + LIGHT_COUNT * 6)
        data[0] = 1
        lights.forEachIndexed { i, light ->
            val offset = 1 + i * 6
            data[offset] = 1
            data[offset + 1] = i.toByte()
            for (c in 0..2) data[offset + 3 + c] = light[c].toInt().toByte()
        }
        socket.send(DatagramPacket(data, data.size, address, port))
    }

    companion object {
        const val LIGHT_COUNT = 24
    }
}
