package com.garbenor

import com.badlogic.gdx.utils.Disposable
import com.garbenor.BaseGame.VAO
import org.lwjgl.opengl.GL11.GL_TRIANGLES
import org.lwjgl.opengl.GL11.glDrawArrays

//    The most simple quad mesh draw class .
//    VBO interleaved with two floats for vertex positions and two floats for uv coordinates , totaling 4 floats per vertex .
// 
class ScreenQuad: Disposable{
//    VBO len = 24 floats
//    VBO stride is 4 floats which translates to 16 bytes per vertex . 
 
    var vao = VAO()

    // Not using indices so the vbo should contain two triangles
    constructor() {
        vao.use {
            // Null indices means no element buffer; the data itself holds both triangles.
            Utils.createInterleaved(4, vao, Utils.Primitives.quadVertices, null,
                    Utils.VertexAttribute(0, 0, 2, 0L),
                    Utils.VertexAttribute(1, 1, 2, 2L)
            )

        }
    }

    fun render() {
        vao.use {
            // Six vertices, i.e. two triangles at 4 floats each; this must match the 24 floats in
            // quadVertices.
            glDrawArrays(GL_TRIANGLES, 0, 6)
        }
    }

    override fun dispose() {
        vao.dispose()
    }
}
