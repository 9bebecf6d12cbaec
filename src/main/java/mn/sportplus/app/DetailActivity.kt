/*
 * Builds the match page entirely in code. onCreate parses the match JSON from the intent, builds a
 * vertical column inside a ScrollView and calls header, then load fetches the full match and plan
 * from Api. If the intent carried no usable match, load adopts the fetched one and rebuilds the
 * hero at index 0 of col. It then fills servers through buildServers and serverRow, and calls
 * loadMore, which puts other matches of the same sport into the more frame. col, servers, notice
 * and watch are all created before load's callback touches them, so onCreate's order matters.
 */
package mn.sportplus.app

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/**
 * Match detail screen: a hero banner for the match, an "Auto" server entry
 * followed by the match's own servers, and other matches of the same sport.
 */
class DetailActivity : Activity() {

    /**
     * Computed once on first use; every size and layout choice below branches on it for TV versus
     * phone.
     */
    private val tv by lazy { Ui.isTv(this) }
    /**
     * A lambda, so conversion happens only when called; pad is lazy for the same reason, keeping
     * Ui.dp out of construction time.
     */
    private val dp = { v: Int -> Ui.dp(this, v) }
    private val pad by lazy { dp(if (tv) 48 else 16) }

    private lateinit var col: LinearLayout
    private lateinit var servers: LinearLayout
    /**
     * loadMore clears this frame before adding its row, so a repeated load leaves one row, not
     * several.
     */
    private val more by lazy { FrameLayout(this).apply { clipChildren = false } }
    /**
     * Starts as an empty object so load can test length() == 0 to tell whether the intent supplied
     * the match.
     */
    private var match = JSONObject()
    private lateinit var notice: TextView
    private lateinit var watch: TextView

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // A missing or malformed "json" extra falls back to an empty object instead of crashing;
        // header then draws empty fields until load replaces them.
        match = runCatching { JSONObject(intent.getStringExtra("json") ?: "{}") }
            .getOrElse { JSONObject() }
        // Without an id there is nothing to fetch, so the activity closes before any view is
        // built.
        val id = intent.getStringExtra("id") ?: return finish()

        col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false; clipToPadding = false
            setPadding(0, 0, 0, dp(28))
        }
        setContentView(ScrollView(this).apply {
            setFillViewport(true); clipChildren = false
            isVerticalScrollBarEnabled = false
            addView(col)
        })

        header()

        // Stays hidden unless load finds the match has can_watch false, then shows the plan's
        // notice text.
        notice = Ui.text(this, "", 14f).apply {
            setBackgroundResource(R.drawable.bg_notice)
            setPadding(dp(16), dp(12), dp(16), dp(12)); visibility = View.GONE
        }
        col.addView(notice, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { setMargins(pad, dp(4), pad, dp(10)) })

        col.addView(Ui.text(this, "Сервер сонгох", if (tv) 20f else 17f, bold = true).apply {
            setPadding(pad, dp(10), pad, dp(4))
        })
        col.addView(Ui.text(
            this,
            "Зураг гацвал өөр сервер сонгоно уу. «Авто» нь хамгийн тохиромжтойг сонгоно.",
            13f, R.color.muted
        ).apply { setPadding(pad, 0, pad, dp(10)) })

        servers = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false; clipToPadding = false
            setPadding(pad, 0, pad, 0)
            // Placeholder that buildServers or an error message in load replaces.
            addView(Ui.text(this@DetailActivity, "Ачаалж байна…", 14f, R.color.muted))
        }
        col.addView(servers, LinearLayout.LayoutParams(
            if (tv) dp(720) else LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        col.addView(more, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(24) })

        // Runs last, because its callback writes into notice, servers, more and col.
        load(id)
    }

    /** Hero banner with team logos + kick-off time + watch buttons. */
    private fun header() {
        val hero = FrameLayout(this).apply {
            background = Cards.gradient(this@DetailActivity, match.optString("sport"), 0)
            clipChildren = false
        }
        // On a phone the team art spans the width below the back button (54dp top margin); on TV
        // it is a 440dp block at the right, vertically centred.
        hero.addView(Cards.teams(this, match, if (tv) 110 else 72).apply { tag = "art" },
            FrameLayout.LayoutParams(
                if (tv) dp(440) else FrameLayout.LayoutParams.MATCH_PARENT,
                if (tv) FrameLayout.LayoutParams.MATCH_PARENT else dp(120),
                if (tv) Gravity.END or Gravity.CENTER_VERTICAL else Gravity.TOP
            ).apply { if (!tv) topMargin = dp(54) })
        // Fades from the page background at the bottom up to the second colour over 140dp, so the
        // info text sits on a blended area.
        hero.addView(View(this).apply { background = GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            intArrayOf(Ui.color(context, R.color.bg), 0x121216)
        ) }, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, dp(140), Gravity.BOTTOM
        ))
        if (!tv) hero.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_back)
            setColorFilter(Ui.color(context, R.color.ink))
            setPadding(dp(10), dp(10), dp(10), dp(10))
            isClickable = true
            setOnClickListener { finish() }
            setBackgroundResource(R.drawable.bg_nav)
        }, FrameLayout.LayoutParams(dp(44), dp(44)).apply {
            setMargins(dp(8), dp(10), 0, 0)
        })

        val info = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.BOTTOM
            clipChildren = false; clipToPadding = false
            setPadding(pad, dp(16), pad, dp(10))
        }
        // Live matches get a badge; otherwise the time from Cards.whenText is shown, wrapped in a
        // label only when the status is "upcoming".
        if (match.optString("status") == "live")
            info.addView(Cards.liveBadge(this), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        else {
            val w = Cards.whenText(match)
            val whenTxt = if (match.optString("status") == "upcoming") "Эхлэх: $w (УБ цаг)" else w
            info.addView(Ui.text(this, whenTxt, 14f, R.color.warn, true))
        }
        info.addView(Ui.text(this, match.optString("title"), if (tv) 32f else 24f, bold = true).apply {
            maxLines = 3
        }, LinearLayout.LayoutParams(
            if (tv) dp(600) else LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(6) })
        info.addView(Ui.text(this, Cards.meta(match), 15f, R.color.muted),
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(2) })

        val actions = LinearLayout(this).apply {
            clipChildren = false; clipToPadding = false
            setPadding(0, dp(14), 0, 0)
        }
        // Kept as a field so the TV branch below can give it initial focus.
        watch = Cards.button(this, "Үзэх", primary = true, icon = R.drawable.ic_play) {
            Cards.watch(this, match.optString("id"))
        }
        actions.addView(watch)
        if (tv) actions.addView(Cards.button(this, "Буцах", primary = false, icon = R.drawable.ic_back) { finish() },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(12) })
        info.addView(actions)
        hero.addView(info, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Inserted at index 0 so the hero stays above the notice even when load rebuilds it after
        // removing view 0.
        col.addView(hero, 0, LinearLayout.LayoutParams(MATCH_PARENT, dp(330)))
        // Posted so focus is requested after the view is attached and laid out.
        if (tv) watch.post { watch.requestFocus() }
    }

    private fun load(id: String) {
        // The callback checks isFinishing first, so a result arriving after the user left does not
        // touch views.
        Api.run({ Api.match(this, id) }) { d, e ->
            if (isFinishing) return@run
            if (e != null) {
                // 401 sends the user to login; any other error replaces the loading placeholder
                // with the error message.
                if (e.status == 401) Ui.toLogin(this)
                else { servers.removeAllViews(); servers.addView(Ui.text(this, e.message, 14f, R.color.muted)) }
                return@run
            }
            // With no error, both "match" and "plan" must be present; getJSONObject throws if
            // either is missing.
            val full = d!!.getJSONObject("match")
            val planObj = d.getJSONObject("plan")
            // Only when the intent gave nothing: adopt the fetched match and redraw the hero so it
            // shows real data.
            if (match.length() == 0) { match = full; col.removeViewAt(0); header() }

            if (!full.optBoolean("can_watch")) {
                notice.text = planObj.optString("notice"); notice.visibility = View.VISIBLE
            }
            buildServers(full)
            loadMore(full.optString("sport"), full.optString("sport_name"), full.optString("id"))
        }
    }

    /** Server list: an "Auto" entry followed by the match's named servers. */
    private fun buildServers(full: JSONObject) {
        // Drops the loading placeholder before adding rows.
        servers.removeAllViews()
        val list = full.optJSONArray("servers")
        val id = full.optString("id")

        // "Auto" entry: watch without picking a specific server.
        servers.addView(serverRow("Авто", "Хамгийн тохиромжтой сервер", R.color.accent, "") {
            Cards.watch(this, id)
        })

        // The Auto row is already added, so even with no servers the user can still press it; the
        // hint text depends on whether the match is upcoming.
        if (list == null || list.length() == 0) {
            val hint = if (full.optString("status") == "upcoming")
                "Тоглолт эхлэхэд серверүүд энд гарна." else "Сервер одоогоор алга."
            servers.addView(Ui.text(this, hint, 14f, R.color.muted).apply { setPadding(0, dp(8), 0, 0) })
            return
        }
        for (i in 0 until list.length()) {
            val s = list.getJSONObject(i)
            val st = s.optString("status")
            // Only "online" and "idle" get distinct colours; any other or missing status falls to
            // muted.
            val dot = when {
                st == "online" -> R.color.ok
                st == "idle" -> R.color.warn
                else -> R.color.muted
            }
            // Empty parts are dropped before joining, e.g. language "mn" with status idle gives
            // "mn · Хүлээгдэж байна", while an empty language leaves just the status word.
            val sub = listOf(s.optString("language"),
                when (st) { "online" -> "Онлайн"; "idle" -> "Хүлээгдэж байна"; else -> "Офлайн" })
                .filter { it.isNotEmpty() }.joinToString(" · ")
            servers.addView(
                serverRow(s.optString("name"), sub, dot, s.optString("server")) {
                    // The server id is read from the captured JSON object when the row is clicked.
                    Cards.watch(this, id, s.optString("server"))
                }
            )
        }
    }

    private fun serverRow(name: String, sub: String, dot: Int, server: String, onClick: () -> Unit): View {
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = true; isClickable = true
            setBackgroundResource(R.drawable.bg_row)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            setOnClickListener { onClick() }
            // The tag records which server the row opens, prefixed with "srv:".
            tag = "srv:$server"
            // Enlarges the row by 3% when it gains focus, which the wrapper's clipChildren = false
            // leaves visible.
            Cards.zoomOnFocus(this, 1.03f)
        }
        row.addView(View(this).apply { background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setColor(Ui.color(context, dot)) } },
            LinearLayout.LayoutParams(dp(10), dp(10)).apply { marginEnd = dp(14) })
        val mid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        mid.addView(Ui.text(this, name, 16f, bold = true).apply { maxLines = 1 })
        if (sub.isNotEmpty()) mid.addView(Ui.text(this, sub, 13f, R.color.muted).apply { maxLines = 1 })
        // Width 0 with weight 1 lets the text column take the remaining space, pushing the play
        // icon to the end.
        row.addView(mid, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        row.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_play)
            setColorFilter(Ui.color(context, R.color.accent)) },
            LinearLayout.LayoutParams(dp(24), dp(24)))
        // Wrapper adds spacing below the row without clipping its focus zoom.
        return FrameLayout(this).apply {
            clipChildren = false
            addView(row, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            setPadding(0, 0, 0, dp(10))
        }
    }

    /** Other matches of the same sport, excluding this one and ended ones: live first, then by start. */
    private fun loadMore(sport: String, sportName: String, self: String) {
        // Without a sport there is no query to make, and the more frame stays empty.
        if (sport.isEmpty()) return
        // Errors are ignored here; the section simply never appears.
        Api.run({ Api.matches(this, sport, "") }) { d, _ ->
            if (d == null || isFinishing) return@run
            val all = d.getJSONArray("matches"); val list = mutableListOf<JSONObject>()
            for (i in 0 until all.length()) list += all.getJSONObject(i)
            // The sort puts false before true, so live matches come first, each group ordered by
            // start compared as plain strings. For example, live at 20:00, upcoming at 18:00 and
            // live at 19:00 become live 19:00, live 20:00, then upcoming 18:00.
            val rest = list
                .filter { it.optString("id") != self && it.optString("status") != "ended" }
                .sortedWith(compareBy(
                    { it.optString("status") != "live" },   // live (false) before upcoming (true) + others
                    { it.optString("start") }))
                .take(20)
            // An empty result leaves whatever the frame already shows untouched.
            if (rest.isEmpty()) return@run
            more.removeAllViews()
            // Tapping an item opens the same detail screen for that match through
            // Cards.openDetail.
            more.addView(Cards.row(
                this,
                "Бусад тоглолт" + if (sportName.isNotEmpty()) " · $sportName" else "",
                rest, pad, null
            ) { Cards.openDetail(this, it) })
        }
    }
}
