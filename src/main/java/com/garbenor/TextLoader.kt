/*
 * Lets libGDX's AssetManager load a text file synchronously as a TextFile that holds its whole
 * contents as one string.
 */
package com.garbenor

import com.badlogic.gdx.assets.AssetDescriptor
import com.badlogic.gdx.assets.AssetLoaderParameters
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.FileHandleResolver
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.utils.Array

class TextFile(val text: String)

/**
 * Lets the asset manager load a text file as a TextFile.
 */
class TextLoader(resolver: FileHandleResolver) : SynchronousAssetLoader<TextFile, AssetLoaderParameters<TextFile>>(resolver) {

    override fun load(assetManager: AssetManager, fileName: String, file: FileHandle, parameter: AssetLoaderParameters<TextFile>?) =
            TextFile(file.readString())

    /**
     * Returning null means no other asset is loaded before a text file.
     */
    override fun getDependencies(fileName: String, file: FileHandle, parameter: AssetLoaderParameters<TextFile>?): Array<AssetDescriptor<*>>? = null
}
