/*
 * Drives each native call the page can make on Bridge under Robolectric: the launcher is started
 * through startHome, and the Bridge it registered is called the way the page would call it. Each
 * test then checks the JSON strings returned, the intents started, shadow state or the callbacks
 * sent to the page. Many checks pull started intents one at a time through started(), so the
 * number and order of starts per call matter. Three helper types take part: Calendar serves fixed
 * rows from its companion, ListenerCheckedSessions throws unless the notification-listener setting
 * names NotifListener, and SessionControls appends each transport command to a shared list.
 */
package ing.jere.launcher

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.PowerManager
import android.os.VibratorManager
import android.provider.CalendarContract
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.InsetsController
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.inputmethod.InputMethodManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSessionManager
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Each job of the page, called on the Bridge that MainActivity registered, as the page calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ListenerCheckedSessions::class, SessionControls::class])
class BridgeTest {
    /**
     * The activity from startHome, set up again before every test; the shadow of its web view
     * records haptics, evaluated JavaScript and reloads.
     */
    private lateinit var act: MainActivity
    /**
     * Read back from the activity's registered JavaScript interface, so calls run on the same
     * object the page would reach.
     */
    private lateinit var b: Bridge

    @Before fun start() {
        act = startHome()
        b = act.bridge
    }

    /**
     * Pops the oldest start the activity recorded, so each call uses up one intent, and a second
     * call after a single start gives null.
     */
    private fun started() = shadowOf(act).nextStartedActivity
    private fun json(s: String) = JSONObject(s)

    /**
     * Registers a package whose one activity is named pkg.Main; the default filter makes it a
     * launcher entry, and passing null leaves it installed but without a filter. FLAG_SYSTEM in
     * flags is what the grid test expects back as sys true.
     */
    private fun install(pkg: String, label: String, flags: Int = 0, filter: IntentFilter? = launcher()) {
        val app = ApplicationInfo().also { it.packageName = pkg; it.flags = flags; it.nonLocalizedLabel = label }
        val main = ActivityInfo().also { it.packageName = pkg; it.name = "$pkg.Main"; it.applicationInfo = app }
        shadowOf(act.packageManager).installPackage(PackageInfo().also { it.packageName = pkg; it.applicationInfo = app })
        shadowOf(act.packageManager).addOrUpdateActivity(main)
        if (filter != null) shadowOf(act.packageManager).addIntentFilterForActivity(ComponentName(pkg, "$pkg.Main"), filter)
    }
    private fun launcher() = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }

    /**
     * Writes the secure setting that ListenerCheckedSessions reads, holding NotifListener's
     * flattened component name; without it media sessions are refused with SecurityException.
     */
    private fun allowListener() = Settings.Secure.putString(act.contentResolver, "enabled_notification_listeners",
        ComponentName(act, NotifListener::class.java).flattenToString())

    /**
     * The key is package and activity joined by a slash, the same form MainActivity.launch splits
     * again at the first slash.
     */
    @Test fun appGridListsOtherLaunchableAppsWithTheirSystemFlag() {
        install("com.mail", "Mail")
        install("com.clock", "Clock", ApplicationInfo.FLAG_SYSTEM)
        val apps = org.json.JSONArray(b.apps())
        val byKey = (0 until apps.length()).map { apps.getJSONObject(it) }.associateBy { it.getString("key") }
        assertEquals(setOf("com.mail/com.mail.Main", "com.clock/com.clock.Main"), byKey.keys)
        assertEquals("Mail", byKey.getValue("com.mail/com.mail.Main").getString("label"))
        assertFalse(byKey.getValue("com.mail/com.mail.Main").getBoolean("sys"))
        assertTrue(byKey.getValue("com.clock/com.clock.Main").getBoolean("sys"))
    }

    /**
     * The four numbers are read as left, top, width and height: 10+30 gives right 40 and 20+40
     * gives bottom 60, hence Rect(10, 20, 40, 60).
     */
    @Test fun launchStartsTheAppAsANewTaskWithTheTappedBounds() {
        b.launch("com.mail/com.mail.Main", 10, 20, 30, 40)
        val i = started()
        assertEquals(ComponentName("com.mail", "com.mail.Main"), i.component)
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(Rect(10, 20, 40, 60), i.sourceBounds)
        // A zero-sized area is expected to give no bounds at all, so launch runs with a null
        // rectangle and no scale-up animation.
        b.launch("com.mail/com.mail.Main", 10, 20, 0, 0)
        assertNull(started().sourceBounds)
    }

    @Test fun infoAndUninstallOpenTheirScreensForThePackage() {
        // info takes a whole grid key, yet only the package before the slash ends up in the
        // package: URI.
        b.info("com.mail/com.mail.Main")
        started().let { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action); assertEquals("package:com.mail", it.dataString) }
        b.uninstall("com.mail")
        started().let { assertEquals(Intent.ACTION_DELETE, it.action); assertEquals("package:com.mail", it.dataString) }
    }

    @Test fun batteryComesFromTheDeviceAndAnOddCapacityIsUnknown() {
        val bm = shadowOf(act.getSystemService(BatteryManager::class.java))
        bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76)
        bm.setIsCharging(true)
        shadowOf(act.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        // Compared as a string, so the key order level, charging, saver is part of what the page
        // receives.
        assertEquals("""{"level":76,"charging":true,"saver":true}""", b.battery())
        // 101 lies outside the 0 to 100 percentage range, and the test expects such a value
        // reported as -1.
        bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 101)
        assertEquals(-1, json(b.battery()).getInt("level"))
    }

    @Test fun notificationCountsFollowTheListenerOnceAllowed() {
        // Before the listener is allowed, count is -1 rather than 0, so the page can tell missing
        // access apart from having no notifications.
        assertEquals("""{"on":false,"count":-1,"pkgs":{}}""", b.notifs())
        allowListener()
        val listener = Robolectric.setupService(NotifListener::class.java)
        val n = android.app.Notification()
        // addActiveNotification only fills the shadow's list; the counts change once a callback
        // takes a fresh snapshot, hence the explicit onNotificationPosted call.
        shadowOf(listener).addActiveNotification("com.mail", 1, n)
        val second = shadowOf(listener).addActiveNotification("com.mail", 2, n)
        shadowOf(listener).addActiveNotification("com.chat", 1, n)
        listener.onNotificationPosted(null)
        // com.mail's two ids count as 2 under one package, and count sums every package: 2 + 1 =
        // 3.
        assertEquals("""{"on":true,"count":3,"pkgs":{"com.mail":2,"com.chat":1}}""", b.notifs())
        // Cancelling one and calling onNotificationRemoved re-snapshots, dropping com.mail to 1
        // and the total to 2.
        listener.cancelNotification(second)
        listener.onNotificationRemoved(null)
        assertEquals("""{"on":true,"count":2,"pkgs":{"com.mail":1,"com.chat":1}}""", b.notifs())
        // Resets the companion's counts to empty; they are static and outlast this listener
        // instance.
        listener.onListenerDisconnected()
    }

    @Test fun deviceAndVersionComeFromTheManifest() {
        val d = json(b.device())
        // For values that differ per machine or run, such as uptime, only the presence of the key
        // is checked.
        listOf("maker", "model", "release", "sdk", "uptime").forEach { assertTrue(it, d.has(it)) }
        // version is a string and version() an int; both are expected to match the manifest of the
        // test build.
        assertEquals("1.0", d.getString("version"))
        assertEquals(1, b.version())
    }

    @Test fun signalGivesWifiBarsAndAirplaneMode() {
        val cm = act.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // A Wi-Fi signal strength of -60 is expected to come back as 3 bars.
        caps.setSignalStrength(-60)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Airplane mode is read from the global setting, written here as 1.
        Settings.Global.putInt(act.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        val s = json(b.signal())
        assertEquals(3, s.getInt("wifi"))
        assertEquals("WIFI", s.getString("net"))
        assertTrue(s.getBoolean("airplane"))
    }

    @Test fun hapticsMapEachKindAndPlayClampedPatternsOnce() {
        // Each page kind maps to one HapticFeedbackConstants value, performed on the web view.
        val feedback = listOf("long" to HapticFeedbackConstants.LONG_PRESS, "tick" to HapticFeedbackConstants.CLOCK_TICK,
            "tap" to HapticFeedbackConstants.VIRTUAL_KEY, "double" to HapticFeedbackConstants.CONFIRM,
            "err" to HapticFeedbackConstants.REJECT)
        for ((kind, constant) in feedback) {
            b.haptic(kind)
            // The kind is passed as the failure message, so a mismatch names the kind that broke.
            assertEquals(kind, constant, shadowOf(act.web).lastHapticFeedbackPerformed())
        }
        val vibrator = shadowOf(act.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        // A pattern of only zeros and text that is not JSON both leave the vibrator idle.
        b.hapticPattern("[0,0]")
        b.hapticPattern("not json")
        assertFalse(vibrator.isVibrating)
        // A leading 0 delay is put in front, -5 is raised to 0 and 99999 lowered to 5000, giving
        // [0, 100, 0, 5000].
        b.hapticPattern("[100,-5,99999]")
        assertEquals(listOf(0L, 100L, 0L, 5000L), vibrator.pattern.toList())
        // -1 is the Android repeat index for playing the pattern once rather than looping it.
        assertEquals(-1, vibrator.repeat)
    }

    @Test fun settingsOpenTheNamedScreenElseTheMainOne() {
        // Unknown names such as nope fall back to the main settings screen, and settings returns
        // true whenever a screen started.
        for ((which, action) in listOf("wifi" to Settings.ACTION_WIFI_SETTINGS,
                "BT" to Settings.ACTION_BLUETOOTH_SETTINGS, "nope" to Settings.ACTION_SETTINGS)) {
            assertTrue(b.settings(which))
            assertEquals(action, started().action)
        }
    }

    @Test fun expandSurvivesAStatusBarServiceThatRefuses() {
        // Passes as long as expand returns without throwing; nothing else is checked.
        b.expand()
    }

    @Test fun webSearchFallsBackToTheBrowserAndViewOpensTheUrl() {
        b.webSearch("cats & dogs")
        // With activity checks off, Robolectric records the web-search intent as started, the
        // query kept unescaped in its extra.
        started().let { assertEquals(Intent.ACTION_WEB_SEARCH, it.action); assertEquals("cats & dogs", it.getStringExtra("query")) }
        // From here, any start that no installed activity resolves throws
        // ActivityNotFoundException; the web-search intent fails, and Bridge falls back to viewing
        // a search address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // Installs an app that takes https VIEW intents, so the fallback has an activity to reach.
        install("com.browser", "Browser", filter = IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        b.webSearch("cats & dogs")
        // The query is percent-encoded in the address: each space becomes %20 and the & becomes
        // %26.
        assertEquals("https://www.google.com/search?q=cats%20%26%20dogs", started().dataString)
        b.view("https://example.org/a")
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://example.org/a", it.dataString) }
    }

    @Test fun barsStatusBarAndKeyboardFollowThePage() {
        // Light-appearance flags mean dark icons on light bars, which is what bars(true) asks for
        // through setDarkBarIcons.
        val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        val controller = act.window.insetsController!!
        b.bars(true)
        assertEquals(light, controller.systemBarsAppearance and light)
        b.bars(false)
        assertEquals(0, controller.systemBarsAppearance and light)
        b.statusBar(false)
        // The cast gives access to requestedVisibleTypes; hiding clears the status-bar bit and
        // showing sets it again.
        assertEquals(0, (controller as InsetsController).requestedVisibleTypes and WindowInsets.Type.statusBars())
        b.statusBar(true)
        assertEquals(WindowInsets.Type.statusBars(), controller.requestedVisibleTypes and WindowInsets.Type.statusBars())
        // keyboard focuses the web view before asking for the soft input, which the shadow then
        // reports as visible.
        b.keyboard()
        assertTrue(shadowOf(act.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
    }

    @Test fun coldStartIsTrueOnlyOnce() {
        assertTrue(b.coldStart())
        assertFalse(b.coldStart())
    }

    @Test fun eventsNeedTheCalendarPermissionAndSkipWhatHasEnded() {
        // Without READ_CALENDAR, events answers perm false with an empty list.
        assertEquals("""{"perm":false,"ev":[]}""", b.events(7))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR)
        val now = System.currentTimeMillis()
        // The ended event lies one to two hours back, Lunch starts in an hour, and Trip starts a
        // day ahead with its all-day column set to 1.
        Calendar.rows = listOf(arrayOf(1L, "Gone", now - 7_200_000, now - 3_600_000, 0, null, "Home"),
            arrayOf(2L, "Lunch", now + 3_600_000, now + 7_200_000, 0, 0xFF00FF00.toInt(), "Work"),
            arrayOf(3L, "Trip", now + 86_400_000, now + 172_800_000, 1, null, "Home"))
        // Registered only after the rows are set; its query ignores selection and arguments, so
        // dropping the ended Gone row happens on the rows returned.
        Robolectric.setupContentProvider(Calendar::class.java, CalendarContract.AUTHORITY)
        val ev = json(b.events(7)).getJSONArray("ev")
        assertEquals(2, ev.length())
        // id comes back as a string, begin and end as numbers, allDay as a boolean from the 0 or 1
        // column, and color as given.
        assertEquals("""{"id":"2","title":"Lunch","begin":${now + 3_600_000},"end":${now + 7_200_000},"allDay":false,""" +
            """"color":${0xFF00FF00.toInt()},"cal":"Work"}""", ev.getJSONObject(0).toString())
        // A null color column comes back as JSON null instead of being left out.
        assertEquals("""{"id":"3","title":"Trip","begin":${now + 86_400_000},"end":${now + 172_800_000},"allDay":true,""" +
            """"color":null,"cal":"Home"}""", ev.getJSONObject(1).toString())
    }

    @Test fun askCalendarTellsThePageTheAnswer() {
        b.askCalendar()
        val ask = shadowOf(act).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CALENDAR), ask.requestedPermissions.toList())
        // Feeds the recorded request back as a grant; onRequestPermissionsResult then emits
        // calendar with the bare value true, not a quoted string.
        act.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("""window.onNative&&window.onNative("calendar",true)""", shadowOf(act.web).lastEvaluatedJavascript)
    }

    @Test fun openEventViewsItsOccurrenceElseTheCalendarApp() {
        // The begin time arrives as a decimal string and is expected to be cut to its whole
        // milliseconds, 1700000000000.
        b.openEvent("5", "1700000000000.7")
        started().let {
            assertEquals("content://com.android.calendar/events/5", it.dataString)
            assertEquals(1700000000000L, it.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        }
        // With checks on, no activity takes the event-view intent, so openEvent falls back to an
        // intent whose selector carries CATEGORY_APP_CALENDAR.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        install("com.cal", "Calendar", filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_APP_CALENDAR) })
        b.openEvent("5", "1700000000000.7")
        assertTrue(started().selector!!.hasCategory(Intent.CATEGORY_APP_CALENDAR))
    }

    @Test fun mediaShowsThePlayingSessionAndSendsItCommands() {
        // Without listener access the shadow throws SecurityException, and media reports only on
        // false.
        assertEquals("""{"on":false}""", b.media())
        allowListener()
        // The session's package is installed, so the app field can come back as its label, Player.
        install("com.player", "Player")
        val c = MediaController(act, MediaSession(act, "t").sessionToken)
        shadowOf(c).setPackageName("com.player")
        shadowOf(c).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        shadowOf(c).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").putLong(MediaMetadata.METADATA_KEY_DURATION, 180_000)
            .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).build())
        shadowOf(act.getSystemService(MediaSessionManager::class.java)).addController(c)
        val m = json(b.media())
        // dur is in seconds: the 180_000 ms of metadata duration divided by 1000 gives 180.
        assertEquals(listOf("Song", "Band", "Player", true, 180), listOf("title", "artist", "app", "playing", "dur").map(m::get))
        // The 8 by 8 bitmap is expected back as a JPEG data URL.
        assertTrue(m.getString("art").startsWith("data:image/jpeg;base64,"))
        // toggle sends pause because the playback state set above is playing.
        b.mediaCmd("pause"); b.mediaCmd("next"); b.mediaCmd("toggle")
        assertEquals(listOf("pause", "next", "pause"), SessionControls.sent)
    }

    @Test fun lockNeedsTheAccessibilityServiceSwitchedOn() {
        // With no LockService connected, lock fails, reports an error to the page and opens the
        // accessibility settings so the user can switch the service on.
        assertFalse(b.lock())
        assertTrue(shadowOf(act.web).lastEvaluatedJavascript.contains("""onNative("error","switch on JRL lock"""))
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().action)
        val service = Robolectric.buildService(LockService::class.java).create()
        // onServiceConnected is protected on AccessibilityService, so it is called through
        // reflection; the call dispatches to LockService's override, which stores the instance
        // that lock() uses.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service.get())
        assertTrue(b.lock())
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service.get()).globalActionsPerformed)
        // Unbinding runs onUnbind, which clears the stored instance, so lock fails again.
        service.unbind()
        assertFalse(b.lock())
    }
}

/** The calendar provider's rows for one test. */
class Calendar : ContentProvider() {
    override fun onCreate() = true
    /**
     * The cursor takes the projection Bridge passes as its columns and returns every stored row,
     * ignoring selection, arguments and sort order.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(p).apply { rows.forEach { addRow(it) } }
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    /**
     * Static rows that a test sets before registering the provider; addRow needs each array to
     * hold one value per projected column, in the projection's order.
     */
    companion object { var rows = listOf<Array<Any?>>() }
}

/** As on a device, active media sessions are refused to an app without notification listener access. */
@Implements(MediaSessionManager::class)
class ListenerCheckedSessions : ShadowMediaSessionManager() {
    @Implementation override fun getActiveSessions(listener: ComponentName?): List<MediaController> {
        val allowed = Settings.Secure.getString(RuntimeEnvironment.getApplication().contentResolver, "enabled_notification_listeners")
        // The check is a substring test on the setting, which can hold several flattened names.
        if (allowed?.contains(listener!!.flattenToString()) != true) throw SecurityException("no listener access")
        return super.getActiveSessions(listener)
    }
}

/** Stands in for the media app: records the transport controls that reached its session. */
@Implements(MediaController.TransportControls::class)
class SessionControls {
    /**
     * Each call records a short word instead of reaching a session, so the list shows commands in
     * the order Bridge sent them.
     */
    @Implementation fun play() { sent += "play" }
    @Implementation fun pause() { sent += "pause" }
    @Implementation fun skipToNext() { sent += "next" }

    companion object { val sent = mutableListOf<String>() }
}
