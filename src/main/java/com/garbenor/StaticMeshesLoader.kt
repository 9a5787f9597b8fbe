package com.garbenor

import com.badlogic.gdx.graphics.Texture
import java.nio.IntBuffer
import org.lwjgl.assimp.AIMaterial
import org.lwjgl.assimp.AIMesh
import org.lwjgl.assimp.AIString
import org.lwjgl.assimp.Assimp.aiGetErrorString
import org.lwjgl.assimp.Assimp.aiGetMaterialTexture
import org.lwjgl.assimp.Assimp.aiImportFile
import org.lwjgl.assimp.Assimp.aiProcess_GenSmoothNormals
import org.lwjgl.assimp.Assimp.aiProcess_JoinIdenticalVertices
import org.lwjgl.assimp.Assimp.aiProcess_Triangulate
import org.lwjgl.assimp.Assimp.aiReleaseImport
import org.lwjgl.assimp.Assimp.aiTextureType_DIFFUSE

/**
 * The diffuse texture of a mesh, or null when its material has none.
 */
class Material(val texture: Texture?)

/*
    Loads model files through Assimp into Meshes, one for each mesh in the file.
 */
object StaticMeshesLoader {

    enum class VBOMode {
        // One buffer of 8 floats a vertex: position, uv, normal.
        Interleaved,
        // One buffer for each attribute.
        Packed
    }

    fun load(resourcePath: String, texturesDir: String, vboMode: VBOMode): Array<Mesh?> {
        val scene = aiImportFile(resourcePath, aiProcess_JoinIdenticalVertices or aiProcess_Triangulate or aiProcess_GenSmoothNormals)
                ?: throw Exception("Error loading model $resourcePath: ${aiGetErrorString()}")

        val aiMaterials = scene.mMaterials()
        val materials = Array(scene.mNumMaterials()) { processMaterial(AIMaterial.create(aiMaterials!!.get(it)), texturesDir) }

        val aiMeshes = scene.mMeshes()
        val meshes = arrayOfNulls<Mesh>(scene.mNumMeshes())
        for (i in meshes.indices) {
            val aiMesh = AIMesh.create(aiMeshes!!.get(i))
            meshes[i] = processMesh(aiMesh, vboMode)
            meshes[i]!!.material = materials.getOrNull(aiMesh.mMaterialIndex())
        }
        aiReleaseImport(scene)
        return meshes
    }

    private fun processMaterial(aiMaterial: AIMaterial, texturesDir: String): Material {
        val file = AIString.calloc().use { path ->
            aiGetMaterialTexture(aiMaterial, aiTextureType_DIFFUSE, 0, path, null as IntBuffer?, null, null, null, null, null)
            path.dataString()
        }
        if (file.isEmpty()) return Material(null)
        // Every Diamond, Pillar and Tomb loads the same model, so the asset manager keeps one
        // texture a file for all of them.
        Demo.assetManager.load("$texturesDir/$file", Texture::class.java)
        return Material(Demo.assetManager.finishLoadingAsset("$texturesDir/$file"))
    }

    private fun processMesh(aiMesh: AIMesh, vboMode: VBOMode): Mesh {
        val count = aiMesh.mNumVertices()
        val positions = FloatArray(count * 3)
        val textCoords = FloatArray(count * 2)
        val normals = FloatArray(count * 3)
        // Only the first UV set is used; a mesh without one gets zeros.
        val uvs = aiMesh.mTextureCoords(0)
        val aiNormals = aiMesh.mNormals()
        val aiVertices = aiMesh.mVertices()
        for (i in 0 until count) {
            val p = aiVertices.get(i)
            positions[i * 3] = p.x()
            positions[i * 3 + 1] = p.y()
            positions[i * 3 + 2] = p.z()
            uvs?.get(i)?.let {
                textCoords[i * 2] = it.x()
                textCoords[i * 2 + 1] = it.y()
            }
            aiNormals?.get(i)?.let {
                normals[i * 3] = it.x()
                normals[i * 3 + 1] = it.y()
                normals[i * 3 + 2] = it.z()
            }
        }
        val indices = aiMesh.mFaces().flatMap { face ->
            val faceIndices = face.mIndices()
            (0 until faceIndices.remaining()).map { faceIndices.get(it) }
        }.toIntArray()

        return when (vboMode) {
            VBOMode.Packed -> Mesh(positions, textCoords, normals, indices)
            VBOMode.Interleaved -> Mesh(FloatArray(count * 8) {
                val v = it / 8
                when (val f = it % 8) {
                    in 0..2 -> positions[v * 3 + f]
                    in 3..4 -> textCoords[v * 2 + f - 3]
                    else -> normals[v * 3 + f - 5]
                }
            }, 8, indices)
        }
    }
}
