/*
 * Home screen built in code: a top bar with the wordmark and the profile button, a strip of sport
 * chips and, below them, one content column that shows either the match rows, one row's grid or
 * the profile. loadRows asks Api.matches for live and upcoming matches of the chosen sport in one
 * pool call and gives each non-empty list a Cards.row; its "Бүгд ›" swaps the column for
 * Cards.grid, and Back brings the rows again. A 401 from any call goes to Ui.toLogin.
 */
package mn.sportplus.app

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject

/** Нүүр: спортын chip, шууд ба удахгүй болох тоглолтын мөрүүд, профайл. */
class MainActivity : Activity() {
    private val tv by lazy { Ui.isTv(this) }
    private val dp = { v: Int -> Ui.dp(this, v) }
    private val pad by lazy { dp(if (tv) 48 else 16) }

    private lateinit var chips: LinearLayout
    private lateinit var content: LinearLayout
    private var sports = JSONArray()
    /** Key of the chosen sport; "" is "Бүгд" and asks for every sport. */
    private var sport = ""
    /** True while the grid or the profile stands in place of the rows, so Back returns to them. */
    private var aside = false

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundResource(R.drawable.bg_bar)
            setPadding(pad, dp(10), pad, dp(10))
        }
        bar.addView(ImageView(this).apply { setImageResource(R.drawable.wordmark) },
            LinearLayout.LayoutParams(WRAP_CONTENT, dp(if (tv) 36 else 28)))
        bar.addView(View(this), LinearLayout.LayoutParams(0, 0, 1f))
        bar.addView(Cards.button(this, "Профайл", primary = false, icon = R.drawable.ic_person) { profile() })

        chips = LinearLayout(this).apply {
            clipChildren = false; clipToPadding = false
            setPadding(pad, dp(12), pad, dp(12))
        }
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false; clipToPadding = false
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar)
            addView(HorizontalScrollView(this@MainActivity).apply {
                isHorizontalScrollBarEnabled = false; clipChildren = false
                addView(chips)
            })
            addView(ScrollView(this@MainActivity).apply {
                isVerticalScrollBarEnabled = false; clipChildren = false
                addView(content)
            }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })

        showChips()
        Api.run({ Api.sports(this) }) { d, e ->
            if (isFinishing) return@run
            if (e != null) return@run fail(e)
            sports = d!!.optJSONArray("sports") ?: JSONArray()
            showChips()
        }
        loadRows()
    }

    /** "Бүгд" and one chip per sport; the chosen one is drawn as the primary button. */
    private fun showChips() {
        chips.removeAllViews()
        val keys = listOf("" to "Бүгд") + (0 until sports.length()).map {
            sports.getJSONObject(it).let { o -> o.optString("key") to o.optString("name") }
        }
        keys.forEach { (key, name) ->
            chips.addView(Ui.chip(this, name, primary = key == sport) {
                sport = key; showChips(); loadRows()
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(10) })
        }
    }

    private fun loadRows() {
        aside = false
        note("Ачаалж байна…")
        val chosen = sport
        Api.run({ list(Api.matches(this, chosen, "live")) to list(Api.matches(this, chosen, "upcoming")) }) { d, e ->
            // A reply for a sport that is no longer chosen, or after the grid or profile opened, is
            // dropped.
            if (isFinishing || chosen != sport || aside) return@run
            if (e != null) return@run fail(e)
            content.removeAllViews()
            listOf("Шууд тоглолт" to d!!.first, "Удахгүй болох" to d.second)
                .filter { it.second.isNotEmpty() }
                .forEach { (title, list) ->
                    content.addView(Cards.row(this, title, list, pad, { grid(title, list) }) {
                        Cards.openDetail(this, it)
                    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
                }
            if (content.childCount == 0) note("Одоогоор тоглолт алга.")
        }
    }

    private fun list(d: JSONObject): List<JSONObject> {
        val all = d.getJSONArray("matches")
        return (0 until all.length()).map { all.getJSONObject(it) }
    }

    /** All of one row's matches in columns as wide as the screen allows. */
    private fun grid(title: String, list: List<JSONObject>) {
        aside = true
        content.removeAllViews()
        content.addView(Ui.text(this, title, if (tv) 20f else 17f, bold = true).apply {
            setPadding(pad, dp(8), pad, dp(4))
        })
        content.addView(Cards.grid(this, list, resources.displayMetrics.widthPixels, pad) {
            Cards.openDetail(this, it)
        })
    }

    /** The user, their plan and the "Гарах" button; sign out ends at login even if logout fails. */
    private fun profile() {
        aside = true
        note("Ачаалж байна…")
        Api.run({ Api.me(this) }) { d, e ->
            if (isFinishing || !aside) return@run
            if (e != null) return@run fail(e)
            val user = d!!.getJSONObject("user"); val plan = d.getJSONObject("plan")
            val active = plan.optBoolean("active")
            content.removeAllViews()
            val box = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(pad, dp(16), pad, dp(16))
            }
            box.addView(Ui.text(this, user.optString("name"), if (tv) 24f else 20f, bold = true))
            box.addView(Ui.text(this, user.optString("email"), 14f, R.color.muted))
            box.addView(Ui.text(this, "Багц: " + plan.optString("name"), 16f, bold = true).apply {
                setPadding(0, dp(16), 0, 0)
            })
            box.addView(Ui.text(this, (if (active) "Идэвхтэй" else "Идэвхгүй") +
                " · " + plan.optString("until") + " хүртэл", 14f, if (active) R.color.ok else R.color.warn))
            box.addView(Ui.text(this, plan.optString("notice"), 14f).apply {
                setBackgroundResource(R.drawable.bg_notice)
                setPadding(dp(16), dp(12), dp(16), dp(12))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(0, dp(12), 0, dp(16)) })
            box.addView(Cards.button(this, "Гарах", primary = true) {
                Api.run({ Api.logout(this) }) { _, _ -> Ui.toLogin(this) }
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            content.addView(box)
        }
    }

    private fun note(msg: String) {
        content.removeAllViews()
        content.addView(Ui.text(this, msg, 14f, R.color.muted).apply { setPadding(pad, dp(16), pad, 0) })
    }

    private fun fail(e: ApiError) {
        if (e.status == 401) Ui.toLogin(this) else note(e.message)
    }

    @Deprecated("Back over the grid or the profile returns to the rows.")
    override fun onBackPressed() {
        if (aside) loadRows() else super.onBackPressed()
    }
}
