package ing.jere.launcher

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

// Fetches the newest page over HTTPS and caches it locally.
object Live {
    const val SRC = "https://raw.githubusercontent.com/example-user/example-launcher/main/android/app/src/main/assets/www/index.html"
    private const val PREFS = "live"
    private const val KEY_CHECKED = "checked"
    private const val MIN_GAP_MS = 30 * 60 * 1000L   // don't re-fetch within 30 min
    private const val MIN_BYTES = 20000              // payload sanity floor
    private const val MARKER = "JRLnative"
    // Possible results of fetch().
    const val UPDATED = "updated"
    const val SAME = "same"
    const val FAILED = "failed"

    fun file(ctx: Context) = File(ctx.filesDir, "live/index.html")

    // Drops the cached copy if it predates the last install or update of the app.
    fun dropIfStale(ctx: Context) {
        val f = file(ctx).takeIf { it.exists() } ?: return
        val upd = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime } catch (e: Exception) { 0L }
        if (upd > f.lastModified()) f.delete()
    }

    fun due(ctx: Context): Boolean =
        System.currentTimeMillis() -
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_CHECKED, 0) > MIN_GAP_MS

    // Blocking fetch with validation. Must be called off the main thread.
    // Returns UPDATED (a new page was cached), SAME (already current), or FAILED.
    // On any failure the cached copy stays untouched.
    @Suppress("DEPRECATION")
    fun fetch(ctx: Context): String {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_CHECKED, System.currentTimeMillis()).apply()
        try {
            val conn = (URL("${ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("src", null) ?: SRC}?t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 15000
                useCaches = false
                setRequestProperty("User-Agent", "jrl-launcher")
            }
            val bytes = try {
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return FAILED
                conn.inputStream.use { it.readBytes() }
            } finally { conn.disconnect() }

            // A proxy error page or a truncated download must never replace a working copy.
            if (bytes.size < MIN_BYTES || !String(bytes, Charsets.UTF_8).contains(MARKER)) return FAILED

            val dest = file(ctx)
            val rollback = if (dest.exists()) dest.readBytes()
            else ctx.assets.open("www/index.html").use { it.readBytes() }
            if (rollback.contentEquals(bytes)) return SAME     // nothing new upstream

            dest.parentFile!!.mkdirs()
            val tmp = File(dest.parentFile!!, "index.tmp")
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(dest)) { dest.delete(); tmp.renameTo(dest) }
            return UPDATED
        } catch (e: Exception) {
            return FAILED
        }
    }
}
