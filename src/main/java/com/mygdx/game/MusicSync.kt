package com.mygdx.game

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.audio.Music

interface Syncable {
    fun sync()
}

class Timestamp(hours: Int, minutes: Int, seconds: Float) {
    // The whole time in seconds.
    val seconds = hours * 3600f + minutes * 60f + seconds
}

/**
 * Plays the music and fires the callbacks of its sync points as the music passes them. Each line
 * of the sync text holds a point: its time in seconds first and its tag last.
 */
class MusicSync(syncText: String, assetManager: AssetManager, musicFileName: String) {

    private class SyncPoint(val time: Float, val tag: String)

    private val points = syncText.lines().filter { it.isNotBlank() }.map {
        val fields = it.trim().split(Regex("\\s+"))
        SyncPoint(fields.first().toFloat(), fields.last())
    }.sortedBy { it.time }

    private val syncables = HashMap<String, MutableList<Syncable>>()
    // The first point that has not fired yet.
    private var nextPoint = 0
    private val music: Music

    init {
        assetManager.load(musicFileName, Music::class.java)
        music = assetManager.finishLoadingAsset(musicFileName)
    }

    val isPlaying get() = music.isPlaying

    fun addSync(syncable: Syncable, tag: String) {
        syncables.getOrPut(tag) { ArrayList() }.add(syncable)
    }

    fun update() {
        val position = music.position
        while (nextPoint < points.size && points[nextPoint].time <= position) {
            syncables[points[nextPoint].tag]?.forEach { it.sync() }
            nextPoint++
        }
    }

    /**
     * Starts the music at the timestamp; the points before it do not fire.
     */
    fun play(timestamp: Timestamp) {
        music.play()
        music.position = timestamp.seconds
        // The points are sorted, so those before the timestamp come first.
        nextPoint = points.count { it.time < timestamp.seconds }
    }

    fun position() = music.position

    fun volume(v: Float) {
        music.volume = v
    }
}
