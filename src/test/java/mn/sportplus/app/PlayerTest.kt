/*
 * Watch: from DetailActivity's "Авто" row and from a named server's row PlayerActivity opens and
 * its VideoView gets that server's stream; a user whose plan has ended gets the plan notice, ahead
 * of the ended match's own message, and no player.
 */
package mn.sportplus.app

import android.app.Activity
import android.view.View
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private fun play(a: Activity, server: String): String {
        Stand.root(a).findViewWithTag<View>("srv:$server").performClick()
        val p = Robolectric.buildActivity(PlayerActivity::class.java, Stand.started(a)).setup().get()
        val video = Stand.find(Stand.root(p), VideoView::class.java)!!
        Stand.waitFor { shadowOf(video).videoURIString != null }
        return shadowOf(video).videoURIString
    }

    @Test fun playsTheChosenServer() {
        Stand.signIn()
        val a = Stand.detail("m2")
        val base = Stand.app.getString(R.string.server_url)
        assertEquals("$base/streams/m2/s2.m3u8", play(a, ""))
        assertEquals("$base/streams/m2/s1.m3u8", play(a, "s1"))
    }

    @Test fun noPlanNoPlayer() {
        Stand.signIn("saraa@sportplus.mn", "saraa123")
        val a = Stand.detail("m6")
        Stand.root(a).findViewWithTag<View>("srv:").performClick()
        val alert = Stand.alert()
        assertEquals("Эрх идэвхгүй", alert.title.toString())
        assertTrue(alert.message.startsWith("Таны «Үндсэн» багцын хугацаа"))
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
