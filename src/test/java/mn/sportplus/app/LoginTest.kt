/*
 * Sign in against the stand-in server: an empty field is refused with a message, a wrong password
 * shows the server's message and stores nothing, the right one stores a token and opens MainActivity.
 */
package mn.sportplus.app

import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test fun signIn() {
        Stand.server()
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val email = Stand.find(Stand.root(a), EditText::class.java)!!
        val panel = email.parent as ViewGroup
        val password = panel.getChildAt(panel.indexOfChild(email) + 1) as EditText
        val send = Stand.text(Stand.root(a), "Нэвтрэх")!!
        send.performClick()
        assertEquals("И-мэйл болон нууц үгээ оруулна уу.", Stand.alert().message.toString())

        email.setText("bat@sportplus.mn"); password.setText("wrong")
        send.performClick()
        assertEquals("И-мэйл эсвэл нууц үг буруу байна.", Stand.alert().message.toString())
        assertNull(Api.token(a))

        password.setText("bat12345")
        send.performClick()
        assertEquals(MainActivity::class.java.name, Stand.started(a).component!!.className)
        assertTrue(Api.token(a)!!.isNotEmpty())
    }
}
