/*
 * Hosts the libGDX game in an Android activity: onCreate parses debug flags, starts analytics and
 * ads unless muted, builds the game, then covers it with a loading poster until hideBootPoster
 * fades it out. On Android 13 and later, back presses go to the game on its render thread, and the
 * task is sent to the background when the game does not consume them. Update results arrive
 * through onActivityResult and are handed to the Updates helper, which is also resumed and
 * destroyed with the activity.
 */
package com.lorlerel.crownkeep

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration

/**
 * Thin Android shell. Hosts the game and the Activity-bound helpers (Review + Updates).
 */
class MainActivity : AndroidApplication() {

    /**
     * Set once in onCreate; reading it before then throws.
     */
    lateinit var review: Review
        private set
    var updates: Updates? = null
        private set

    private lateinit var game: CrownKeep
    // loading poster; hideBootPoster() kaldirana kadar ustte durur.
    private var bootView: View? = null
    private var backCallback: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // cheat/debug bayraklari YALNIZ debug derlemede. Release'te bayrak seti hep bos.
        val flags = if (BuildConfig.DEBUG)
            // A launch extra of "auto, noads" becomes the set {auto, noads}; a missing extra gives
            // an empty set.
            intent.getStringExtra("dbg")?.split(",")?.map { it.trim() }?.toSet() ?: emptySet()
        else emptySet<String>()
        Debug.flags = flags
        // Either flag skips both Analytics.init and Ads.init.
        val adsMuted = Debug.on("auto") || Debug.on("noads")
        if (adsMuted) Ads.muted = true else Analytics.init(this)

        val cfg = AndroidApplicationConfiguration().apply {
            useImmersiveMode = true   // fullscreen
            numSamples = 4            // MSAA
            useAccelerometer = false
            useCompass = false
            depth = 24
        }

        review = Review(this)
        game = CrownKeep(AndroidPlatform(this)) { runOnUiThread { moveTaskToBack(true) } }
        initialize(game, cfg)
        // Must follow initialize, which installs the game's view as content; addContentView then
        // stacks the poster above it.
        showBootPoster()

        // reklamlar muteyken sağlayici hic init edilmez.
        if (!adsMuted) Ads.init(this)
        updates = Updates(this).apply { check() }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val cb = OnBackInvokedCallback {
                // Runs game.back() on the render thread and returns to the UI thread only to move
                // the task back.
                Gdx.app.postRunnable {
                    if (!game.back()) runOnUiThread { moveTaskToBack(true) }
                }
            }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb)
            // Kept so onDestroy can unregister the same instance.
            backCallback = cb
        }
    }

    // Resmi aç; hata olursa null (çökme yok, sadece poster atlanır). addContentView
    // GLSurfaceView'in üstüne eklenir.
    private fun showBootPoster() {
        val bmp = runCatching {
            assets.open("ui/loading.jpg").use { BitmapFactory.decodeStream(it) }
        }.getOrNull() ?: return
        val iv = ImageView(this).apply {
            setImageBitmap(bmp)
            scaleType = ImageView.ScaleType.CENTER_CROP   // "fill" — kenarları keser, letterbox yok
            setBackgroundColor(0xFF4EA6EE.toInt())
        }
        addContentView(iv, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        bootView = iv
    }

    /** Loading poster'ı fade-out ile kaldırır. */
    fun hideBootPoster() {
        runOnUiThread {
            val v = bootView ?: return@runOnUiThread
            // Cleared before animating, so a second call finds null and does nothing.
            bootView = null
            // Fades over 220 ms after a 100 ms delay, then detaches the view from its parent.
            v.animate().alpha(0f).setStartDelay(100).setDuration(220)
                .withEndAction { (v.parent as? ViewGroup)?.removeView(v) }
                .start()
        }
    }

    override fun onResume() {
        super.onResume()
        updates?.onResume()
    }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            (backCallback as? OnBackInvokedCallback)?.let {
                onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it)
            }
        }
        updates?.destroy()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the update flow's request code is forwarded; other results are ignored here.
        if (requestCode == Updates.REQUEST_CODE) updates?.onFlowResult(resultCode)
    }

    companion object {
        const val PRIVACY_URL = "https://crownkeep.example/privacy/"
    }
}
