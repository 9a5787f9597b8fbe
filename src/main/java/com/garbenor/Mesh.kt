/*
 * Wraps one indexed triangle mesh in a VAO, built either from separate position, UV and normal
 * arrays (createPacked) or from a single interleaved array handed to Utils (createInterleaved).
 * Both builders store the index count in vertexCount, which the draw extension uses as its default
 * element count, so a builder must run before draw renders anything. Both describe position, UV
 * and normal with the same triples (0,0,3), (1,1,2) and (2,2,3). dispose disables attribute 0,
 * unbinds the array buffer and then disposes the VAO.
 */
package com.garbenor

import com.badlogic.gdx.utils.Disposable
import com.garbenor.BaseGame.VAO
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlinx.support.jdk7.use
import org.joml.Vector3f
import org.lwjgl.opengl.GL11.GL_FLOAT
import org.lwjgl.opengl.GL11.GL_TRIANGLES
import org.lwjgl.opengl.GL11.GL_UNSIGNED_INT
import org.lwjgl.opengl.GL11.glDrawElements
import org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_STATIC_DRAW
import org.lwjgl.opengl.GL15.glBindBuffer
import org.lwjgl.opengl.GL15.glBufferData
import org.lwjgl.opengl.GL20.glDisableVertexAttribArray
import org.lwjgl.opengl.GL20.glEnableVertexAttribArray
import org.lwjgl.opengl.GL20.glVertexAttribPointer
import org.lwjgl.opengl.GL30.glBindVertexArray
import org.lwjgl.system.MemoryStack

class Mesh : Disposable {

    var vao = VAO()
    var material: Material? = null
    /**
     * Number of indices, not distinct vertices: a cube with 24 vertices and 36 indices stores 36,
     * i.e. 12 triangles. Stays 0 for Mesh() until a builder runs.
     */
    var vertexCount = 0

    /**
     * Builds no buffers; createPacked or createInterleaved must be called before drawing.
     */
    constructor()

    constructor(vertexData: FloatArray, floatsPerVertex: Int, indices: IntArray) : this() {
        createInterleaved(vertexData, floatsPerVertex, indices)
    }

    constructor(positions: FloatArray, textCoords: FloatArray, normals: FloatArray, indices: IntArray) : this() {
        createPacked(positions, textCoords, normals, indices)
    }

    /**
     * Each attribute gets its own VBO with stride 0, so the arrays must describe the same number
     * of vertices: 3 floats each for positions and normals and 2 for textCoords, e.g. 4 vertices
     * need 12, 8 and 12 floats.
     */
    fun createPacked(positions: FloatArray, textCoords: FloatArray, normals: FloatArray, indices: IntArray) {
        vertexCount = indices.size
        vao.use {
            MemoryStack.stackPush().use { stack ->
                val vbo = vao.attachVBO(VBOType.Position, VBO(0, 0, 3))
                val buffer = stack.callocFloat(positions.size)
                // flip() limits the upload to the floats written; the buffer lives only until this
                // MemoryStack frame pops, by which time glBufferData has copied it.
                buffer.put(positions).flip()
                glBindBuffer(GL_ARRAY_BUFFER, vbo.id)
                glBufferData(GL_ARRAY_BUFFER, buffer, GL_STATIC_DRAW)
                glEnableVertexAttribArray(vbo.layoutNum)
                glVertexAttribPointer(vbo.index, vbo.size, GL_FLOAT, false, 0, 0L)
            }
            MemoryStack.stackPush().use { stack ->
                val vbo = vao.attachVBO(VBOType.TextureUV, VBO(1, 1, 2))
                val buffer = stack.callocFloat(textCoords.size)
                buffer.put(textCoords).flip()
                glBindBuffer(GL_ARRAY_BUFFER, vbo.id)
                glBufferData(GL_ARRAY_BUFFER, buffer, GL_STATIC_DRAW)
                glEnableVertexAttribArray(vbo.layoutNum)
                glVertexAttribPointer(vbo.index, vbo.size, GL_FLOAT, false, 0, 0L)
            }
            MemoryStack.stackPush().use { stack ->
                val vbo = vao.attachVBO(VBOType.Normal, VBO(2, 2, 3))
                val buffer = stack.callocFloat(normals.size)
                buffer.put(normals).flip()
                glBindBuffer(GL_ARRAY_BUFFER, vbo.id)
                glBufferData(GL_ARRAY_BUFFER, buffer, GL_STATIC_DRAW)
                glEnableVertexAttribArray(vbo.layoutNum)
                glVertexAttribPointer(vbo.index, vbo.size, GL_FLOAT, false, 0, 0L)
            }
            MemoryStack.stackPush().use { stack ->
                val vbo = vao.attachVBO(VBOType.Index, VBO())
                val intBuffer = stack.callocInt(indices.size)
                intBuffer.put(indices).flip()
                glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, vbo.id)
                // The element buffer binding is stored in the VAO's state, so it stays attached
                // after the unbinds below.
                glBufferData(GL_ELEMENT_ARRAY_BUFFER, intBuffer, GL_STATIC_DRAW)
            }

            // Unbind the VBO and VAO
            glBindBuffer(GL_ARRAY_BUFFER, 0)
            glBindVertexArray(0)
        }
    }

    fun createInterleaved(vertexData: FloatArray, floatsPerVertex: Int, indices: IntArray) {
        vertexCount = indices.size
        vao.use {
            // Offsets 0, 3 and 5 put position (3), UV (2) and normal (3) back to back, so for this
            // layout floatsPerVertex is 8 and vertex n starts at float 8n.
            Utils.createInterleaved(
                    floatsPerVertex, vao, vertexData, indices,
                    Utils.VertexAttribute(0, 0, 3, 0L),
                    Utils.VertexAttribute(1, 1, 2, 3L),
                    Utils.VertexAttribute(2, 2, 3, 5L)
            )
        }
    }

    /**
     * Passes action the local vertexBuffer, which starts null and is not reassigned here, then
     * hands it to Utils.freeBuffers in finally even if action throws. As a member extension it can
     * be called only with a Mesh in scope.
     */
    inline fun FloatArray.use(action: (vertexBuffer: FloatBuffer?) -> Unit) {
        var vertexBuffer: FloatBuffer? = null
        try {
            action(vertexBuffer)
        } finally {
            Utils.freeBuffers(vertexBuffer)
        }
    }

    /**
     * Same try/finally shape as above, with the positions array forwarded to action unchanged.
     */
    fun bufferData(positions: FloatArray, action: (positions: FloatArray, vertexBuffer: FloatBuffer?) -> Unit) {
        var vertexBuffer: FloatBuffer? = null
        try {
            action(positions, vertexBuffer)
        } finally {
            Utils.freeBuffers(vertexBuffer)
        }
    }

    /**
     * Inline copy of bufferData, so the action body is inlined at the call site.
     */
    inline fun bufferPositionData(positions: FloatArray, action: (positions: FloatArray, vertexBuffer: FloatBuffer?) -> Unit) {
        var vertexBuffer: FloatBuffer? = null
        try {
            action(positions, vertexBuffer)
        } finally {
            Utils.freeBuffers(vertexBuffer)
        }
    }

    override fun dispose() {
        // Acts on whichever VAO is bound at the time, then unbinds GL_ARRAY_BUFFER before the VAO
        // itself is released.
        glDisableVertexAttribArray(0)

        // Unbind the VBO
        glBindBuffer(GL_ARRAY_BUFFER, 0)
        vao.dispose()
    }
}

/**
 * Sum of absolute components (the L1 norm): (1, -2, 3) gives 6.
 */
fun componentSum(input: Vector3f) = abs(input.x) + abs(input.y) + abs(input.z)



/**
 * vertCount is an index count. Passing less than vertexCount draws only the leading triangles,
 * e.g. 6 draws the first two. With vertexCount 0 nothing is drawn.
 */
fun Mesh.draw(vertCount: Int = vertexCount) {
    vao.use {
        glDrawElements(GL_TRIANGLES, vertCount, GL_UNSIGNED_INT, 0)
    }
}
