/*
 * Wraps the app's JSON calls to the server. request builds each call from the configured base URL,
 * the stored bearer token and an optional body, and turns any failure into ApiError, clearing the
 * token on a 401. run moves a call onto a four-thread pool and posts its result or error back to
 * the main thread. The endpoint methods only fill in method, path and body.
 */
package mn.sportplus.app

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

/** Хүсэлтийн суурь — res/values/strings.xml → server_url (төгсгөл "/"-гүй). */
object Api {
    private const val PREFS = "sport"
    private val pool = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())

    /**
     * Trailing slashes are trimmed, so paths, which all start with "/", join without a double
     * slash.
     */
    fun base(ctx: Context): String =
        ctx.getString(R.string.server_url).trimEnd('/')

    fun token(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null)

    /**
     * A null t removes the key, so token then returns null and LaunchActivity goes to login.
     */
    fun setToken(ctx: Context, t: String?) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().apply { if (t == null) remove("token") else putString("token", t) }.apply()
    }

    fun deviceName(ctx: Context): String {
        val role = if (Ui.isTv(ctx)) "TV" else "Утас"
        return "$role · ${Build.MANUFACTURER} ${Build.MODEL}".take(80)
    }

    /** Үндсэн thread-аа гацаахгүйн тулд хүсэлтийг pool-д ажиллуулж, callback-ийг main дээр буцаана. */
    fun <T> run(call: () -> T, done: (T?, ApiError?) -> Unit) {
        pool.execute {
            // ApiError is caught before Exception, so server codes and messages reach done intact;
            // anything else becomes the generic network error.
            try {
                val res = call()
                main.post { done(res, null) }
            } catch (e: ApiError) {
                main.post { done(null, e) }
            } catch (e: Exception) {
                main.post { done(null, ApiError("network", "Интернэт холболтоо шалгаад дахин оролдоно уу.")) }
            }
        }
    }

    /** Нэг JSON хүсэлт (pool thread дээр дуудна). Алдаа → ApiError. */
    fun request(ctx: Context, method: String, path: String, body: JSONObject? = null): JSONObject {
        // The path is appended as-is, so its query values must already be encoded, as matches
        // does.
        val conn = URL(base(ctx) + path).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = 12000
                readTimeout = 20000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "SportPlusApp/1.1 (Android ${Build.VERSION.RELEASE})")
                token(ctx)?.let { setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
            }
            val status = conn.responseCode
            // From status 400 the errorStream is read; it can be null, leaving text empty and
            // unparseable.
            val text = (if (status < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = try { JSONObject(text) } catch (_: Exception) { null }
            // A 200 response with {"ok":false,"error":"x"} still throws ApiError("x", …, 200); a
            // missing ok counts as false.
            if (status >= 400 || json == null || !json.optBoolean("ok")) {
                if (status == 401) setToken(ctx, null)
                // A parsed body with no error field gives an empty code; only an unparseable body
                // gets "server".
                val code = json?.optString("error") ?: "server"
                val msg = json?.optString("message")?.ifEmpty { null }
                    ?: "Сервертэй холбогдож чадсангүй ($status)."
                throw ApiError(code, msg, status)
            }
            return json
        } catch (e: IOException) {
            throw ApiError("network", "Интернэт холболтоо шалгаад дахин оролдоно уу.")
        } finally {
            conn.disconnect()
        }
    }

    // ── Дуудлагууд ─────────────────────────────────────────────────────
    fun login(ctx: Context, email: String, password: String): JSONObject =
        request(ctx, "POST", "/api/app/v1/login/",
            JSONObject().put("email", email).put("password", password)
                .put("device", deviceName(ctx)))

    fun logout(ctx: Context): JSONObject = request(ctx, "POST", "/api/app/v1/logout/")
    fun me(ctx: Context): JSONObject = request(ctx, "GET", "/api/app/v1/me/")
    fun sports(ctx: Context): JSONObject = request(ctx, "GET", "/api/app/v1/sports/")

    fun matches(ctx: Context, sport: String, status: String): JSONObject =
        request(ctx, "GET",
            "/api/app/v1/matches/?sport=${enc(sport)}&status=${enc(status)}")

    fun match(ctx: Context, id: String): JSONObject =
        request(ctx, "GET", "/api/app/v1/matches/${enc(id)}/")

    /**
     * URLEncoder turns spaces into "+", which is swapped for %20 so values also work in path
     * segments.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
