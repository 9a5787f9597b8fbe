/*
 * Draws a texture as a screen-space rectangle. Construction uploads a unit square, its matching
 * UVs and two triangles of indices into one VAO, and registers the shared "image2D" shader with
 * Demo if it is not there yet. Each render call builds a model matrix that stretches the square to
 * the requested rectangle, combines it with the engine's orthographic projection, sets the MVP,
 * alpha and texture uniforms and draws the six indices. Blending and face culling are switched on
 * only for this draw and switched off afterwards.
 */
package com.garbenor

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.utils.Disposable
import com.garbenor.BaseGame.VAO
import kotlinx.support.jdk7.use
import org.joml.AxisAngle4f
import org.joml.Matrix4f
import org.joml.Vector3f
import org.lwjgl.opengl.GL11.GL_BLEND
import org.lwjgl.opengl.GL11.GL_CCW
import org.lwjgl.opengl.GL11.GL_CULL_FACE
import org.lwjgl.opengl.GL11.GL_CW
import org.lwjgl.opengl.GL11.GL_FLOAT
import org.lwjgl.opengl.GL11.GL_ONE
import org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA
import org.lwjgl.opengl.GL11.GL_TRIANGLES
import org.lwjgl.opengl.GL11.GL_UNSIGNED_INT
import org.lwjgl.opengl.GL11.glBlendFunc
import org.lwjgl.opengl.GL11.glDisable
import org.lwjgl.opengl.GL11.glDrawElements
import org.lwjgl.opengl.GL11.glEnable
import org.lwjgl.opengl.GL11.glFrontFace
import org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_STATIC_DRAW
import org.lwjgl.opengl.GL15.glBindBuffer
import org.lwjgl.opengl.GL15.glBufferData
import org.lwjgl.opengl.GL20.glEnableVertexAttribArray
import org.lwjgl.opengl.GL20.glVertexAttribPointer
import org.lwjgl.system.MemoryStack

//  Utility class for drawing 2D images with opengl. 
class Image2D(val texture: Texture): Disposable {
    /**
     * Holds the position, UV and index buffers set up in init; vao.use binds it around both setup
     * and drawing.
     */
    var vao = VAO()
    /**
     * Opacity sent to the shader's alpha uniform on each render; a change takes effect on the next
     * call.
     */
    var alpha = 1f
    /**
     * Reused on every render; identity() resets it, so no earlier transform carries over.
     */
    val model = Matrix4f()

    /**
     * Unit square corners as (x, y) pairs, counter-clockwise from the origin; render scales them
     * to w by h.
     */
    val positions = floatArrayOf(
            0f, 0f,
            1f, 0f,
            1f, 1f,
            0f, 1f
    )

    val textureUVs = floatArrayOf(
            0f, 0f,
            1f, 0f,
            1f, 1f,
            0f, 1f
    )

    /**
     * Two triangles over the square, (0,0),(1,1),(0,1) and (0,0),(1,0),(1,1), both
     * counter-clockwise in model space.
     */
    val indices = intArrayOf(
            0, 2, 3,
            0, 1, 2
    )

    val shader: ShaderProgram

    init {
        vao.use {
            // The MemoryStack frame is popped when the block ends, so the calloc'd buffer lives
            // only here, and glBufferData copies it first. flip() sets the limit to the 8 floats
            // written, so exactly 32 bytes are uploaded.
            MemoryStack.stackPush().use { stack ->
                val vbo = vao.attachVBO(VBOType.Position, VBO(0, 0, 2))
                val buffer = stack.callocFloat(positions.size)
                buffer.put(positions)
                buffer.flip()
                glBindBuffer(GL_ARRAY_BUFFER, vbo.id)
                glBufferData(GL_ARRAY_BUFFER, buffer, GL_STATIC_DRAW)
                glEnableVertexAttribArray(vbo.layoutNum)
                // The VBO's index and size become the attribute location and component count, read
                // tightly packed (stride 0) from offset 0.
                glVertexAttribPointer(vbo.index, vbo.size, GL_FLOAT, false, 0, 0L)
            }
            MemoryStack.stackPush().use { stack ->
                val vbo = vao.attachVBO(VBOType.TextureUV, VBO(1, 1, 2))
                val buffer = stack.callocFloat(textureUVs.size)
                buffer.put(textureUVs)
                buffer.flip()
                glBindBuffer(GL_ARRAY_BUFFER, vbo.id)
                glBufferData(GL_ARRAY_BUFFER, buffer, GL_STATIC_DRAW)
                glEnableVertexAttribArray(vbo.layoutNum)
                glVertexAttribPointer(vbo.index, vbo.size, GL_FLOAT, false, 0, 0L)
            }
            MemoryStack.stackPush().use { stack ->
                val vbo = vao.attachVBO(VBOType.Index, VBO())
                val buffer = stack.callocInt(indices.size)
                buffer.put(indices)
                buffer.flip()
                // Binding the element buffer while the VAO is bound records it in the VAO, so
                // render's glDrawElements needs only the VAO bound.
                glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, vbo.id)
                glBufferData(GL_ELEMENT_ARRAY_BUFFER, buffer, GL_STATIC_DRAW)
            }
        }

        val sname = "image2D"
        // Shaders are shared by name, so only the first Image2D loads the files and later
        // instances reuse that program.
        if(!Demo.shaderExists(sname)) 
            Demo.addShader(sname, "examples/image2D.vs", "examples/image2D.fs")
        
        shader = Demo.getShader(sname)
    }

    fun render(engine: GameEngine, x: Float, y: Float, w: Float, h: Float) {
        glEnable(GL_BLEND)
        // These factors assume premultiplied alpha: the source color is added unscaled and the
        // destination is scaled by one minus the source alpha.
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA)

        glEnable(GL_CULL_FACE)
        // The model matrix flips y, which turns the counter-clockwise index order clockwise, so
        // clockwise is declared the front face to keep culling from dropping the quad.
        glFrontFace(GL_CW)

        shader.use {
            // Applied right to left: scale the unit square to w by h, move its center to the
            // origin, rotate π about z and then π about y (together: x kept, y and z negated),
            // move back, then offset by (x, y). For x=10, y=20, w=100, h=50, corner (0,0) lands at
            // (10,70) and (0,1) at (10,20), so the image fills the same rectangle flipped
            // vertically.
            model.identity()
               .translate(Vector3f(x,y, 0f))
               .translate(Vector3f(0.5f*w,0.5f*h,0f))
               .rotate(AxisAngle4f(MathUtils.PI,0f,0f,1f))
               .rotate(AxisAngle4f(MathUtils.PI,0f,1f,0f))
               .translate(Vector3f(-0.5f*w,-0.5f*h,0f))
               .scale(w, h, 1f)

            val MVP = Utils.MVP(engine.orthographicProjection, model)
            it.setUniform("MVP", MVP)
            it.setUniform("alpha", alpha)
            it.bindGLTexture("texture", texture)

            vao.use {
                glDrawElements(GL_TRIANGLES, indices.size, GL_UNSIGNED_INT, 0)
            }
        }


        // These reset blending, front face and culling to disabled/CCW, whatever they were before
        // render was called.
        glDisable(GL_BLEND)
        
        glFrontFace(GL_CCW)
        glDisable(GL_CULL_FACE)
    }

    override fun dispose() = vao.dispose()
}
