/*
 * Draws a textured, spinning cube with the pillar shader and grows it once the music passes a set
 * time. update spins the entity around two axes, enables the scale interpolation after the time
 * mark and copies its current value into the entity scale. render then binds the shader and sets
 * the texture, lighting and matrix uniforms, including the entity's model matrix. Finally it draws
 * the cube's interleaved vertex array.
 */
package com.other

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.math.Interpolation
import com.garbenor.BaseGame
import com.garbenor.Demo
import com.garbenor.Entity
import com.garbenor.GameEngine
import com.garbenor.LerpService
import com.garbenor.Mesh
import com.garbenor.ShaderProgram
import com.garbenor.StaticMeshesLoader
import com.garbenor.Utils
import com.mygdx.game.Timestamp
import org.joml.Matrix4f
import org.joml.Vector3f
import org.joml.Vector4f
import org.lwjgl.opengl.GL11

class Pillar(val engine: GameEngine) {
    private var mesh: Mesh
    private var textureImage: Texture
    private var shader: ShaderProgram
    private var vao: BaseGame.VAO

    val entity: Entity = Entity()

    val height = 5f

    /**
     * Floats per vertex: 3 position, 2 texture coordinate and 3 normal, matching the attribute
     * offsets 0, 3 and 5 below.
     */
    val vertexSize = 8

    val vertexData = Utils.Primitives.getCubePTN()

    var externalColor = Vector4f(0.1f)

    val scaleLerp = LerpService(Interpolation.linear, 4f, false)

    init {
        shader = Demo.getShader("pillar")
        textureImage = Demo.assetManager.get("examples/exampledemo/wines.png")
        // Repeat wrapping makes texture coordinates outside 0..1 tile the image instead of
        // clamping.
        textureImage.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat)

        vao = BaseGame.VAO().apply {
            // The array is bound while the interleaved buffer and attributes are set up, so they
            // are attached to this array, and unbound afterwards.
            bind()
            Utils.createInterleaved(
                vertexSize,
                this,
                vertexData,
                null,
                Utils.VertexAttribute(0, 0, 3, 0L),
                Utils.VertexAttribute(1, 1, 2, 3L),
                Utils.VertexAttribute(2, 2, 3, 5L),
            )
            unbind()
        }
        val meshes = StaticMeshesLoader.load("examples/models/diamond/diamond.obj", "examples/models/diamond", vboMode = StaticMeshesLoader.VBOMode.Interleaved)
        mesh = meshes.first()!!
    }

    fun update(delta: Float) {
        entity.position.x = 0f
        // Rotation accumulates: each frame adds delta around x and minus 1.9 times delta around y,
        // so y turns 1.9 times as fast in the opposite sense.
        entity.rotation = entity.rotation.rotate(delta, -delta * 1.9f, 0f)

        // Start growing once the music passes 24 seconds
        if (engine.music.position() > Timestamp(0, 0, 24f).seconds) {
            // Only ever set to true, so once started the growth keeps running even if the music
            // position later moves back.
            scaleLerp.enabled = true
        }

        scaleLerp.update(delta)
        // A fresh vector each frame, with all three axes set to the interpolated value.
        entity.scale = Vector3f(scaleLerp.apply())
    }

    fun render(projection: Matrix4f, world: Matrix4f) {
        shader.bind()
        shader.bindGLTexture("texture0", textureImage, 0)
        shader.setUniform("viewPos", Vector3f(0f,0f,-3f))
        shader.setUniform("lightPos", Vector3f(1.0f,3f,-3f))
        shader.setUniform("externalColor", externalColor)
        shader.setUniform("lines", 0)
        shader.setUniform("projectionMatrix", projection)
        shader.setUniform("worldMatrix", world)
        shader.setUniform("modelMatrix", entity.model())
        vao.bind()
        // The vertex count is the float count divided by 8; for example, a 288-float array gives
        // 36 vertices, or 12 triangles.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexData.size / vertexSize)
        vao.unbind()
        shader.unbind()
    }
}
