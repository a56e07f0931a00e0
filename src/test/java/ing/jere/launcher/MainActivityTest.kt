/*
 * Launches the home screen once and checks that the bridge is registered, the page address loads,
 * that address serves the shipped index.html while no live copy is cached, and the app name
 * resource.
 */
package ing.jere.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun startsTheHomeScreenWithThePageAndItsBridge() {
        val act = startHome()
        assertTrue(shadowOf(act.web).getJavascriptInterface("JRLnative") is Bridge)
        assertEquals(MainActivity.PAGE, shadowOf(act.web).lastLoadedUrl)
        val shipped = act.assets.open("www/index.html").use { String(it.readBytes()) }
        assertEquals(shipped, act.page())
        assertEquals("JRL", act.getString(R.string.app_name))
    }
}
