/*
 * Abstract scene base that joins the libGDX application and input listener interfaces, giving
 * every input handler and lifecycle hook a do-nothing default so subclasses override only what
 * they need. A scene receives input only between onEnter and onExit, which add it to and remove it
 * from the engine's input multiplexer. The nested VAO class pairs an OpenGL vertex array with its
 * buffers keyed by type, and the scene's dispose passes disposal on to each VAO in its map.
 */
package com.garbenor

import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.utils.Disposable
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL30

/*
    Base for all game objects, for example scenes
 */
abstract class BaseGame: ApplicationListener, InputProcessor {
    /**
     * Subclasses that override this without calling super are never registered with the
     * multiplexer, so their input handlers are not called.
     */
    open fun onEnter(from: BaseGame) {
        engine.inputMultiplexer.addProcessor(this)
    }

    open fun onExit(to: BaseGame) {
        engine.inputMultiplexer.removeProcessor(this)
    }

    abstract fun update(delta: Float)
    abstract fun reset()
    abstract val engine: GameEngine

    // Keyboard & mouse interactions
    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean { return false }
    /**
     * Each handler here returns false, marking the event as unhandled so the input multiplexer
     * keeps offering it to the processors after this one.
     */
    override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {return false}
    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {return false}
    override fun mouseMoved(screenX: Int, screenY: Int): Boolean {return false}
    override fun keyUp(keycode: Int): Boolean {return false}
    override fun keyDown(keycode: Int): Boolean {return false}
    override fun keyTyped(character: Char): Boolean {return false}
    override fun scrolled(amountX: Float, amountY: Float): Boolean {return false}

    // Base graphics stuff
    override fun create() {}
    override fun resize(width: Int,height: Int) {}
    override fun pause() {}
    override fun resume() {}

    // ----------------------------------------------------------------
    // OpenGL structures
    // Kept here so that they are destroyed together with the scene.

    class VAO(vaoID: Int = GL30.glGenVertexArrays()): Disposable {

        val id = vaoID
        var bound = false;
        val vboMap = HashMap<VBOType, VBO>()

        /**
         * Without overwrite, a second VBO for a type already in the map throws; with it, the old
         * entry is replaced, and dispose then deletes only the new one.
         */
        fun attachVBO(type: VBOType, vbo: VBO, overwrite: Boolean = false): VBO {

            if(overwrite == false) {
                if(vboMap[type] != null) {
                    throw Exception("VBO with this type already exist in this VAO! Use overwrite flag if you really mean to overwrite it!")
                }
            }
            vboMap[type] = vbo
            return vbo
        }

        fun getVBO(type: VBOType): VBO {
            val v = vboMap[type]

            if(v == null) {
                throw Exception("workshop.VBO does not exist!")
            } else {
                return v
            }
        }

        fun bind() {
            GL30.glBindVertexArray(id)
            bound = true
        }

        fun unbind() {
            GL30.glBindVertexArray(0)
            bound = false
        }

        /**
         * Binds, runs the block and unbinds.
         */
        inline fun use(block: () -> Unit) {
            // Afterwards vertex array 0 is bound, not whatever was bound before use was called.
            bind()
            block()
            unbind()
        }

        override fun dispose() {
            // Delete all vbos first
            vboMap.values.forEach {
                GL15.glDeleteBuffers(it.id)
            }

            // And vao itself after
            GL30.glDeleteVertexArrays(id)
        }

    }

    private val vaoMap = HashMap<String, VAO>()

    override fun dispose() {
        vaoMap.values.forEach {
            it.dispose()
        }
    }

}
