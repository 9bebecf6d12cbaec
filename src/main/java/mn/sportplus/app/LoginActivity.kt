/*
 * Sign-in screen built in code: the wordmark over a panel with the e-mail and password fields and
 * the "Нэвтрэх" button. An empty field is refused before any call; otherwise Api.login runs on
 * Api's pool, its token is stored with Api.setToken and MainActivity replaces this screen. An
 * ApiError shows its message and leaves the form as it was for another try.
 */
package mn.sportplus.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

/** Нэвтрэх дэлгэц: и-мэйл, нууц үг → токен. */
class LoginActivity : Activity() {
    private val tv by lazy { Ui.isTv(this) }
    private val dp = { v: Int -> Ui.dp(this, v) }

    private lateinit var email: EditText
    private lateinit var password: EditText

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_panel)
            setPadding(dp(24), dp(24), dp(24), dp(24))
        }
        panel.addView(ImageView(this).apply { setImageResource(R.drawable.wordmark) },
            LinearLayout.LayoutParams(WRAP_CONTENT, dp(if (tv) 48 else 36)).apply {
                gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(20)
            })
        email = field("И-мэйл", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        password = field("Нууц үг", InputType.TYPE_TEXT_VARIATION_PASSWORD)
        panel.addView(email, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) })
        panel.addView(password, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(20) })
        panel.addView(Cards.button(this, "Нэвтрэх", primary = true) { login() })

        // On TV the panel keeps a fixed width in the middle of the screen; a phone gives it the
        // width less the margins.
        setContentView(ScrollView(this).apply {
            setFillViewport(true)
            addView(FrameLayout(this@LoginActivity).apply {
                addView(panel, FrameLayout.LayoutParams(if (tv) dp(420) else MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER)
                    .apply { setMargins(dp(16), dp(24), dp(16), dp(24)) })
            })
        })
    }

    private fun field(hint: String, variation: Int) = EditText(this).apply {
        this.hint = hint; isSingleLine = true
        inputType = InputType.TYPE_CLASS_TEXT or variation
        textSize = if (tv) 18f else 16f
        setTextColor(Ui.color(context, R.color.ink)); setHintTextColor(Ui.color(context, R.color.muted))
        setBackgroundResource(R.drawable.bg_input)
        setPadding(dp(14), dp(12), dp(14), dp(12))
    }

    private fun login() {
        val e = email.text.toString().trim()
        val p = password.text.toString()
        if (e.isEmpty() || p.isEmpty()) return Ui.alert(this, null, "И-мэйл болон нууц үгээ оруулна уу.")
        Api.run({ Api.login(this, e, p) }) { d, err ->
            if (isFinishing) return@run
            if (err != null) return@run Ui.alert(this, null, err.message)
            Api.setToken(this, d!!.getString("token"))
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
