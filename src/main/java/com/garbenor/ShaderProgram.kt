/*
 * Compiles a vertex and a fragment shader from internal asset files, links them into one GL
 * program and deletes the shader objects once linked, throwing with the file paths and GL's info
 * log if either step fails. Callers bind the program with bind() or use { } before setting
 * uniforms, because the glUniform calls write to whichever program is current. Uniform locations
 * are looked up by name once and cached, and a name the program lacks is skipped unless
 * Demo.strictUniforms is on. The texture helpers bind a texture to a unit and point a sampler
 * uniform at that unit.
 */
package com.garbenor

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import org.joml.Matrix4f
import org.joml.Vector3f
import org.joml.Vector4f
import org.lwjgl.opengl.GL11.GL_FALSE
import org.lwjgl.opengl.GL11.GL_TEXTURE_2D
import org.lwjgl.opengl.GL11.glBindTexture
import org.lwjgl.opengl.GL13.GL_TEXTURE0
import org.lwjgl.opengl.GL13.glActiveTexture
import org.lwjgl.opengl.GL20.*
import org.lwjgl.opengl.GL31.GL_TEXTURE_RECTANGLE

/*
    A vertex and a fragment shader from the asset files, compiled and linked into one program.
 */
class ShaderProgram(vertexPath: String, fragmentPath: String) {

    val programId = glCreateProgram()
    /**
     * Also caches the -1 GL returns for absent names, so a missing uniform is queried only once,
     * while the strict check still runs on every call.
     */
    private val uniformLocations = HashMap<String, Int>()

    init {
        val vertexShader = compile(vertexPath, GL_VERTEX_SHADER)
        val fragmentShader = compile(fragmentPath, GL_FRAGMENT_SHADER)
        glAttachShader(programId, vertexShader)
        glAttachShader(programId, fragmentShader)
        glLinkProgram(programId)
        if (glGetProgrami(programId, GL_LINK_STATUS) == GL_FALSE) {
            throw Exception("Error linking $vertexPath and $fragmentPath: ${glGetProgramInfoLog(programId)}")
        }
        // The linked program keeps the code, so the shader objects can go.
        glDeleteShader(vertexShader)
        glDeleteShader(fragmentShader)
    }

    private fun compile(path: String, type: Int): Int {
        val shader = glCreateShader(type)
        glShaderSource(shader, Gdx.files.internal(path).readString())
        glCompileShader(shader)
        if (glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE) {
            throw Exception("Error compiling $path: ${glGetShaderInfoLog(shader)}")
        }
        return shader
    }

    /**
     * Binds, runs the block with this program current, then makes program 0 current, so uniforms
     * set inside the block land on this program.
     */
    inline fun use(block: (ShaderProgram) -> Unit) {
        bind()
        block(this)
        unbind()
    }

    fun bind() = glUseProgram(programId)

    fun unbind() = glUseProgram(0)

    /**
     * Makes program 0 current before deleting this one; after this the id is no longer usable.
     */
    fun cleanup() {
        unbind()
        glDeleteProgram(programId)
    }

    /**
     * Null when the program has no such uniform, so the setters skip it; throws instead while
     * Demo.strictUniforms is on.
     */
    private fun location(name: String): Int? {
        // glGetUniformLocation gives -1 for a name that is not an active uniform, including one
        // the compiler dropped as unused, so such names take the null path below.
        val location = uniformLocations.getOrPut(name) { glGetUniformLocation(programId, name) }
        if (location >= 0) return location
        if (Demo.strictUniforms) throw Exception("Uniform $name does not exist in the shader program!")
        return null
    }

    fun setUniform(name: String, value: Matrix4f) {
        // JOML writes the matrix column-major into the 16 floats, which matches transpose = false.
        location(name)?.let { glUniformMatrix4fv(it, false, value.get(FloatArray(16))) }
    }

    fun setUniform(name: String, value: Vector4f) {
        location(name)?.let { glUniform4f(it, value.x, value.y, value.z, value.w) }
    }

    fun setUniform(name: String, value: Vector3f) {
        location(name)?.let { glUniform3f(it, value.x, value.y, value.z) }
    }

    fun setUniform(name: String, value: Float) {
        location(name)?.let { glUniform1f(it, value) }
    }

    fun setUniform(name: String, value: Int) {
        location(name)?.let { glUniform1i(it, value) }
    }

    fun setFloatArrayUniform(name: String, values: FloatArray) {
        location(name)?.let { glUniform1fv(it, values) }
    }

    fun setVec4fArrayUniform(name: String, values: Array<Vector4f>) {
        // Flattens the vectors, so two vectors become 8 floats and GL sets two vec4 elements.
        location(name)?.let { glUniform4fv(it, values.flatMap { v -> listOf(v.x, v.y, v.z, v.w) }.toFloatArray()) }
    }

    /**
     * Uploads each entity's model() matrix as one element of a mat4 array.
     */
    fun setEntityAsMat4ArrayUniform(name: String, entities: Array<Entity>) {
        val matrices = FloatArray(entities.size * 16)
        // Entity i fills floats i*16 to i*16+15; three entities make 48 floats, uploaded as three
        // mat4 elements.
        entities.forEachIndexed { i, entity -> entity.model().get(matrices, i * 16) }
        location(name)?.let { glUniformMatrix4fv(it, false, matrices) }
    }

    /**
     * Sets the sampler uniform to the unit number, not the texture's handle.
     */
    fun bindGLTexture(name: String, texture: Texture, unit: Int = 0) {
        texture.bind(unit)
        setUniform(name, unit)
    }

    fun bindGLTexture(name: String, unit: Int, textureId: Int) = bindTexture(name, unit, GL_TEXTURE_2D, textureId)

    fun bindGLTextureRect(name: String, unit: Int, textureId: Int) = bindTexture(name, unit, GL_TEXTURE_RECTANGLE, textureId)

    /**
     * Selects the unit first, because glBindTexture attaches the texture to whichever unit is
     * active; that unit stays active afterwards.
     */
    private fun bindTexture(name: String, unit: Int, target: Int, textureId: Int) {
        glActiveTexture(GL_TEXTURE0 + unit)
        glBindTexture(target, textureId)
        setUniform(name, unit)
    }
}
