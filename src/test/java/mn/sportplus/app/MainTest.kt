/*
 * Browse, profile and sign out on a phone, signed in to the stand-in server: the live and upcoming
 * rows, a sport chip, a row's grid in two columns and Back to the rows, then the profile's user and
 * plan and "Гарах".
 */
package mn.sportplus.app

import android.view.ViewGroup
import android.widget.HorizontalScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainTest {
    @Test fun browseProfileAndSignOut() {
        // Set before the activity is built, since onCreate already reads the tv flag for padding
        // and sizes.
        Stand.phone()
        Stand.signIn()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = Stand.root(a)
        // Cards are found by their "m:<id>" tag, and waitFor idles the main looper until loadRows'
        // pool call lands. Under Бүгд, m6 is in neither the live nor the upcoming row.
        Stand.waitFor { Stand.card(a, "m1") != null }
        listOf("m2", "m7", "m3", "m4", "m5").forEach { assertNotNull(it, Stand.card(a, it)) }
        assertNull(Stand.card(a, "m6"))
        assertNotNull(Stand.text(root, "Удахгүй болох"))

        // Chips come from a separate Api.sports call that can land after the rows, so the sport
        // chip gets its own wait.
        Stand.waitFor { Stand.text(root, "Сагсан бөмбөг") != null }
        Stand.text(root, "Сагсан бөмбөг")!!.performClick()
        Stand.waitFor { Stand.card(a, "m2") != null }
        assertNotNull(Stand.card(a, "m4"))
        // The chip click clears the column before reloading, so m1 must be gone rather than kept
        // beside the new rows.
        assertNull(Stand.card(a, "m1"))

        // Depth first, the chip strip comes before the content column, so the prefix "Бүгд" finds
        // the chip and not a row's "Бүгд ›".
        Stand.text(root, "Бүгд")!!.performClick()
        Stand.waitFor { Stand.card(a, "m1") != null }
        Stand.text(root, "Бүгд ›")!!.performClick()
        // In the grid a card's parent is one line of columns; on a phone width it holds two cards,
        // and the line's grandparent is not a row's HorizontalScrollView.
        val line = Stand.card(a, "m1")!!.parent as ViewGroup
        assertEquals(2, line.childCount)
        assertFalse(line.parent.parent is HorizontalScrollView)
        assertNull(Stand.text(root, "Удахгүй болох"))
        // With aside true, Back calls loadRows, which fetches again, hence the wait.
        a.onBackPressed()
        Stand.waitFor { Stand.text(root, "Удахгүй болох") != null }

        Stand.text(root, "Профайл")!!.performClick()
        Stand.waitFor { Stand.text(root, "Бат-Эрдэнэ") != null }
        assertNotNull(Stand.text(root, "bat@sportplus.mn"))
        assertNotNull(Stand.text(root, "Багц: Премиум"))
        assertNotNull(Stand.text(root, "Идэвхтэй"))
        // Гарах reaches login whatever logout returns, and no token stays stored afterwards.
        Stand.text(root, "Гарах")!!.performClick()
        assertEquals(LoginActivity::class.java.name, Stand.started(a).component!!.className)
        assertNull(Api.token(a))
    }
}
