/*
 * Start: the launcher entries of the manifest lead to LaunchActivity, which opens LoginActivity
 * without a stored token and MainActivity with one.
 */
package mn.sportplus.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Builds LaunchActivity from the package's own launch intent and runs setup so its onCreate
     * does the routing, then returns the class name of the activity it started. Stand.started
     * waits up to ten seconds and fails the test if nothing starts.
     */
    private fun next(): String {
        val launch = Stand.app.packageManager.getLaunchIntentForPackage(Stand.app.packageName)!!
        val a = Robolectric.buildActivity(LaunchActivity::class.java, launch).setup().get()
        return Stand.started(a).component!!.className
    }

    @Test fun routesByToken() {
        val pm = Stand.app.packageManager
        // Exactly one activity must answer the leanback launcher intent; single() fails the test
        // when none or several do.
        assertEquals(LaunchActivity::class.java.name, pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(Stand.app.packageName), 0).single().activityInfo.name)
        assertNotEquals(0, Stand.app.applicationInfo.banner)
        // Each next() builds a fresh LaunchActivity, so clearing and then setting the token checks
        // both routes in one test. Any non-null token, here "t", is enough to reach MainActivity.
        Api.setToken(Stand.app, null)
        assertEquals(LoginActivity::class.java.name, next())
        Api.setToken(Stand.app, "t")
        assertEquals(MainActivity::class.java.name, next())
    }
}
