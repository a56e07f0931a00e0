/*
 * Runs the live-page update path end to end against an HttpServer on a free local port, whose
 * status and body each test sets and whose requests are counted in hits. Each launch first seeds
 * the live preferences with this server and a last-check time, then startHome runs onCreate and
 * onResume, where MainActivity may fetch by itself. Manual checks go through bridge.update(),
 * whose result reaches the page as evaluated JavaScript that update() waits for and unwraps.
 * page() then reads what the WebViewClient would serve, showing whether the cached copy or the
 * shipped asset wins.
 */
package ing.jere.launcher

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Page updates through the app, from a server of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    /**
     * Volatile because the server's handler reads them on its own threads while the test thread
     * writes them.
     */
    @Volatile private var status = 200
    @Volatile private var body = ""
    @Volatile private var hits = 0
    /**
     * Port 0 lets the system pick a free port, which src reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            hits++
            val bytes = body.toByteArray()
            // Sends the status the test set with the body's exact length, even for a 404.
            x.sendResponseHeaders(status, bytes.size.toLong())
            x.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val src = "http://127.0.0.1:${server.address.port}/index.html"
    /**
     * Carries the JRLnative marker plus 20000 spaces; the bad-download test expects failure when
     * either the marker or the length is missing.
     */
    private fun newPage(tag: String) = "<!doctype html><script>window.JRLnative</script><!-- $tag -->" + " ".repeat(20000)

    @After fun stop() = server.stop(0)

    /** Starts the launcher; unless due, its automatic check ran under 30 minutes ago. */
    private fun start(due: Boolean = false): MainActivity {
        RuntimeEnvironment.getApplication().getSharedPreferences("live", Context.MODE_PRIVATE).edit()
            .putLong("checked", if (due) 0 else System.currentTimeMillis()).commit()
        return startHome(src)
    }

    /**
     * Polls under a ten-second limit, idling the main looper on each pass so the runOnUiThread
     * block posted by the fetch thread can run.
     */
    private fun awaitUi(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(5)
            idle()
        }
    }

    /** The page's Update button; gives the result that the page was told. */
    private fun MainActivity.update(): String {
        // Sets the last evaluated script to an empty string, so the wait below notices the emit
        // this update makes.
        web.evaluateJavascript("", null)
        bridge.update()
        awaitUi { shadowOf(web).lastEvaluatedJavascript != "" }
        // From window.onNative&&window.onNative("update","updated") this leaves
        // "update","updated").
        return shadowOf(web).lastEvaluatedJavascript.substringAfter("window.onNative(")
    }

    @Test fun updateCachesANewPageAndShowsIt() {
        val act = start()
        body = newPage("v2")
        assertEquals(""""update","updated")""", act.update())
        assertEquals(1, shadowOf(act.web).reloadInvocations)
        assertEquals(body, act.page())
        // Fetching the same body again is reported as same.
        assertEquals(""""update","same")""", act.update())
    }

    @Test fun aBadDownloadFailsAndKeepsTheCachedPage() {
        val act = start()
        // Seeds the cache file directly, so each failure can be checked to leave it in place.
        Live.file(act).apply { parentFile!!.mkdirs(); writeText("cached") }
        for ((code, page) in listOf(200 to "JRLnative is too small", 200 to " ".repeat(20000), 404 to newPage("gone"))) {
            status = code
            body = page
            assertEquals(""""update","failed")""", act.update())
            assertEquals("cached", act.page())
        }
        // All three bad responses were really fetched, not skipped.
        assertEquals(3, hits)
    }

    @Test fun theAutomaticCheckFetchesOnlyWhenDueAndTellsThePageNothing() {
        body = newPage("auto")
        val act = start(due = true)
        // Due at launch, onResume fetches by itself and reloads once the page is cached.
        awaitUi { shadowOf(act.web).reloadInvocations == 1 }
        assertEquals(body, act.page())
        // An automatic check emits nothing, so no JavaScript was evaluated at all.
        assertNull(shadowOf(act.web).lastEvaluatedJavascript)
        // The second launch finds the check no longer due, so the server still counts one request.
        startHome(src)
        assertEquals(1, hits)
    }

    @Test fun aCachedPageOlderThanTheInstalledAppIsDropped() {
        val app = RuntimeEnvironment.getApplication()
        val updated = System.currentTimeMillis() - 60_000
        // Moves the installed app's update time a minute back; onCreate compares the cache file's
        // modified time to it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = updated
        val cached = Live.file(app).apply { parentFile!!.mkdirs(); writeText("cached") }
        // One second newer than the update keeps the cache; one second older makes onCreate drop
        // it, so the shipped asset shows.
        cached.setLastModified(updated + 1000)
        assertEquals("cached", start().page())
        cached.setLastModified(updated - 1000)
        assertEquals(app.assets.open("www/index.html").use { String(it.readBytes()) }, start().page())
    }

    @Test fun otherFilesComeFromTheAssetsWithTheirMimeTypes() {
        val act = start()
        // Builds a zip with entries under assets/www and loads it as an AssetManager, so
        // LiveHandler sees files with chosen extensions.
        val zip = File.createTempFile("assets", ".zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            listOf("app.js", "look.css", "data.bin").forEach { z.putNextEntry(ZipEntry("assets/www/$it")); z.write(1) }
        }
        val assets = AssetManager().apply { addAssetPath(zip.path) }
        val handler = LiveHandler(object : ContextWrapper(act) { override fun getAssets() = assets })
        assertEquals(listOf("text/javascript", "text/css", "application/octet-stream"),
            listOf("app.js", "/look.css", "data.bin").map { handler.handle(it)!!.mimeType })
        // A path that climbs out of www with .. gives null.
        assertNull(handler.handle("../www/app.js"))
        // A missing asset gives no response through the WebViewClient.
        assertNull(act.page("https://appassets.androidplatform.net/missing.js"))
    }
}
