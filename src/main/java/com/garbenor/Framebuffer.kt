/*
 * Off-screen render target: the constructor builds a framebuffer object with one RGB texture of
 * the given size as its color attachment, so a GL context must be current. Calls between begin and
 * end draw into that texture, which texture() exposes for sampling; end switches back to the
 * default framebuffer and the back buffer's viewport. dispose deletes both GL objects.
 */
package com.garbenor

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.Disposable
import org.lwjgl.opengl.GL31
import org.lwjgl.opengl.GL40
import org.lwjgl.system.MemoryStack

class Framebuffer(val width: Int,val height: Int) : Disposable {

    private var fboID = 0
    private var texture = 0

    init {
        MemoryStack.stackPush().use {
            val framebuffer = it.callocInt(1)
            GL40.glGenFramebuffers(framebuffer)
            fboID = framebuffer.get()
            GL40.glBindFramebuffer(GL40.GL_FRAMEBUFFER, fboID)

            val t = it.callocInt(1)
            GL40.glGenTextures(t)
            texture = t.get()
            GL40.glBindTexture(GL40.GL_TEXTURE_2D, texture)

            // TODO init with RGBA texture?
            GL40.glTexImage2D(GL40.GL_TEXTURE_2D, 0, GL40.GL_RGB, width, height, 0, GL40.GL_RGB, GL40.GL_UNSIGNED_BYTE, 0)

            // Setting a non-mipmap minification filter keeps the texture complete even though no
            // mipmap levels are allocated.
            GL40.glTexParameteri(GL40.GL_TEXTURE_2D, GL40.GL_TEXTURE_MIN_FILTER, GL40.GL_LINEAR)
            GL40.glTexParameteri(GL40.GL_TEXTURE_2D, GL40.GL_TEXTURE_MAG_FILTER, GL40.GL_LINEAR)
            GL40.glBindTexture(GL40.GL_TEXTURE_2D, 0)

            GL40.glFramebufferTexture2D(GL40.GL_FRAMEBUFFER, GL40.GL_COLOR_ATTACHMENT0, GL40.GL_TEXTURE_2D, texture, 0)

            var stat = GL31.glCheckFramebufferStatus(GL31.GL_FRAMEBUFFER)
            if(stat != GL31.GL_FRAMEBUFFER_COMPLETE) {
                throw Exception("Error creating framebuffer.")
            }

            // Rebinding the default framebuffer keeps construction from redirecting later drawing.
            GL31.glBindFramebuffer(GL31.GL_FRAMEBUFFER, 0)
        }
    }

    fun getFboID(): Int {
        return fboID
    }

    fun setFboID(fboID: Int) {
        this.fboID = fboID
    }

    fun texture(): Int = texture

    fun bind() = GL40.glBindFramebuffer(GL40.GL_FRAMEBUFFER, fboID)
    fun unbind() = GL40.glBindFramebuffer(GL40.GL_FRAMEBUFFER, 0)

    /*
        General functions for ease of use
     */

    fun begin() {
        bind()
        setFrameBufferViewport()
    }

    fun setFrameBufferViewport() {
        GL40.glViewport(0, 0, width, height)
    }

    /**
     * Reads the back buffer size on every call, so the restored viewport follows window resizes.
     */
    fun end() {
        unbind()

        // TODO use stored values, wasting performance like this in future?
        val bufferWidth = Gdx.graphics.backBufferWidth
        val bufferHeight = Gdx.graphics.backBufferHeight
        GL40.glViewport(0,0,bufferWidth,bufferHeight)
    }

    override fun dispose() {
        GL40.glDeleteFramebuffers(fboID)
        GL40.glDeleteTextures(texture)
    }

}
