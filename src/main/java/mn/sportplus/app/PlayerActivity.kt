/*
 * Full-screen player built in code: a VideoView with a MediaController under the match title.
 * Cards.watch hands it the match id, the title and a server key, "" for Auto. Api.match gives the
 * match's servers; the one with that key, or for Auto the first online one, has its url played. No
 * such server, a failed call or a playback error shows an alert and closes the player; a 401 goes
 * to Ui.toLogin.
 */
package mn.sportplus.app

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView

/** Тоглуулагч: сонгосон (эсвэл Авто) серверийн дамжуулалт. */
class PlayerActivity : Activity() {
    private val tv by lazy { Ui.isTv(this) }
    private val dp = { v: Int -> Ui.dp(this, v) }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        val id = intent.getStringExtra("id") ?: return finish()
        val server = intent.getStringExtra("server").orEmpty()
        val video = VideoView(this)
        val title = Ui.text(this, intent.getStringExtra("title").orEmpty(), if (tv) 20f else 16f,
            android.R.color.white, true).apply {
            setBackgroundResource(R.drawable.bg_shade)
            setPadding(dp(if (tv) 48 else 16), dp(12), dp(16), dp(12))
        }
        setContentView(FrameLayout(this).apply {
            addView(video, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
            addView(title, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
        })
        video.setMediaController(MediaController(this).apply { setAnchorView(video) })
        video.setOnErrorListener { _, _, _ ->
            Ui.alert(this, null, "Дамжуулалт тасарлаа. Өөр сервер сонгоно уу.") { finish() }; true
        }

        Api.run({ Api.match(this, id) }) { d, e ->
            if (isFinishing) return@run
            if (e != null) {
                if (e.status == 401) Ui.toLogin(this) else Ui.alert(this, null, e.message) { finish() }
                return@run
            }
            val list = d!!.getJSONObject("match").optJSONArray("servers")
            val pick = (0 until (list?.length() ?: 0)).map { list!!.getJSONObject(it) }.firstOrNull {
                if (server.isEmpty()) it.optString("status") == "online" else it.optString("server") == server
            }
            val url = pick?.optString("url").orEmpty()
            if (url.isEmpty()) return@run Ui.alert(this, null, "Сервер одоогоор алга.") { finish() }
            video.setVideoURI(Uri.parse(url))
            video.start()
        }
    }
}
