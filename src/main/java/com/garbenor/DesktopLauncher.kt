/*
 * Desktop entry point: prints startup notes, configures an LWJGL3 window and starts libGDX with a
 * GameEngine built from StartParams, where a first command-line argument replaces the default
 * host.
 */
package com.garbenor

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration

// Main class for testing
object DesktopLauncher {
    @JvmStatic
    fun main(args: Array<String>) {

        println("-- Instanssi 2020 demopaja framework... maybe next year.            --")
        println("-- If Java throws an exception about FloatBuffers or flip() methods --")
        println("-- try running the JAR with JDK11 runtime instead of JDK8!          --")

        // some defaults
        val depth = 16
        val stencil = 8
        val backBufferSize = 8



        val config = Lwjgl3ApplicationConfiguration()
        // Arguments are red, green, blue, alpha, depth, stencil and sample count, so this asks for
        // 8-bit RGBA, a 16-bit depth buffer, an 8-bit stencil buffer and no multisampling.
        config.setBackBufferConfig(backBufferSize,backBufferSize,backBufferSize,backBufferSize,depth,stencil,0)
        config.setTitle("Demopaja NEXT")

        config.setWindowSizeLimits(960,540,-1,-1)
        config.useOpenGL3(true,4,4)

        // Easiest way to pass stuff around...
        val params = StartParams(true,args.firstOrNull() ?: "demo-host.example",9909)

        // Initialize main game context
        Lwjgl3Application(GameEngine(params),config)
    }
}
