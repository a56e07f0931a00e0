package ing.jere.launcher

import android.Manifest
import android.annotation.SuppressLint
import android.app.SearchManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.CalendarContract
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.HapticFeedbackConstants
import android.webkit.JavascriptInterface

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import java.io.ByteArrayOutputStream

import java.util.concurrent.atomic.AtomicBoolean

import java.util.Locale

import kotlin.math.max
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

/** JS -> native bridge. Each method returns a JSON string the web parses; native-to-web
 *  notifications go the other way via emit(). */
class Bridge(private val act: MainActivity) {
    private val pm get() = act.packageManager
    /**
     * JavascriptInterface methods are called off the main thread, so anything touching the
     * activity, views or intents is posted through here. Methods that only read and return values
     * run directly on the caller's thread.
     */
    private fun ui(block: () -> Unit) = act.runOnUiThread(block)

    /**
     * The key joins package and activity name with '/'. launch(), info() and uninstall() take it
     * back in that form.
     */
    @JavascriptInterface fun apps(): String {
        val q = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val arr = JSONArray()
        for (ri in pm.queryIntentActivities(q, 0)) {
            val ai = ri.activityInfo ?: continue
            if (ai.packageName == act.packageName) continue   // keep the home app out of the grid
            arr.put(JSONObject()
                .put("key", "${ai.packageName}/${ai.name}")
                .put("pkg", ai.packageName)
                .put("act", ai.name)
                .put("label", ri.loadLabel(pm).toString())
                .put("sys", (ai.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0))
        }
        return arr.toString()
    }

    @JavascriptInterface fun launch(key: String, x: Int, y: Int, w: Int, h: Int) {
        // Callers pass the tapped element's bounds for the launch animation; a zero size means no bounds.
        val r = if (w > 0 && h > 0) Rect(x, y, x + w, y + h) else null
        ui { act.launch(key, r) }
    }
    @JavascriptInterface fun info(key: String) =
        ui { act.start(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(key))) }
    @JavascriptInterface fun uninstall(key: String) =
        ui { act.start(Intent(Intent.ACTION_DELETE, packageUri(key))) }

    /**
     * Keys have the form "pkg/activity" as built by apps(). A key without '/' is used whole as the
     * package name.
     */
    private fun packageUri(key: String) =
        Uri.fromParts("package", key.substringBefore('/'), null)

    @JavascriptInterface fun battery(): String {
        val bm = act.getSystemService(BatteryManager::class.java)
        val lvl = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        val chg = bm?.isCharging == true
        // Battery-saver state is reported to the web as well.
        val save = act.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
        // Any capacity outside 0..100, including a missing BatteryManager, is reported as -1.
        return JSONObject().put("level", if (lvl in 0..100) lvl else -1).put("charging", chg)
            .put("saver", save).toString()
    }

    // Notification counts per package, from the shared NotifListener. `on` = listener bound (permission granted).
    @JavascriptInterface fun notifs(): String {
        val on = NotificationManagerCompat.getEnabledListenerPackages(act).contains(act.packageName)
        val obj = JSONObject().put("on", on)
        // Without listener access, pkgs is an empty object so the web can read the same shape
        // either way.
        if (!on) return obj.put("count", -1).put("pkgs", JSONObject()).toString()  // -1 = no access
        val counts = NotifListener.counts
        val pkgs = JSONObject()
        counts.forEach { (k, v) -> pkgs.put(k, v) }
        // The total is the sum of the per-package counts taken from one snapshot.
        return obj.put("count", counts.values.sum()).put("pkgs", pkgs).toString()
    }

    @JavascriptInterface fun device(): String {
        // Shows "?" when the version name is missing or cannot be read.
        val ver = runCatching { pm.getPackageInfo(act.packageName, 0).versionName }.getOrNull() ?: "?"
        return JSONObject()
            .put("maker", Build.MANUFACTURER).put("model", Build.MODEL)
            .put("release", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
            .put("uptime", SystemClock.elapsedRealtime() / 1000).put("version", ver).toString()
    }

    // Signal: active network bars + cell level + airplane mode.
    @JavascriptInterface fun signal(): String {
        var wifi = 0; var net = ""
        try {
            val cm = act.getSystemService(ConnectivityManager::class.java)
            val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
            when {
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> {
                    net = "WIFI"
                    // getSignalStrength() is API 29+; on older devices report as "connected" (4 bars) instead of crashing.
                    wifi = if (Build.VERSION.SDK_INT >= 29) rssiLevel(caps.signalStrength) else 4
                }
                // On any other transport, or with no active network, net stays "".
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> net = "CELL"
            }
        } catch (_: Exception) {}
        var cell = 0
        // TelephonyManager.getSignalStrength needs API 28. On older devices, or on any failure,
        // cell stays 0.
        if (Build.VERSION.SDK_INT >= 28) try { cell = act.getSystemService(TelephonyManager::class.java)?.signalStrength?.level ?: 0 } catch (_: Exception) {}
        val air = Settings.Global.getInt(act.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
        return JSONObject().put("wifi", wifi).put("cell", cell).put("net", net).put("airplane", air).toString()
    }
    private fun rssiLevel(rssi: Int) = when {
        rssi == Int.MIN_VALUE -> 0
        // Buckets RSSI in dBm into 0..4 bars. For example, -60 gives 3 and -90 gives 0.
        // Int.MIN_VALUE is the platform's "unspecified" strength.
        rssi >= -55 -> 4; rssi >= -66 -> 3; rssi >= -77 -> 2; rssi >= -88 -> 1; else -> 0
    }

    // Haptics. "heavy"/"long" are a long-press click, "tick" a clock tick, anything else a virtual-key tap.
    @JavascriptInterface fun haptic(kind: String) = ui {
        // "double" = a light confirm bump; before API 30 it's a faint explicit two-pulse.
        if (kind == "double") {
            // CONFIRM and REJECT exist only from API 30, hence the explicit waveform below.
            if (Build.VERSION.SDK_INT >= 30) act.web.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
            else vibrate(longArrayOf(0, 14, 40, 14))
            return@ui
        }
        // "err" = a deliberate buzz that means "not allowed"; before API 30 an explicit double-pulse.
        if (kind == "err") {
            if (Build.VERSION.SDK_INT >= 30) act.web.performHapticFeedback(HapticFeedbackConstants.REJECT)
            else vibrate(longArrayOf(0, 30, 50, 30))
            return@ui
        }
        act.web.performHapticFeedback(when (kind) {
            "heavy", "long" -> HapticFeedbackConstants.LONG_PRESS
            "tick"          -> HapticFeedbackConstants.CLOCK_TICK
            else            -> HapticFeedbackConstants.VIRTUAL_KEY
        })
    }

    // Pattern playback: [onMs, offMs, onMs, ...] durations; we send one vibrate with a leading 0 so
    // index 0 is an ON pulse. Caps at 64 steps / 5 s per step against garbage input.
    @JavascriptInterface fun hapticPattern(json: String) { try {
        val a = JSONArray(json)
        val n = min(a.length(), MAX_PATTERN_STEPS)
        // Entries that are not numbers become 0, and negatives are clamped to 0. For example,
        // [100, -5, 99999] becomes [100, 0, 5000] and is sent as [0, 100, 0, 5000].
        val steps = LongArray(n) { a.optLong(it, 0L).coerceIn(0L, MAX_PATTERN_STEP_MS) }
        // A pattern that is all zeros or empty never reaches the vibrator.
        if (steps.any { it > 0 }) ui { vibrate(longArrayOf(0L) + steps) }
    } catch (_: Exception) {} }

    private fun vibrate(durations: LongArray) {
        val v = if (Build.VERSION.SDK_INT >= 31) act.getSystemService(VibratorManager::class.java)?.defaultVibrator
                else @Suppress("DEPRECATION") act.getSystemService(Vibrator::class.java)
        // Devices without a vibrator return silently, as do those with no service.
        if (v?.hasVibrator() != true) return
        // A repeat index of -1 plays the waveform once.
        try { v.vibrate(VibrationEffect.createWaveform(durations, -1)) } catch (_: Exception) {}
    }

    @JavascriptInterface fun settings(which: String): Boolean {
        val a = when (which.lowercase(Locale.ROOT)) {
            "wifi" -> Settings.ACTION_WIFI_SETTINGS
            "bt", "bluetooth" -> Settings.ACTION_BLUETOOTH_SETTINGS
            "airplane" -> Settings.ACTION_AIRPLANE_MODE_SETTINGS
            "sound" -> Settings.ACTION_SOUND_SETTINGS
            "display" -> Settings.ACTION_DISPLAY_SETTINGS
            "battery" -> Intent.ACTION_POWER_USAGE_SUMMARY
            "storage" -> Settings.ACTION_INTERNAL_STORAGE_SETTINGS
            "apps" -> Settings.ACTION_APPLICATION_SETTINGS
            "date" -> Settings.ACTION_DATE_SETTINGS
            "location" -> Settings.ACTION_LOCATION_SOURCE_SETTINGS
            "data" -> Settings.ACTION_DATA_ROAMING_SETTINGS
            "notif" -> Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
            "dev" -> Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS
            "wallpaper" -> Intent.ACTION_SET_WALLPAPER
            "launcher", "home" -> Settings.ACTION_HOME_SETTINGS
            else -> Settings.ACTION_SETTINGS
        }
        // This returns true before the intent is started, so it does not report whether the start
        // succeeded.
        ui { act.start(Intent(a)) }   // start on the main thread
        return true
    }

    // Notification shade via reflection on StatusBarManager.expandNotificationsPanel. Any failure is
    // caught as Throwable so it degrades to a no-op instead of crashing the JS bridge.
    @JavascriptInterface fun expand() = ui {
        try {
            // getSystemService is given a raw name string here, which is why the lint check is
            // suppressed.
            @SuppressLint("WrongConstant")
            val sb = act.getSystemService("statusbar")
            Class.forName("android.app.StatusBarManager").getMethod("expandNotificationsPanel").invoke(sb)
        } catch (_: Throwable) { /* hidden API; best effort */ }
    }

    @JavascriptInterface fun webSearch(q: String) = ui {
        val intent = Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, q)
        // If no app handles ACTION_WEB_SEARCH, the query is URL-encoded and opened in a browser.
        if (!act.start(intent)) act.openExternal(Uri.parse("https://www.google.com/search?q=" + Uri.encode(q)))
    }
    @JavascriptInterface fun view(url: String) = ui { act.openExternal(Uri.parse(url)) }
    @JavascriptInterface fun bars(dark: Boolean) = ui { act.setDarkBarIcons(dark) }
    @JavascriptInterface fun statusBar(visible: Boolean) = ui { act.setStatusBarVisible(visible) }
    @JavascriptInterface fun keyboard() = ui { act.showKeyboard() }

    // "Did the launcher just cold-start?" — consumed once, so only the first read returns true.
    @JavascriptInterface fun coldStart() = coldStartUnread.getAndSet(false)

    // Calendar events from the CalendarProvider. perm=false until READ_CALENDAR is granted;
    // askCalendar() prompts for it. One Instances query covers recurring events pre-expanded.
    @JavascriptInterface fun events(days: Int): String {
        val o = JSONObject()
        val arr = JSONArray()
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.READ_CALENDAR) !=
            PackageManager.PERMISSION_GRANTED) return o.put("perm", false).put("ev", arr).toString()
        val now = System.currentTimeMillis()
        val u = CalendarContract.Instances.CONTENT_URI.buildUpon()
        // Start 12 h back so events that began earlier today (or are still running) survive the
        // query; the loop drops anything whose end is already in the past.
        ContentUris.appendId(u, now - 12 * HOUR_MS)
        // The window end is clamped to 1..31 days. For example, days=0 gives 1 day and days=90
        // gives 31. Multiplying by the Long DAY_MS keeps the arithmetic in Long.
        ContentUris.appendId(u, now + days.coerceIn(1, 31) * DAY_MS)
        val cols = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.DISPLAY_COLOR,
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME)
        try {
            act.contentResolver.query(u.build(), cols, "${CalendarContract.Instances.VISIBLE}=1",
                null, "${CalendarContract.Instances.BEGIN} ASC")?.use { c ->
                while (c.moveToNext() && arr.length() < MAX_EVENTS) {
                    val end = c.getLong(3)
                    // An end equal to now counts as finished.
                    if (end <= now) continue
                    // EVENT_ID, not INSTANCE_ID: the id is handed to openEvent (VIEW on an event URI),
                    // and instance ids address nothing there.
                    arr.put(JSONObject()
                        .put("id", c.getLong(0).toString())
                        .put("title", c.getString(1) ?: "")
                        .put("begin", c.getLong(2)).put("end", end)
                        .put("allDay", c.getInt(4) == 1)
                        .put("color", if (c.isNull(5)) JSONObject.NULL else c.getInt(5))
                        .put("cal", c.getString(6) ?: ""))
                }
            }
        } catch (_: Exception) {}   // on failure, return whatever was read so far
        return o.put("perm", true).put("ev", arr).toString()
    }
    @JavascriptInterface fun askCalendar() = ui { act.requestCalendar() }
    // Open one event by id. Inside its instance's time range so recurring events open this
    // occurrence, not the series start (hence begin passed along as a string double).
    @JavascriptInterface fun openEvent(id: String, begin: String) = ui {
        // An id that is not numeric falls back to 0.
        val u = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id.toLongOrNull() ?: 0)
        val i = Intent(Intent.ACTION_VIEW, u)
        // begin comes as a double string and any fraction is truncated to whole ms. An unparsable
        // begin just omits the extra.
        begin.toDoubleOrNull()?.let { i.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it.toLong()) }
        if (!act.start(i)) openCalendar()
    }
    @JavascriptInterface fun openCalendar() = ui {
        // Tries the default calendar app first, then a VIEW on the provider's time URI.
        val i = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR)
        if (!act.start(i)) act.start(Intent(Intent.ACTION_VIEW,
            CalendarContract.CONTENT_URI.buildUpon().appendPath("time").build()))
    }

    // Now playing via the shared NotifListener (throws SecurityException without Notification access == on:false).
    // Stable artwork: bitmap -> small base64 data URL, invalidated only when title/artist change (not every poll).
    @Volatile private var artKey = ""; @Volatile private var artUrl = ""
    private fun controller(): MediaController? {
        val ms = act.getSystemService(MediaSessionManager::class.java) ?: return null
        val cs = ms.getActiveSessions(ComponentName(act, NotifListener::class.java))
        // A playing session wins over list order; with nothing playing, the first active session
        // is used.
        return cs.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING } ?: cs.firstOrNull()
    }

    @JavascriptInterface fun media(): String {
        val o = JSONObject()
        // A SecurityException means notification access is missing and is reported as on:false.
        // Any other failure counts as no session.
        val c = try { controller() } catch (_: SecurityException) {
            return o.put("on", false).toString()     // listener not granted yet
        } catch (_: Exception) { null }
        if (c == null) return o.put("on", true).put("active", false).toString()
        val md = c.metadata
        val app = try { pm.getApplicationLabel(pm.getApplicationInfo(c.packageName, 0)).toString() }
                  catch (_: Exception) { c.packageName }
        val artist = md?.getString(MediaMetadata.METADATA_KEY_ARTIST)
                  ?: md?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST) ?: ""
        // A controller with no metadata is still reported as active:false.
        return o.put("on", true).put("active", md != null)
            .put("title", md?.getString(MediaMetadata.METADATA_KEY_TITLE) ?: "")
            .put("artist", artist).put("app", app).put("pkg", c.packageName)
            .put("playing", c.playbackState?.state == PlaybackState.STATE_PLAYING)
            .put("pos", (position(c.playbackState) / 1000.0))
            .put("dur", ((md?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L).coerceAtLeast(0L)) / 1000.0)
            .put("art", artwork(md, c.packageName))
            .toString()
    }

    private fun position(st: PlaybackState?): Long {
        if (st == null) return 0L
        var p = st.position
        if (st.state == PlaybackState.STATE_PLAYING && st.lastPositionUpdateTime > 0)
            // While playing, the stored position is as of lastPositionUpdateTime, so elapsed time
            // times speed is added. For example, 10_000 ms stored, 2_000 ms since the update and
            // speed 1.5 gives 13_000 ms.
            p += ((SystemClock.elapsedRealtime() - st.lastPositionUpdateTime) * st.playbackSpeed).toLong()
        return p.coerceAtLeast(0L)
    }

    private fun artwork(md: MediaMetadata?, pkg: String): String {
        if (md == null) return ""
        val title = md.getString(MediaMetadata.METADATA_KEY_TITLE) ?: ""
        val artist = md.getString(MediaMetadata.METADATA_KEY_ARTIST) ?: ""
        val key = "$pkg|$title|$artist"
        // The key uses package, title and artist only, so a new bitmap for the same track stays
        // hidden until one of those changes.
        if (key == artKey) return artUrl                       // cache hit (valid even when no art -> "")
        var url = ""
        try {
            var bm = md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                ?: md.getBitmap(MediaMetadata.METADATA_KEY_ART)
                ?: md.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
            if (bm != null && bm.width > 0 && bm.height > 0) {
                // This only ever shrinks the bitmap. For example, 1000x500 gives a scale of 0.24
                // and becomes 240x120, while a 200x100 bitmap has a scale of 1.2 and is kept as
                // is.
                val scale = ART_PX.toFloat() / maxOf(bm.width, bm.height)
                if (scale < 1f) bm = Bitmap.createScaledBitmap(bm,
                    max(1, (bm.width * scale).toInt()), max(1, (bm.height * scale).toInt()), true)
                val out = ByteArrayOutputStream()
                bm.compress(Bitmap.CompressFormat.JPEG, 85, out)
                url = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            }
        } catch (_: Exception) {}
        // Both fields are written together after decoding, so the next poll with the same key
        // skips the decode even when the result is "".
        artKey = key; artUrl = url                             // remember, even if no art, so we don't re-decode each poll
        return url
    }

    @JavascriptInterface fun mediaCmd(cmd: String) = ui {
        try {
            val c = controller() ?: return@ui
            val tc = c.transportControls
            when (cmd) {
                "play" -> tc.play(); "pause" -> tc.pause()
                "next" -> tc.skipToNext(); "prev" -> tc.skipToPrevious()
                else -> { val p = c.playbackState?.state
                    if (p == PlaybackState.STATE_PLAYING) tc.pause() else tc.play() }
            }
        } catch (_: Exception) {}
    }

    // Lock now, via the opt-in AccessibilityService. If it isn't enabled yet, guide the user:
    // raise an error and open Accessibility settings.
    @JavascriptInterface fun lock(): Boolean {
        // When the service locks, nothing is posted. Otherwise the error and the settings screen
        // are both raised on the main thread.
        if (LockService.lock()) return true
        ui {
            act.emit("error", MainActivity.jsString("switch on JRL lock in Accessibility, then double-tap again"))
            act.start(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        return false
    }

    @JavascriptInterface fun update() = ui { act.checkForUi(manual = true) }
    @JavascriptInterface fun version(): Int =
        try { pm.getPackageInfo(act.packageName, 0).versionCode } catch (_: Exception) { 0 }

    private companion object {
        // One-shot cold-start flag: true until coldStart() first reads it. A process kill resets it,
        // a pause/resume or page reload doesn't.
        val coldStartUnread = AtomicBoolean(true)
        const val ART_PX = 240                     // longest side of the scaled artwork
        const val MAX_EVENTS = 40
        const val MAX_PATTERN_STEPS = 64           // cap on a pattern: 64 steps × 5s ceiling per JS-bridge call
        const val MAX_PATTERN_STEP_MS = 5_000L
        const val HOUR_MS = 3_600_000L
        const val DAY_MS = 86_400_000L
    }
}
