/*
 * Holds the fixed settings for the demo: the virtual screen size, the paths of the music and its
 * sync data, and the factory that builds the scenes. loadAssets() registers the shared shaders
 * with Demo by name and queues the textures on Demo's asset manager.
 */
package com.other

import com.badlogic.gdx.assets.AssetDescriptor
import com.badlogic.gdx.graphics.Texture
import com.garbenor.BaseGame
import com.garbenor.Demo
import com.garbenor.GameEngine
import ktx.assets.Asset
import ktx.assets.ManagedAsset

object StaticInitialization {
    val virtualScreenWidth = 1366

    val virtualScreenHeight = 768

    val musicFileName = "examples/demo2020_fix.ogg"

    val musicSyncFileName = "examples/syncdata.txt"

    /**
     * A lambda, so the scenes are only built once an engine exists, in the order StartTriangle,
     * Tomb, Birds; StartTriangle's constructor makes GL calls, so a GL context must be current.
     */
    var sceneList = { engine: GameEngine -> arrayOf<BaseGame>(StartTriangle(engine), Tomb(engine), Birds(engine)) }

    /**
     * AssetManager.load only queues each texture; the textures are loaded when the manager is
     * updated later.
     */
    fun loadAssets() {

        val textures = arrayOf(
            "examples/exampledemo/testtext.png",
            "examples/exampledemo/wines.png",
            "examples/exampledemo/gobbis512.png",
            "examples/exampledemo/gobbis.png",
            "examples/exampledemo/demopaja.png",
            "examples/exampledemo/black.png"
        )

        // SHADERS
        Demo.addShader(
            "pillar",
            "examples/exampledemo/pillar.vs",
            "examples/exampledemo/pillar.fs"
        )

        // The names given here are the keys that scenes pass to Demo.getShader.
        Demo.addShader(
            "room",
            "examples/exampledemo/room.vs",
            "examples/exampledemo/room.fs"
        )

        Demo.addShader(
                "wboit_blend",
                "examples/nvidia/base_shade_vertex.glsl",
                "examples/nvidia/weighted_blend_fragment.glsl"
        )

        Demo.addShader(
                "wboit_combine",
                "examples/nvidia/base_vertex.glsl",
                "examples/nvidia/weighted_final_fragment.glsl"
        )

        Demo.addShader(
                "wboit_render2",
                "examples/exampledemo/wboit/wboit_render.vs",
                "examples/exampledemo/wboit/wboit_render.fs"
        )

        Demo.addShader(
                "wboit_combine2",
                "examples/exampledemo/wboit/wboit_combine.vs",
                "examples/exampledemo/wboit/wboit_combine.fs"
        )

        // TEXTURES
        textures.forEach {
            val assetDescriptor = AssetDescriptor<Texture>(
                    it,
                    Texture::class.java
            )

            // The ManagedAsset built from the same descriptor and manager is not stored anywhere.
            Demo.assetManager.load(assetDescriptor)

            val managedAsset: Asset<Texture> = ManagedAsset(
                    Demo.assetManager,
                    assetDescriptor
            )

        }
    }
}
