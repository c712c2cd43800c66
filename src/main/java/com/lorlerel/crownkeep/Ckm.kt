package com.lorlerel.crownkeep

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.VertexAttribute
import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import com.badlogic.gdx.utils.NumberUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * .ckm files (little-endian): "CKMx" magic, i32 nVerts, i32 nIdx, then per vertex f32 x3 pos,
 * f32 x3 normal, (CKM2 only) f32 x2 uv, 4 colour bytes; then nIdx i16 indices.
 */
object Ckm {
    class Data(val nv: Int, val pos: FloatArray, val nor: FloatArray, val col: IntArray, val idx: ShortArray) {
        var minY = 0f; var maxY = 0f
    }
    /**
     * Null results are cached too, so missing or non-CKM1 files are never read twice.
     */
    private val cache = HashMap<String, Data?>()
    private val texCache = HashMap<String, Texture>()  // textures shared between models, keyed by file

    fun data(name: String): Data? = cache.getOrPut(name) {
        val fh = Gdx.files.internal("models/$name.ckm")
        if (!fh.exists()) return@getOrPut null
        val bb = ByteBuffer.wrap(fh.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val magic = ByteArray(4).also { bb.get(it) }.let { String(it, Charsets.US_ASCII) }
        if (magic != "CKM1") return@getOrPut null   // only untextured files carry raw data
        val nv = bb.int; val ni = bb.int
        val pos = FloatArray(nv * 3); val nor = FloatArray(nv * 3); val col = IntArray(nv)
        repeat(nv) { i ->
            repeat(3) { pos[i * 3 + it] = bb.float }; repeat(3) { nor[i * 3 + it] = bb.float }
            val b0 = bb.get().toInt() and 0xff; val b1 = bb.get().toInt() and 0xff
            val b2 = bb.get().toInt() and 0xff; val b3 = bb.get().toInt() and 0xff
            // Bytes are packed in file order, so b0 is the highest byte.
            col[i] = (b0 shl 24) or (b1 shl 16) or (b2 shl 8) or b3
        }
        val idx = ShortArray(ni) { bb.short }
        Data(nv, pos, nor, col, idx).also { d ->
            d.minY = (0 until nv).minOf { pos[it * 3 + 1] }; d.maxY = (0 until nv).maxOf { pos[it * 3 + 1] }
        }
    }

    // strips trailing "_suffix" parts until a matching .jpg exists; falls back to the full name
    private fun texFile(name: String): String {
        var n = name
        while (true) {
            val f = "models/$n.jpg"
            if (Gdx.files.internal(f).exists()) return f
            val i = n.lastIndexOf('_')
            // For "goblin_walk_3" this tries goblin_walk_3.jpg, then goblin_walk.jpg, then
            // goblin.jpg. When no underscore is left to strip, the full name's path is returned
            // whether it exists or not.
            if (i <= 0) return "models/$name.jpg"
            n = n.substring(0, i)
        }
    }

    /** Disposes and drops the shared textures, which the cache owns, not the models. */
    fun forgetTextures() { texCache.values.forEach { it.dispose() }; texCache.clear() }

    /** CKM2 carries per-vertex uv and a texture found by texFile; CKM1 is vertex-coloured only. */
    fun model(name: String): Model? {
        val fh = Gdx.files.internal("models/$name.ckm")
        // A missing file gives null and, unlike data(), nothing is cached.
        if (!fh.exists()) return null
        val bb = ByteBuffer.wrap(fh.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val magic = ByteArray(4).also { bb.get(it) }.let { String(it, Charsets.US_ASCII) }
        val textured = magic == "CKM2"
        // Unlike data(), an unknown magic throws IllegalArgumentException instead of returning
        // null.
        require(textured || magic == "CKM1") { "bad ckm $name" }
        val nv = bb.int; val ni = bb.int
        // Floats per vertex: 3 position, 3 normal, 2 uv when textured, and 1 packed colour, so 9
        // or 7.
        val st = if (textured) 9 else 7
        val v = FloatArray(nv * st); var o = 0
        repeat(nv) {
            repeat(6) { v[o++] = bb.float }; if (textured) { v[o++] = bb.float; v[o++] = bb.float }
            val r = bb.get().toInt() and 0xff; val g = bb.get().toInt() and 0xff
            val b = bb.get().toInt() and 0xff; val a = bb.get().toInt() and 0xff
            // File bytes are r, g, b, a. They are repacked with a in the top byte and r in the
            // lowest byte for one packed-colour float.
            v[o++] = NumberUtils.intToFloatColor((a shl 24) or (b shl 16) or (g shl 8) or r)
        }
        val idx = ShortArray(ni) { bb.short }
        val mesh = Mesh(true, nv, ni, if (textured) VertexAttributes(VertexAttribute.Position(), VertexAttribute.Normal(), VertexAttribute.TexCoords(0), VertexAttribute.ColorPacked())
                                      else VertexAttributes(VertexAttribute.Position(), VertexAttribute.Normal(), VertexAttribute.ColorPacked()))
        mesh.setVertices(v); mesh.setIndices(idx)
        val mat = Material(ColorAttribute.createDiffuse(Color.WHITE))
        if (textured) {
            val tf = texFile(name)
            val t = texCache[tf]
            // A cached texture is reused. The cache owns every texture, so disposing one model
            // never frees a texture that other models still draw with.
            if (t != null) mat.set(TextureAttribute.createDiffuse(t))
            else { val tex = Texture(Gdx.files.internal(tf), true); tex.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear); texCache[tf] = tex; mat.set(TextureAttribute.createDiffuse(tex)) }
        }
        val mb = ModelBuilder(); mb.begin(); mb.part(name, mesh, GL20.GL_TRIANGLES, mat)
        return mb.end()
    }
}
