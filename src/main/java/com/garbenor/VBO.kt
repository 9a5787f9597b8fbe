package com.garbenor

import org.lwjgl.opengl.GL15

/**
 * One GL buffer. Attribute buffers keep the attribute index and layout number they are bound to
 * and how many floats a vertex has; an index buffer is made with VBO().
 */
class VBO(val index: Int = 0, val layoutNum: Int = 0, val size: Int = 0) {
    val id = GL15.glGenBuffers()
}

enum class VBOType {
    Position,
    TextureUV,
    Normal,
    Index,
    Custom1,
    Custom2
}
