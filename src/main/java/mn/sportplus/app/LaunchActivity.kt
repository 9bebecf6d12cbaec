/*
 * Opens MainActivity when a token is stored and LoginActivity otherwise, then finishes itself so
 * Back does not return here.
 */
package mn.sportplus.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** Эхлэл дэлгэц: токен байвал Нүүр, үгүй бол Нэвтрэх руу. */
class LaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = if (Api.token(this) != null) MainActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }
}
