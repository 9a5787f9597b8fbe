/*
 * Checks MusicSync, which reads sync points from text, one time and tag a line. It plays music
 * loaded through an AssetManager, and on update() calls every Syncable registered for a tag once
 * the music position passes that tag's time. TestMusic makes no sound; tests move its position
 * through `at`, so update() sees time jump. musicSync() wires an AssetManager whose loader hands
 * back that one TestMusic. It also registers one callback per tag argument, each appending its tag
 * to `fired`, so assertions compare the exact firing order.
 */
package com.mygdx.game

import com.badlogic.gdx.assets.AssetDescriptor
import com.badlogic.gdx.assets.AssetLoaderParameters
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.FileHandleResolver
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.files.FileHandle
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MusicSyncTest {

    /**
     * Music that plays nothing; the test moves its position.
     */
    private class TestMusic : Music {
        /**
         * Returned by getPosition(); setting it stands in for playback moving on.
         */
        var at = 0f
        var playing = false
        override fun play() { playing = true }
        override fun pause() { playing = false }
        override fun stop() { playing = false }
        override fun isPlaying() = playing
        override fun setLooping(isLooping: Boolean) {}
        override fun isLooping() = false
        override fun setVolume(volume: Float) {}
        override fun getVolume() = 1f
        override fun setPan(pan: Float, volume: Float) {}
        override fun setPosition(position: Float) { at = position }
        override fun getPosition() = at
        override fun dispose() {}
        override fun setOnCompletionListener(listener: Music.OnCompletionListener?) {}
    }

    private val music = TestMusic()
    private val fired = mutableListOf<String>()

    private fun musicSync(text: String, vararg tags: String): MusicSync {
        // The resolver turns any name straight into a FileHandle. The loader below returns the
        // shared `music` for any file, so "music.ogg" need not exist.
        val manager = AssetManager(FileHandleResolver { FileHandle(it) })
        manager.setLoader(Music::class.java, object : SynchronousAssetLoader<Music, AssetLoaderParameters<Music>>(manager.fileHandleResolver) {
            override fun load(assetManager: AssetManager, fileName: String, file: FileHandle, parameter: AssetLoaderParameters<Music>?) = music
            override fun getDependencies(fileName: String, file: FileHandle, parameter: AssetLoaderParameters<Music>?): com.badlogic.gdx.utils.Array<AssetDescriptor<*>>? = null
        })
        val sync = MusicSync(text, manager, "music.ogg")
        // Passing a tag twice registers two callbacks for it, and both fire.
        tags.forEach { tag -> sync.addSync(object : Syncable { override fun sync() { fired += tag } }, tag) }
        return sync
    }

    @Test
    fun `the sync points of syncdata_txt fire their tag's callbacks as the music passes them`() {
        // The path is relative to the working directory the tests run in.
        val text = File("examples/syncdata.txt").readText()
        val sync = musicSync(text, "FF01", "FF02", "FF05", "FF06", "FF07", "FF08", "FF09")
        sync.play(Timestamp(0, 0, 0f))
        music.at = 1f
        sync.update()
        // By 1 s exactly the points tagged FF01 and FF02 are expected to have passed.
        assertEquals(listOf("FF01", "FF02"), fired)
        music.at = 64f
        sync.update()
        // The tag is the last whitespace-separated field of each non-blank line. At 64 s every
        // point in the file is expected to have fired, in the file's line order.
        assertEquals(text.lines().filter { it.isNotBlank() }.map { it.split(Regex("\\s+")).last() }, fired)
    }

    @Test
    fun `points fire once each in time order, every callback of their tag, whatever the order of the lines`() {
        // Blank lines are skipped; a label export's line gives its start and its label.
        val sync = musicSync("2.0 B\n\n1.0 A\n1.5\t1.6\tC\n", "A", "B", "C", "A")
        sync.play(Timestamp(0, 0, 0f))
        music.at = 1f
        sync.update()
        // A second update at the same position fires nothing more, since each point fires only
        // once.
        sync.update()
        assertEquals(listOf("A", "A"), fired)
        music.at = 2.5f
        // Moving to 2.5 s passes C at 1.5 and then B at 2.0, fired in time order although B's line
        // comes first.
        sync.update()
        assertEquals(listOf("A", "A", "C", "B"), fired)
    }

    @Test
    fun `play starts the music at the timestamp and skips the points before it`() {
        val sync = musicSync("1.0 A\n60.5 B\n61 C\n", "A", "B", "C")
        // As position() shows, this Timestamp gives 60.5 s, so A at 1.0 lies before it and never
        // fires.
        sync.play(Timestamp(0, 1, 0.5f))
        assertTrue(sync.isPlaying)
        assertEquals(60.5f, sync.position())
        // 62 s passes B at 60.5 and C at 61, where the "61" line has no decimal point.
        music.at = 62f
        sync.update()
        assertEquals(listOf("B", "C"), fired)
    }
}
