package com.elvodor

import com.garbenor.DesktopLauncher
import com.mygdx.game.Timestamp
import com.other.StaticInitialization

// Runs the example scenes in the engine instead of the demo's; F5 goes from one to the next.
object ExamplesLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        StaticInitialization.sceneList = { engine ->
            // No example starts the music, so it starts here for their syncs.
            engine.music.play(Timestamp(0, 0, 0f))
            arrayOf(TriangleExample(engine), MovingTriangleExample(engine), Example2(engine))
        }
        DesktopLauncher.main(args)
    }
}
