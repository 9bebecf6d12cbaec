/*
 * Shared helpers that build views in code, size them, and show dialogs, with sizes and padding
 * depending on whether the device is treated as a TV. chip and text both go through color and dp.
 * isTv is queried again on each chip call rather than cached. toLogin clears the stored token
 * before moving to the login screen.
 */
package mn.sportplus.app

import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView

object Ui {
    // TV төхөөрөмж эсэхийг шалгана (Android TV / Leanback).
    fun isTv(ctx: Context): Boolean {
        val uiMode = ctx.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // The checks run in order and the first match returns true, so the touchscreen test only
        // matters when neither the UI mode nor the leanback feature marks a TV.
        if (uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
        val pm = ctx.packageManager
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true
        // Touchscreen байхгүй бол TV гэж үзнэ
        return !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }

    /**
     * The conversion uses display density and toInt truncates: 14 dp at density 1.5 gives 21.0, so
     * 21 px, and 18 dp at 1.75 gives 31.5, so 31 px.
     */
    fun dp(ctx: Context, v: Number): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            v.toFloat(),
            ctx.resources.displayMetrics
        ).toInt()

    fun color(ctx: Context, id: Int): Int = ctx.resources.getColor(id)

    fun text(ctx: Context, s: CharSequence = "", sp: Float = 15f, colorId: Int = R.color.ink, bold: Boolean = false): TextView =
        TextView(ctx).apply {
            text = s; textSize = sp; setTextColor(color(ctx, colorId))
            if (bold) setTypeface(Typeface.DEFAULT_BOLD)
        }

    // TV/телефон дээр хоёуланд нь ажилладаг chip товчлуур (focusable + clickable).
    fun chip(ctx: Context, s: CharSequence, primary: Boolean = false, onClick: (View) -> Unit): TextView =
        text(ctx, s, if (isTv(ctx)) 16f else 14f, if (primary) android.R.color.white else R.color.ink, primary).apply {
            setBackgroundResource(if (primary) R.drawable.bg_button else R.drawable.bg_chip)
            // Horizontal padding is 18 dp on TV and 14 dp elsewhere; vertical padding is 10 dp and
            // 8 dp.
            val px = dp(ctx, if (isTv(ctx)) 18 else 14); val py = dp(ctx, if (isTv(ctx)) 10 else 8)
            setPadding(px, py, px, py); gravity = Gravity.CENTER
            // Focusable lets a D-pad select the chip on TV.
            isFocusable = true; isClickable = true; setOnClickListener { onClick(it) }
        }

    // Идэвхтэй Activity дээр л Dialog харуулна. then() заагдсан бол OK дарсан ч, cancel хийсэн ч дуудагдана.
    fun alert(a: Activity, title: String?, msg: String, ok: String = "Ойлголоо", then: (() -> Unit)? = null) {
        if (a.isFinishing) return
        val b = AlertDialog.Builder(a, R.style.Dialog)
        if (title != null) b.setTitle(title)
        b.setMessage(msg).setPositiveButton(ok) { _, _ -> then?.invoke() }
            .setOnCancelListener { then?.invoke() }.show()
    }

    fun toLogin(a: Activity) {
        Api.setToken(a, null)
        // Clearing the task removes the current activities, so Back cannot return to screens that
        // used the cleared token.
        a.startActivity(Intent(a, LoginActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        a.finish()
    }
}
