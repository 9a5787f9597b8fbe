/*
 * Loads the diamond mesh and pairs it with a point light whose colours and attenuation come from
 * the constructor. Each frame, update first runs the optional updateBehaviour hook. While dimming
 * is on, it then raises the light's linear and quadratic attenuation and lowers opacity. When a
 * sync tag is given, a music sync restores the starting values. render only issues the draw call,
 * so the caller binds the shader and sets uniforms first.
 */
package com.other

import com.garbenor.GameEngine
import com.garbenor.MeshObject
import com.garbenor.StaticMeshesLoader
import com.mygdx.game.Syncable
import org.joml.Vector3f
import org.lwjgl.opengl.GL11
import kotlin.math.max
import kotlin.math.min

class Diamond(val engine: GameEngine, val generalColor: Vector3f, val colorAdd: Vector3f = Vector3f(0f), val syncTag: String? = null) {
    val meshObject: MeshObject
    /**
     * reset assigns a new instance, so read this property again after reset rather than keeping an
     * earlier reference.
     */
    var pointLight = PointLight()

    val initialScale = Vector3f(1.6f)
    val initialOpacity = 0.6f

    var opacity = initialOpacity
    var enableDimming = false
    var updateBehaviour: ((Diamond, Float) -> Unit)? = null

    val constLinear = 0.1f
    val constQuadratic = 0.092f
    var linearInitial = constLinear
    var quadraticInitial = constQuadratic
    var linearChanging = linearInitial
    var quadraticChanging = quadraticInitial

    init {
        val meshes = StaticMeshesLoader.load("examples/models/diamond/diamond.obj", "examples/models/diamond", vboMode = StaticMeshesLoader.VBOMode.Interleaved)
        val mesh = meshes.first()!!
        meshObject = MeshObject(mesh)
        // Runs here so pointLight gets the mesh position and colour terms before any update; speed
        // and opacitySpeed are declared below this block and are not yet set now, so reset must
        // not read them.
        reset()

        if (syncTag != null) {
            // On each sync point the light jumps back to full brightness
            engine.music.addSync(object : Syncable {
                override fun sync() {
                    opacity = initialOpacity
                    linearChanging = linearInitial
                    quadraticChanging = quadraticInitial
                    pointLight.linear = linearChanging
                    pointLight.quadratic = quadraticChanging
                }
            }, syncTag)
        }
    }

    var speed = 3f
    var opacitySpeed = 10f

    fun reset() {
        meshObject.scale = Vector3f(5.5f)
        enableDimming = false
        // Ambient is half the base colour and specular is double it; for example (0.4, 0.2, 0)
        // gives ambient (0.2, 0.1, 0) and specular (0.8, 0.4, 0), while diffuse shares the
        // generalColor object itself.
        val ambient = Vector3f(generalColor).mul(0.5f)
        val diffuse = generalColor
        val specular: Vector3f = Vector3f(generalColor).mul(2f)
        opacity = initialOpacity
        linearChanging = linearInitial
        quadraticChanging = quadraticInitial
        pointLight.linear = linearInitial
        pointLight.quadratic = quadraticInitial
        pointLight = PointLight(meshObject.position,
                .01f, linearInitial, quadraticInitial, ambient, diffuse, specular)
    }

    fun update(delta: Float) {
        // The hook runs before the dimming step, so it can toggle enableDimming or change the
        // speeds for this same frame.
        updateBehaviour?.invoke(this, delta)
        val limit = 5f
        if (enableDimming) {
            // With delta 0.016 and speed 3, both terms grow by 0.048 per frame, so linear climbs
            // from 0.1 to the cap of 5 in about 1.6 seconds; opacity, at speed 10, falls from 0.6
            // to 0 in 0.06 seconds.
            linearChanging += delta * speed
            quadraticChanging += delta * speed
            linearChanging = min(limit, linearChanging)
            quadraticChanging = min(limit, quadraticChanging)
            opacity -= delta * opacitySpeed
            opacity = max(0f, opacity)
        }

        // Written every frame, so values set directly on pointLight are overwritten by the
        // changing fields.
        pointLight.quadratic = quadraticChanging
        pointLight.linear = linearChanging
    }

    fun render() {
        val vao = meshObject.mesh.vao
        vao.bind()
        // Draws the whole index buffer as 32-bit indices from offset 0; no shader or uniforms are
        // set here.
        GL11.glDrawElements(GL11.GL_TRIANGLES, meshObject.mesh.vertexCount, GL11.GL_UNSIGNED_INT, 0)
        vao.unbind()
    }
}
