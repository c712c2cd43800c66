/*
 * Plays a muted, looping video asset behind the menu. MediaPlayer decodes into a SurfaceTexture
 * bound to an external OES texture, and that texture is drawn on a full-screen quad whose shader
 * crops the video to fill the screen. The constructor creates GL objects, so it must run on the
 * thread that owns the GL context; update() latches new frames there, and draw() renders only
 * after at least one frame has arrived. The frame callback only raises a volatile flag, which
 * keeps all texture work on the GL thread. If setup fails, ready stays false, and update(),
 * draw(), pause() and resume() then do nothing.
 */
package com.lorlerel.crownkeep

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.view.Surface
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.VertexAttribute
import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.glutils.ShaderProgram

/**
 * Menü arka planı videosu (loop, sessiz, aspect-fill).
 * Pipeline: MediaPlayer → SurfaceTexture → GL_TEXTURE_EXTERNAL_OES → tam ekran quad.
 *
 * Hazır değilse/hata varsa sessizce hiçbir şey çizmez.
 */
class VideoBg(ctx: Context, asset: String) {

    private val shader: ShaderProgram
    private val quad: Mesh

    private val tex = IntArray(1)
    private val surfaceTexture: SurfaceTexture
    private val surface: Surface
    private val player = MediaPlayer()
    /**
     * Written from the SurfaceTexture frame callback and cleared in update(); volatile so that the
     * GL thread sees the write.
     */
    @Volatile private var fresh = false
    private var ready = false
    /**
     * Counts frames latched into the texture; ok stays false until this is non-zero, so draw()
     * never samples an empty texture.
     */
    private var frames = 0
    private var videoWidth = 9           // önce güvenli varsayılan (9:16); oynatıcı
    private var videoHeight = 16         // kendi boyutunu bildirince güncellenir
    /**
     * SurfaceTexture transform for the latest frame, refilled on each draw().
     */
    private val texMatrix = FloatArray(16)

    /** Video hazır ve en az bir kare alınmış mı. */
    val ok get() = ready && frames > 0

    /**
     * Needs a current GL context. The vertex shader scales UVs about the centre by u_scale and
     * then maps them through the SurfaceTexture matrix; the fragment shader forces alpha to 1, so
     * the background is opaque.
     */
    init {
        // a_position: NDC (tam ekran quad), a_texCoord0: 0..1. u_st: SurfaceTexture matrisi.
        shader = ShaderProgram(
            "attribute vec2 a_position; attribute vec2 a_texCoord0; uniform mat4 u_st; uniform vec2 u_scale; varying vec2 v_uv;\n" +
            "        void main() { vec2 uv = (a_texCoord0 - 0.5) * u_scale + 0.5; v_uv = (u_st * vec4(uv, 0.0, 1.0)).xy; gl_Position = vec4(a_position, 0.0, 1.0); }",
            "#extension GL_OES_EGL_image_external : require\n" +
            "        precision mediump float; uniform samplerExternalOES u_tex; varying vec2 v_uv;\n" +
            "        void main() { gl_FragColor = vec4(texture2D(u_tex, v_uv).rgb, 1.0); }")
        // Four vertices of 2 position floats and 2 texcoord floats; texcoord (0,0) sits at NDC
        // (-1,-1).
        quad = Mesh(true, 4, 6, VertexAttribute(VertexAttributes.Usage.Position, 2, "a_position"),
            VertexAttribute.TexCoords(0))
        quad.setVertices(floatArrayOf(
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
             1f,  1f, 1f, 1f,
            -1f,  1f, 0f, 1f))
        // Two triangles, 0-1-2 and 0-2-3, cover the quad.
        quad.setIndices(shortArrayOf(0, 1, 2, 0, 2, 3))
        // A failed compile is only logged, and construction continues.
        if (!shader.isCompiled) Gdx.app.error("CK", "video shader: ${shader.log}")

        // External OES textures take no mipmaps and must use clamp-to-edge wrapping, so only
        // linear filtering and clamping are set.
        GLES20.glGenTextures(1, tex, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0])
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)

        // The callback may arrive on another thread, so it only sets fresh; updateTexImage() runs
        // later in update().
        surfaceTexture = SurfaceTexture(tex[0]).apply { setOnFrameAvailableListener { fresh = true } }
        surface = Surface(surfaceTexture)
        try {
            // openFd needs the asset stored uncompressed in the APK; otherwise it throws, and the
            // catch leaves ready false.
            ctx.assets.openFd(asset).use { fd ->
                player.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            }
            player.setSurface(surface)
            player.isLooping = true
            player.setVolume(0f, 0f)
            // Oynatıcı video boyutunu bildirdiğinde en-boy oranını güncelle.
            player.setOnVideoSizeChangedListener { _, w, h ->
                if (w > 0 && h > 0) { videoWidth = w; videoHeight = h }
            }
            // prepare() is synchronous, so the real size is known right after it; coerceAtLeast(1)
            // keeps draw() from dividing by zero when a dimension reads 0.
            player.prepare()
            videoWidth = player.videoWidth.coerceAtLeast(1)
            videoHeight = player.videoHeight.coerceAtLeast(1)
            player.start()
            // Set last, so a throw anywhere above leaves the player marked unusable.
            ready = true
        } catch (e: Exception) {
            Gdx.app.error("CK", "video: $e")
        }
    }

    /** Yeni kare varsa texImage'e al. Hazır değilse dokunma. */
    fun update() {
        if (!ready || !fresh) return
        // Cleared before latching, so a frame that arrives during the call raises the flag again
        // for the next update().
        fresh = false
        try { surfaceTexture.updateTexImage(); frames++ } catch (_: Exception) {}
    }

    fun draw() {
        if (!ok) return
        surfaceTexture.getTransformMatrix(texMatrix)
        // Aspect-fill: taşan eksen UV ölçeğiyle kırpılır.
        val sw = Gdx.graphics.width.toFloat(); val sh = Gdx.graphics.height.toFloat()
        // Example: a 1080x2400 screen (aspect 0.45) with a 9:16 video (0.5625) is narrower than
        // the video, so sx = 0.45/0.5625 = 0.8 and sy = 1; UVs then span 0.1..0.9 horizontally,
        // trimming 10% from each side.
        val videoAspect = videoWidth.toFloat() / videoHeight
        val screenAspect = sw / sh
        val sx = if (screenAspect > videoAspect) 1f else screenAspect / videoAspect
        val sy = if (screenAspect > videoAspect) videoAspect / screenAspect else 1f
        // Depth testing, blending and culling are switched off so the quad draws opaque whatever
        // its winding; they are not restored here.
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST)
        Gdx.gl.glDisable(GL20.GL_BLEND)
        Gdx.gl.glDisable(GL20.GL_CULL_FACE)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0])
        shader.bind()
        shader.setUniformi("u_tex", 0)
        shader.setUniformMatrix4fv("u_st", texMatrix, 0, 16)
        shader.setUniformf("u_scale", sx, sy)
        quad.render(shader, GL20.GL_TRIANGLES)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
    }

    fun pause() { try { if (ready && player.isPlaying) player.pause() } catch (_: Exception) {} }
    fun resume() { try { if (ready && !player.isPlaying) player.start() } catch (_: Exception) {} }

    /**
     * Releases the player first, then the Surface and SurfaceTexture it drew into, then the GL
     * texture, shader and mesh; must run on the GL thread.
     */
    fun dispose() {
        try { player.release() } catch (_: Exception) {}
        surface.release()
        surfaceTexture.release()
        GLES20.glDeleteTextures(1, tex, 0)
        shader.dispose(); quad.dispose()
    }
}
