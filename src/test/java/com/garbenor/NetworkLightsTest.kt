/*
 * Drives NetworkLights against a LightReceiver bound to a loopback UDP port and checks each packet
 * byte by byte. The first test sets two lights, an integer one and a float one, and a drop amount.
 * It then checks that each update sends all 24 lights, dimmed by dropAmount × delta. The second
 * test points at an unresolvable host and checks that update returns normally and no packet
 * arrives.
 */
package com.garbenor

import java.net.SocketTimeoutException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class NetworkLightsTest {

    @Test
    fun `update sends every light in one packet, lowered by the drop amount and not below 0`() {
        // Port 0 lets the system pick a free port, which server.port then reports.
        LightReceiver(0).use { server ->
            val lights = NetworkLights(server.port, "127.0.0.1")
            lights.setLight(3, 200, 100, 50)
            // The expected bytes below show that float channels become 0–255 values: 1f gives 255
            // and 0.5f gives 127.
            lights.setLight(5, 1f, 0.5f, 0f)
            lights.setDropAmount(100)

            // A delta of 0.5 with drop 100 takes 50 off each channel: 200, 100, 50 becomes 150,
            // 50, 0, and 255, 127 becomes 205, 77.
            lights.update(0.5f)
            val packet = server.next()
            // One leading byte plus 24 lights of six bytes each: 1 + 144 = 145.
            assertEquals(1 + 24 * 6, packet.size)
            assertEquals(1, packet[0])
            // Lights never set still go out as 1, index, 0, 0, 0, 0.
            val expected = (0 until 24).map { listOf(1, it, 0, 0, 0, 0) }.toMutableList()
            expected[3] = listOf(1, 3, 0, 150, 50, 0)
            expected[5] = listOf(1, 5, 0, 205, 77, 0)
            assertEquals(expected, packet.drop(1).chunked(6))

            lights.update(1f)
            // One more second drops 100: 150 becomes 50, and 50 would go negative, so it stays at
            // 0.
            assertEquals(listOf(1, 3, 0, 50, 0, 0), server.next().drop(1).chunked(6)[3])
        }
    }

    @Test
    fun `an address that does not resolve sends nothing and the program goes on`() {
        // The 500 ms timeout makes next() fail quickly when nothing comes.
        LightReceiver(0, 500).use { server ->
            val lights = NetworkLights(server.port, "no-such-host.invalid")
            lights.setLight(0, 255, 255, 255)
            lights.update(0.1f)
            assertThrows<SocketTimeoutException> { server.next() }
        }
    }
}
