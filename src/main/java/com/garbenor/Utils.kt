package com.garbenor

import com.badlogic.gdx.math.MathUtils
import java.nio.Buffer
import org.joml.Matrix4f
import org.joml.Vector3f
import org.lwjgl.opengl.GL11.GL_FLOAT
import org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_STATIC_DRAW
import org.lwjgl.opengl.GL15.glBindBuffer
import org.lwjgl.opengl.GL15.glBufferData
import org.lwjgl.opengl.GL20.glEnableVertexAttribArray
import org.lwjgl.opengl.GL20.glVertexAttribPointer
import org.lwjgl.system.MemoryUtil

object Utils {

    /**
     * One attribute inside an interleaved vertex; size and offset count floats.
     */
    class VertexAttribute(val index: Int, val layoutNum: Int, val size: Int, val offset: Long)

    /**
     * Uploads interleaved vertex data, and the indices when there are any, into the VAO that the
     * caller has bound, and points each attribute into it.
     */
    fun createInterleaved(floatsPerVertex: Int, vao: BaseGame.VAO, data: FloatArray, indices: IntArray?, vararg attributes: VertexAttribute) {
        val vbo = vao.attachVBO(VBOType.Position, VBO())
        glBindBuffer(GL_ARRAY_BUFFER, vbo.id)
        glBufferData(GL_ARRAY_BUFFER, data, GL_STATIC_DRAW)
        attributes.forEach {
            glEnableVertexAttribArray(it.layoutNum)
            glVertexAttribPointer(it.index, it.size, GL_FLOAT, false, floatsPerVertex * Float.SIZE_BYTES, it.offset * Float.SIZE_BYTES)
        }
        if (indices != null) {
            val indexVbo = vao.attachVBO(VBOType.Index, VBO())
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexVbo.id)
            glBufferData(GL_ELEMENT_ARRAY_BUFFER, indices, GL_STATIC_DRAW)
        }
    }

    object Primitives {
        // Two triangles of x, y, u, v covering -1..1.
        val quadVertices = floatArrayOf(
                -1f, -1f, 0f, 0f,
                1f, -1f, 1f, 0f,
                1f, 1f, 1f, 1f,
                -1f, -1f, 0f, 0f,
                1f, 1f, 1f, 1f,
                -1f, 1f, 0f, 1f
        )

        /**
         * A cube from -1 to 1 as 36 vertices of position, uv and normal; each face is
         * counter-clockwise seen from outside.
         */
        fun getCubePTN(): FloatArray {
            val data = ArrayList<Float>()
            for (axis in 0..2) for (sign in floatArrayOf(1f, -1f)) {
                val normal = Vector3f().setComponent(axis, sign)
                val u = Vector3f().setComponent((axis + 1) % 3, 1f)
                val v = Vector3f(normal).cross(u)
                for ((a, b) in listOf(-1f to -1f, 1f to -1f, 1f to 1f, -1f to -1f, 1f to 1f, -1f to 1f)) {
                    val p = Vector3f(normal).fma(a, u).fma(b, v)
                    data += listOf(p.x, p.y, p.z, (a + 1f) / 2f, (b + 1f) / 2f, normal.x, normal.y, normal.z)
                }
            }
            return data.toFloatArray()
        }
    }

    fun MVP(projection: Matrix4f, world: Matrix4f, model: Matrix4f): Matrix4f = Matrix4f(projection).mul(world).mul(model)

    fun MVP(projection: Matrix4f, model: Matrix4f): Matrix4f = Matrix4f(projection).mul(model)

    /**
     * Goes from 0 to 1 and back as the engine runs, once every 2π seconds.
     */
    fun loopolate(engine: GameEngine): Float = (MathUtils.sin(engine.runningTime) + 1f) * 0.5f

    fun freeBuffers(buffer: Buffer?) = MemoryUtil.memFree(buffer)
}
