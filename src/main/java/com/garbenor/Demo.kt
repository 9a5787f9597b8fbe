package com.garbenor

import com.badlogic.gdx.assets.AssetManager

/*
    "Master" object
    Includes settings, debug, reference to AssetManager, and shader storage.
 */
object Demo {

    // Enables debug mode
    var DEBUG = true
    // Strict handling of missing uniforms. Use only on development.
    var strictUniforms = false;

    // For loading resources, apply synchronous loading manually
    val assetManager = AssetManager()

    private val shaders = HashMap<String, ShaderProgram>()

    private fun notLoadedEx(type: String, name: String): Nothing {
        throw Exception("$type ($name) has not been loaded!")
    }

    /**
     * Throws rather than returning null when no shader was added under that name.
     */
    fun getShader(name: String): ShaderProgram = shaders[name] ?: notLoadedEx("Shader", name)

    fun shaderExists(name: String): Boolean = shaders[name] != null

    fun addShader(shaderName: String, vertexShader: String, fragmentShader: String) {

        // Shader names are unique keys; adding a name twice throws instead of replacing the first.
        if(shaders[shaderName] != null) {
            throw Exception("You are trying to add 2 shaders with a same name key! (${shaderName})")
        }

        shaders[shaderName] = ShaderProgram(vertexShader, fragmentShader)
    }

    /**
     * Calls cleanup on every stored shader; the map itself is not cleared.
     */
    fun dispose() {
        shaders.values.forEach {
            it.cleanup()
        }
    }

}
