/*
 * Builds the match browsing views from match JSON objects: single match cards, titled horizontal
 * rows, multi-column grids and icon buttons, plus the navigation to the detail and player screens.
 * row and grid both produce their cards through card, which combines the sport gradient, the teams
 * block, a status label and two text lines. Cards that are zoomed on focus grow beyond their
 * bounds, so every container in a row or grid has clipping turned off with clearParentClip. watch
 * shares the object-level watching flag, so only one match lookup runs at a time and repeated
 * presses are ignored until the callback arrives.
 */
package mn.sportplus.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * Тэмцээний хайрцаг, мөр, сүлжээ болон товч үүсгэгч.
 */
object Cards {
    /**
     * Set when a watch request starts and cleared first thing in its callback, whether the request
     * succeeds or fails; while it is true, watch returns without doing anything.
     */
    private var watching = false

    /** Спортын градиентын өнгөний хосууд (ARGB). */
    private val palettes = listOf(
        intArrayOf(-12898417, -15264481),
        intArrayOf(-14795654, -15460319),
        intArrayOf(-15443357, -15590884),
        intArrayOf(-9756870, -14937064),
        intArrayOf(-9815532, -14870766),
        intArrayOf(-14722501, -15590378)
    )

    /**
     * Sport keys mapped to indices into palettes, with aliases sharing a colour pair. Keys that
     * are not listed fall back to a hash-based index in gradient.
     */
    private val fixed = mapOf(
        "football" to 0,
        "soccer" to 0,
        "basketball" to 4,
        "hockey" to 1,
        "ice-hockey" to 1,
        "tennis" to 5,
        "combat" to 3,
        "mma" to 3,
        "boxing" to 3,
        "american-football" to 2,
        "baseball" to 2,
        "racing" to 1,
        "motorsport" to 1
    )

    fun gradient(ctx: Context, key: String, radiusDp: Int = 12): GradientDrawable {
        // floorMod keeps the index in 0..5 even when hashCode is negative; for a hash of -7 the
        // index is 5, not -1.
        val idx = fixed[key] ?: Math.floorMod(key.hashCode(), palettes.size)
        val c = palettes[idx]
        return GradientDrawable(GradientDrawable.Orientation.TL_BR, c).apply {
            cornerRadius = Ui.dp(ctx, radiusDp).toFloat()
        }
    }

    /** Хайрцагны өргөн: ТВ дээр 250dp, бусад үед 200dp. */
    fun cardWidth(ctx: Context): Int {
        // Ui.isTv selects the base value, 250 or 200, which is then passed through Ui.dp.
        val widthDp = if (Ui.isTv(ctx)) 250 else 200
        return Ui.dp(ctx, widthDp)
    }

    /** Хайрцаг рүү фокус ирэхэд томрох. */
    fun zoomOnFocus(v: View, scale: Float = 1.07f) {
        v.setOnFocusChangeListener { vv, hasFocus ->
            vv.animate()
                .scaleX(if (hasFocus) scale else 1f)
                .scaleY(if (hasFocus) scale else 1f)
                .setDuration(140).start()
            // Raising translationZ lets the focused card draw above its neighbours while the scale
            // animation runs.
            vv.translationZ = if (hasFocus) Ui.dp(vv.context, 8).toFloat() else 0f
        }
    }

    /**
     * Only "live" and "ended" get fixed labels; any other status, including a missing one, shows
     * the server-provided start_text.
     */
    fun whenText(m: JSONObject): String =
        when (m.optString("status")) {
            "live" -> "Шууд"
            "ended" -> "Дууссан"
            else -> m.optString("start_text")
        }

    fun meta(m: JSONObject): String {
        // If league is empty, sport_name is used in its place, so the list below holds a duplicate
        // that distinct removes: league "" with sport "Football" gives "Football", while "NBA"
        // with "Basketball" gives "NBA · Basketball".
        val league = m.optString("league").ifEmpty { m.optString("sport_name") }
        return listOf(league, m.optString("sport_name"))
            .filter { it.isNotEmpty() }.distinct().joinToString(" · ")
    }

    /** Дунд хэсгийн агуулга: багийн лого VS эсвэл текст тэмцээн. */
    fun teams(ctx: Context, m: JSONObject, sizeDp: Int): View {
        val home = m.optString("home")
        val away = m.optString("away")
        // The logo layout is used only when both team names are present; otherwise the title is
        // shown as centred text of up to three lines.
        if (home.isEmpty() || away.isEmpty()) {
            val t = Ui.text(ctx, m.optString("title"),
                if (sizeDp > 60) 22f else 16f, bold = true)
            t.gravity = Gravity.CENTER
            t.maxLines = 3
            t.ellipsize = TextUtils.TruncateAt.END
            t.setPadding(Ui.dp(ctx, 10), 0, Ui.dp(ctx, 10), 0)
            return t
        }
        val row = LinearLayout(ctx).apply { gravity = Gravity.CENTER }
        // Each logo is a frame that stacks the image over the initials text at full size. The text
        // view is passed to Images.load together with the image.
        fun logo(url: String, initials: String): FrameLayout {
            val box = FrameLayout(ctx).apply { setBackgroundResource(R.drawable.bg_team) }
            val iv = ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                // Integer division: with a sizeDp of 54 the padding is Ui.dp of 7.
                val p = Ui.dp(ctx, sizeDp / 7)
                setPadding(p, p, p, p)
            }
            val tx = Ui.text(ctx, initials, sizeDp / 3.2f, bold = true).apply {
                gravity = Gravity.CENTER
            }
            box.addView(iv, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            box.addView(tx, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            Images.load(iv, url, tx)
            return box
        }
        row.addView(logo(m.optString("home_logo"), m.optString("home_initials")),
            LinearLayout.LayoutParams(Ui.dp(ctx, sizeDp), Ui.dp(ctx, sizeDp)))
        row.addView(Ui.text(ctx, "VS", if (sizeDp > 60) 18f else 13f, R.color.muted, true),
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                marginStart = Ui.dp(ctx, sizeDp / 4); marginEnd = Ui.dp(ctx, sizeDp / 4)
            })
        row.addView(logo(m.optString("away_logo"), m.optString("away_initials")),
            LinearLayout.LayoutParams(Ui.dp(ctx, sizeDp), Ui.dp(ctx, sizeDp)))
        return row
    }

    /**
     * The live badge uses a fixed white 11sp label on the bg_live background, with horizontal
     * padding seven times the vertical padding.
     */
    fun liveBadge(ctx: Context): TextView =
        Ui.text(ctx, "● ШУУД", 11f, android.R.color.white, true).apply {
            setBackgroundResource(R.drawable.bg_live)
            val d = Ui.dp(ctx, 1)
            setPadding(d * 7, d * 2, d * 7, d * 2)
        }

    /**
     * Нэг тэмцээний хайрцаг — 16:9 градиент дээр teams + төлөвийн шошго,
     * доор нь нэр ба лиг. DPAD-аар фокус авна; дарвал onOpen.
     */
    fun card(a: Activity, m: JSONObject, widthPx: Int,
             onOpen: (JSONObject) -> Unit): View {
        val ctx: Context = a
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            isFocusable = true
            isClickable = true
            // The tag combines the match id with an "m:" prefix, so the card view can later be
            // found by id.
            tag = "m:" + m.optString("id")
            // The click captures the JSONObject passed in, so onOpen receives the same object that
            // was used to build the card.
            setOnClickListener { onOpen(m) }
        }
        // The card itself is the focusable view, so the zoom and the focus foreground below follow
        // the whole card.
        zoomOnFocus(card)

        // 16:9 градиент хэсэг
        val frame = FrameLayout(ctx).apply {
            background = gradient(ctx, m.optString("sport"))
            foreground = a.resources.getDrawable(R.drawable.card_focus, null)
            // The frame copies the card's drawable state, so the card_focus foreground reacts when
            // the parent card gains focus or is pressed.
            isDuplicateParentStateEnabled = true
        }
        frame.addView(teams(ctx, m, if (Ui.isTv(ctx)) 54 else 46),
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Шууд бол LIVE тэмдэг, эс бол whenText шошго
        if (m.optString("status") == "live")
            frame.addView(liveBadge(ctx), FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.TOP or Gravity.START).apply {
                leftMargin = Ui.dp(ctx, 8); topMargin = Ui.dp(ctx, 8)
            })
        else frame.addView(Ui.text(ctx, whenText(m), 11f, android.R.color.white, true)
            .apply {
                setBackgroundResource(R.drawable.bg_pill)
                setPadding(Ui.dp(ctx, 7), Ui.dp(ctx, 2), Ui.dp(ctx, 7), Ui.dp(ctx, 2))
            }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
            leftMargin = Ui.dp(ctx, 8); topMargin = Ui.dp(ctx, 8)
        })
        // Integer 16:9 height: a card width of 200px gives a frame 112px tall.
        card.addView(frame, LinearLayout.LayoutParams(MATCH_PARENT, widthPx * 9 / 16))

        // Доор нь: тэмцээний нэр + лиг/спорт (саарал).
        card.addView(Ui.text(ctx, m.optString("title"),
            if (Ui.isTv(ctx)) 15f else 14f, bold = true).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            topMargin = Ui.dp(ctx, 8); marginStart = Ui.dp(ctx, 2); marginEnd = Ui.dp(ctx, 2)
        })
        card.addView(Ui.text(ctx, meta(m), if (Ui.isTv(ctx)) 13f else 12f,
            R.color.muted).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            marginStart = Ui.dp(ctx, 2); marginEnd = Ui.dp(ctx, 2)
        })
        return card
    }

    /** Гарчигтай хэвтээ scroll мөр; more өгвөл "Бүгд ›" товч. */
    fun row(a: Activity, title: String, list: List<JSONObject>, padPx: Int,
            more: (() -> Unit)?, onOpen: (JSONObject) -> Unit): View {
        val ctx: Context = a
        val box = LinearLayout(ctx).apply {
            // Clipping is cleared on the outer box, the inner strip and the scroll view so that a
            // focused card scaled by zoomOnFocus is not cut off at the row edges.
            orientation = LinearLayout.VERTICAL
            // Фокус/zoom хийхэд хайрцаг тайрагдахгүй.
            clearParentClip(this)
        }
        val head = LinearLayout(ctx).apply { gravity = Gravity.CENTER_VERTICAL
            setPadding(padPx, 0, padPx, 0) }
        head.addView(Ui.text(ctx, title, if (Ui.isTv(ctx)) 20f else 17f, bold = true),
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        if (more != null) {
            head.addView(Ui.text(ctx, "Бүгд ›", 14f, R.color.accent, true).apply {
                setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 4), Ui.dp(ctx, 10), Ui.dp(ctx, 4))
                // The "Бүгд ›" link is clickable and takes DPAD focus, on TV too.
                isClickable = true; isFocusable = true
                setOnClickListener { more() }
            })
        }
        box.addView(head)
        val inner = LinearLayout(ctx).apply {
            clearParentClip(this)
            setPadding(padPx, Ui.dp(ctx, 12), padPx, Ui.dp(ctx, 14))
        }
        val cw = cardWidth(ctx)
        // All cards in a row share the width from cardWidth; only the trailing gap differs between
        // TV and other devices.
        list.forEach { m ->
            inner.addView(card(a, m, cw, onOpen), LinearLayout.LayoutParams(cw, WRAP_CONTENT).apply {
                marginEnd = Ui.dp(ctx, if (Ui.isTv(ctx)) 18 else 12)
            })
        }
        box.addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            clearParentClip(this)
            isFocusable = false
            addView(inner)
        })
        return box
    }

    /**
     * Хайрцгийн сүлжээ: баганын тоог боломжит өргөнөөс тооцно.
     */
    fun grid(a: Activity, list: List<JSONObject>, availPx: Int, padPx: Int,
             onOpen: (JSONObject) -> Unit): LinearLayout {
        val ctx: Context = a
        val gap = Ui.dp(ctx, if (Ui.isTv(ctx)) 18 else 12)
        val usable = availPx - padPx * 2
        val minW = cardWidth(ctx)
        // The number of columns is how many cards of at least cardWidth fit with gaps between
        // them. For example, 1000px available, 20px padding, a 12px gap and a 200px minimum give
        // usable 960, (960+12)/212 = 4 columns and w = (960-36)/4 = 231.
        var cols = maxOf(1, (usable + gap) / (minW + gap))
        // On non-TV screens narrower than Ui.dp(500), the grid is forced to two columns whatever
        // the formula gave.
        if (!Ui.isTv(ctx) && availPx < Ui.dp(ctx, 500)) cols = 2 // утсанд 2 багана
        val w = (usable - gap * (cols - 1)) / cols
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            clearParentClip(this)
            setPadding(padPx, Ui.dp(ctx, 8), padPx, Ui.dp(ctx, 24))
        }
        // Дутуу мөрийг хоосон View-ээр дүүргэнэ.
        list.chunked(cols).forEach { rowItems ->
            val line = LinearLayout(ctx).apply {
                clearParentClip(this)
            }
            // Every line gets exactly cols children, with empty Views filling the last line, so
            // all cells keep width w and the last line stays aligned with the lines above it.
            for (c in 0 until cols) {
                line.addView(
                    if (c < rowItems.size) card(a, rowItems[c], w, onOpen)
                    else View(ctx),
                    LinearLayout.LayoutParams(w, WRAP_CONTENT).apply {
                        // Only cells before the last column get the gap, which matches the
                        // gap*(cols-1) subtracted when w was computed.
                        if (c < cols - 1) marginEnd = gap
                    })
            }
            box.addView(line, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                bottomMargin = gap
            })
        }
        return box
    }

    fun openDetail(a: Activity, m: JSONObject) {
        // The whole match JSON is passed as a string next to its id.
        a.startActivity(Intent(a, DetailActivity::class.java)
            .putExtra("id", m.optString("id"))
            .putExtra("json", m.toString()))
    }

    /** Үзэх: эрх, төлөвийг шалгаад тоглуулагч руу. */
    fun watch(a: Activity, id: String, server: String = "") {
        if (watching) return
        watching = true
        // The callback clears watching before checking isFinishing, so the flag is reset even when
        // the activity is closing.
        Api.run({ Api.match(a, id) }) { j, e ->
            watching = false
            if (a.isFinishing) return@run
            if (e != null) {
                // A 401 status leads to Ui.toLogin; any other error message is shown in an alert.
                if (e.status == 401) Ui.toLogin(a) else Ui.alert(a, null, e.message)
                return@run
            }
            val m = j!!.getJSONObject("match")
            val servers = m.optJSONArray("servers")
            var online = false
            // Scans servers until the first one whose status is "online"; a missing array leaves
            // online false.
            if (servers != null) for (k in 0 until servers.length())
                if (servers.getJSONObject(k).optString("status") == "online") {
                    online = true; break
                }
            when {
                // The branches are checked in order: missing rights come before status, so an
                // ended match without rights shows the plan notice, not the ended message.
                !m.optBoolean("can_watch") ->
                    Ui.alert(a, "Эрх идэвхгүй",
                        j.getJSONObject("plan").optString("notice"))
                m.optString("status") == "ended" ->
                    Ui.alert(a, null, "Тоглолт дууссан.")
                // An upcoming match is blocked only when no server is online and online_streams is
                // 0; otherwise it goes to the player, as live matches and unknown statuses do.
                m.optString("status") == "upcoming" && !online
                        && m.optInt("online_streams") == 0 ->
                    Ui.alert(a, m.optString("title"),
                        "Тоглолт ${m.optString("start_text")}-д эхэлнэ " +
                            "(Улаанбаатарын цагаар). Эхэлмэгц энд үзэх боломжтой.")
                else -> a.startActivity(Intent(a, PlayerActivity::class.java)
                    .putExtra("id", m.getString("id"))
                    .putExtra("title", m.optString("title"))
                    .putExtra("server", server))
            }
        }
    }

    /** Зурагтай (эсвэл зөвхөн шошготой) товч. */
    fun button(ctx: Context, s: String, primary: Boolean, icon: Int = 0,
               onClick: (View) -> Unit): TextView {
        // An icon value of 0 means no icon, and the button is then just the chip.
        val tv = Ui.chip(ctx, s, primary, onClick)
        if (icon != 0) {
            // mutate makes the drawable keep its own state, so the tint below does not change
            // other users of the same resource.
            val d = ctx.resources.getDrawable(icon, null).mutate()
            val size = Ui.dp(ctx, 20)
            // Bounds must be set by hand because setCompoundDrawables draws with the drawable's
            // existing bounds.
            d.setBounds(0, 0, size, size)
            d.setTint(if (primary) Color.WHITE else Ui.color(ctx, R.color.ink))
            tv.setCompoundDrawables(d, null, null, null)
            tv.compoundDrawablePadding = Ui.dp(ctx, 8)
        }
        zoomOnFocus(tv, 1.05f)
        return tv
    }

    /** Хэвтээ scroll/grid дотор хайрцаг clip-ийг унтраах. */
    fun clearParentClip(v: ViewGroup) { v.clipChildren = false; v.clipToPadding = false }
}
