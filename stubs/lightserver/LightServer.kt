// Stand-in for the light server, a device on another network that can't be had here. It listens
// for NetworkLights' packets on a UDP port of this machine (9909 or the first argument) and prints
// each light whose colour rose since the packet before.
package lightserver

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

fun main(args: Array<String>) {
    val socket = DatagramSocket(args.firstOrNull()?.toInt() ?: 9909, InetAddress.getLoopbackAddress())
    println("Light server listening on ${socket.localSocketAddress}")
    val last = HashMap<Int, List<Int>>()
    val data = ByteArray(1024)
    while (true) {
        val packet = DatagramPacket(data, data.size)
        socket.receive(packet)
        // After the first byte, six bytes a light: 1, index, 0, r, g, b.
        for (offset in 1..packet.length - 6 step 6) {
            val index = data[offset + 1].toInt() and 0xff
            val rgb = (3..5).map { data[offset + it].toInt() and 0xff }
            val before = last.put(index, rgb) ?: listOf(0, 0, 0)
            if (rgb.indices.any { rgb[it] > before[it] }) println("light $index: ${rgb.joinToString(" ")}")
        }
    }
}
