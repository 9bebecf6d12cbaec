/*
 * Shows images from URLs in ImageViews, downloading them on a three-thread pool and keeping up to
 * 120 decoded bitmaps in an LRU cache keyed by URL. Until a bitmap is available, the view is
 * hidden and a fallback TextView is shown. The URL is stored as the view's tag, so a result that
 * arrives after the view has been reused for another URL is dropped.
 */
package mn.sportplus.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** Лого/зургийг URL-аас нь татаж кэштэйгээр харуулна. */
object Images {
    private val cache = LruCache<String, Bitmap>(120)
    private val pool = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    /** view-д logo/cover харуулна; ачаалах зуур fallback харагдана. */
    fun load(view: ImageView, url: String, fallback: TextView) {
        view.tag = url
        if (url.isEmpty()) { view.visibility = View.GONE; fallback.visibility = View.VISIBLE; return }
        cache.get(url)?.let { show(view, it, fallback); return }
        view.visibility = View.GONE; fallback.visibility = View.VISIBLE
        pool.execute {
            val bmp = try {
                val c = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 10000
                }
                try { c.inputStream.use { BitmapFactory.decodeStream(it) } } finally { c.disconnect() }
            } catch (_: Exception) { null } ?: return@execute
            cache.put(url, bmp)
            main.post { if (view.tag == url) show(view, bmp, fallback) }   // recycle-д өөр зураг болсон бол тавихгүй
        }
    }

    private fun show(v: ImageView, b: Bitmap, fallback: TextView) {
        v.setImageBitmap(b); v.visibility = View.VISIBLE; fallback.visibility = View.GONE
    }
}
