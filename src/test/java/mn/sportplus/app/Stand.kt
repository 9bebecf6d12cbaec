/*
 * Test helpers: start the stand-in server (stubs/server.py) once on the port of server_url, sign
 * in through Api.login, act as a phone, open DetailActivity, run the main looper until Api.run's
 * callbacks have landed, and find views.
 */
package mn.sportplus.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.Socket
import java.net.URL
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

object Stand {
    val app: Application get() = RuntimeEnvironment.getApplication()

    private fun up(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    fun server() {
        val port = URL(app.getString(R.string.server_url)).port
        if (up(port)) return
        val p = ProcessBuilder("python3", "stubs/server.py", port.toString()).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        waitFor { up(port) }
    }

    /** A phone: with a touchscreen, Ui.isTv is false unless the UI mode says TV. */
    fun phone() =
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)

    fun signIn(email: String = "bat@sportplus.mn", password: String = "bat12345") {
        server()
        Api.setToken(app, Api.login(app, email, password).getString("token"))
    }

    fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** DetailActivity for the match id, once its server rows show. */
    fun detail(id: String): Activity {
        val a = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(app, DetailActivity::class.java).putExtra("id", id)).setup().get()
        waitFor { root(a).findViewWithTag<View>("srv:") != null }
        return a
    }

    fun root(a: Activity): View = a.window.decorView

    /** The first TextView whose text starts with s, depth first. */
    fun text(v: View, s: String): TextView? = when {
        v is TextView && v.text.startsWith(s) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { text(v.getChildAt(it), s) }
        else -> null
    }

    fun card(a: Activity, id: String): View? = root(a).findViewWithTag("m:$id")

    /** The first view of the type, depth first. */
    fun <T : View> find(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type) }
        else -> null
    }

    /** The newest alert once one shows; the next call waits for another. */
    fun alert(): ShadowAlertDialog {
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
            .also { ShadowAlertDialog.reset() }
    }

    /** The intent of the next activity that a starts, once it does. */
    fun started(a: Activity): Intent {
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }
}
