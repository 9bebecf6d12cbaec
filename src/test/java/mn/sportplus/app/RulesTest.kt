/*
 * The rules that the jobs rest on, through the app's own screens where it has them: a session
 * that ends, Api.request's errors, Cards.watch's status checks, DetailActivity's notice, server
 * rows and other matches, TV mode, and team logos.
 */
package mn.sportplus.app

import android.app.UiModeManager
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Returns the ApiError that call throws. A call that returns normally fails through the
     * AssertionError, and any other exception passes through.
     */
    private fun error(call: () -> Unit): ApiError =
        try { call(); throw AssertionError("no ApiError") } catch (e: ApiError) { e }

    /**
     * The server refuses the token, so MainActivity's first call fails with 401. fail() then sends
     * the app to Ui.toLogin, and by then no token is stored.
     */
    @Test fun sessionEndsAt401() {
        Stand.server()
        Api.setToken(Stand.app, "stale")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, Stand.started(a).component!!.className)
        assertNull(Api.token(a))
    }

    /** The path leads elsewhere through the user part of base + path, "http://host:port@…". */
    @Test fun requestErrors() {
        // Port 0 lets the system pick a free port, and every path gets HTTP 200 with ok false in
        // the body.
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") {
                val b = """{"ok":false,"error":"blocked","message":"Хаагдсан."}""".toByteArray()
                it.sendResponseHeaders(200, b.size.toLong()); it.responseBody.use { o -> o.write(b) }
            }
            start()
        }
        try {
            val e = error { Api.request(Stand.app, "GET", "@127.0.0.1:${other.address.port}/") }
            // The status stays 200 while the code and message come from the body, so a 2xx reply
            // with ok false still throws.
            assertEquals(listOf("blocked", "Хаагдсан.", 200), listOf(e.code, e.message, e.status))
        } finally { other.stop(0) }
        // Nothing is expected to listen on port 1, and the failed connection surfaces as code
        // "network", not as an HTTP status.
        assertEquals("network", error { Api.request(Stand.app, "GET", "@127.0.0.1:1/") }.code)
    }

    @Test fun watchChecksStatus() {
        Stand.phone()
        Stand.signIn()
        // m6 has ended, so "Үзэх" gives the ended message. m4 has not started: it shows the
        // no-servers line, and its alert is titled with the teams and names a start time.
        Stand.text(Stand.root(Stand.detail("m6")), "Үзэх")!!.performClick()
        assertEquals("Тоглолт дууссан.", Stand.alert().message.toString())
        val a = Stand.detail("m4")
        assertNotNull(Stand.text(Stand.root(a), "Тоглолт эхлэхэд серверүүд энд гарна."))
        Stand.text(Stand.root(a), "Үзэх")!!.performClick()
        val alert = Stand.alert()
        assertEquals("Сэлэнгэ Бирс - Хүлэгүүд", alert.title.toString())
        assertTrue(alert.message.toString().contains("-д эхэлнэ"))
        // The alert comes instead of a player; no activity was started.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun detailNoticeServersAndMore() {
        Stand.phone()
        Stand.signIn("saraa@sportplus.mn", "saraa123")
        // Each notice starts with its plan name, so the prefix ties each check to its account's
        // plan. Only the account whose plan ended sees one.
        assertEquals(View.VISIBLE, Stand.text(Stand.root(Stand.detail("m2")), "Таны «Үндсэн»")!!.visibility)
        Stand.signIn()
        val a = Stand.detail("m2")
        assertNull(Stand.text(Stand.root(a), "Таны «Премиум»"))
        // The "srv:" row's grandparent holds every server row, and each row's first child carries
        // the tag. Auto comes first, then s1 and s2.
        val rows = Stand.root(a).findViewWithTag<View>("srv:").parent.parent as ViewGroup
        assertEquals(listOf("srv:", "srv:s1", "srv:s2"),
            (0 until rows.childCount).map { (rows.getChildAt(it) as ViewGroup).getChildAt(0).tag })
        // Matching is by prefix, so each check reads that row's own status line.
        assertNotNull(Stand.text(rows.getChildAt(1), "mn · Офлайн"))
        assertNotNull(Stand.text(rows.getChildAt(2), "Онлайн"))
        // A phone shows no Буцах button; tvMode checks that it appears on TV.
        assertNull(Stand.text(Stand.root(a), "Буцах"))

        val b = Stand.detail("m1")
        // The other matches load after the server rows, so this waits again. The strip must hold
        // exactly m7 and then m3.
        Stand.waitFor { Stand.text(Stand.root(b), "Бусад тоглолт") != null }
        val m7 = Stand.card(b, "m7")!!; val strip = m7.parent as ViewGroup
        assertEquals(listOf(m7, Stand.card(b, "m3")), (0 until strip.childCount).map { strip.getChildAt(it) })
    }

    @Test fun tvMode() {
        Stand.phone()
        shadowOf(Stand.app.getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // Leaving touch mode lets the first focusable view take focus, which the "Үзэх" check
        // relies on.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        Stand.signIn()
        val a = Stand.detail("m1")
        assertNotNull(Stand.text(Stand.root(a), "Буцах"))
        assertTrue(Stand.text(Stand.root(a), "Үзэх")!!.isFocused)
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stand.waitFor { Stand.text(Stand.root(m), "Бүгд ›") != null }
        // On TV the row link must be focusable so it can be reached without touch.
        assertTrue(Stand.text(Stand.root(m), "Бүгд ›")!!.isFocusable)
    }

    @Test fun logoReplacesInitials() {
        Stand.signIn()
        // The "art" view's first child is a box holding the logo ImageView, then the initials
        // view.
        val box = Stand.root(Stand.detail("m1")).findViewWithTag<ViewGroup>("art").getChildAt(0) as ViewGroup
        val logo = box.getChildAt(0) as ImageView
        // The logo loads after the screen shows; once it is visible with a drawable, the initials
        // view must be gone.
        Stand.waitFor { logo.visibility == View.VISIBLE }
        assertNotNull(logo.drawable)
        assertEquals(View.GONE, box.getChildAt(1).visibility)
    }
}
