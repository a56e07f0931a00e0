package ing.jere.launcher

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the launcher as the system does for HOME, its Live source pointed at this machine first. */
fun startHome(src: String = "http://127.0.0.1:9/"): MainActivity {
    RuntimeEnvironment.getApplication().getSharedPreferences("live", Context.MODE_PRIVATE)
        .edit().putString("src", src).commit()
    val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    return Robolectric.buildActivity(MainActivity::class.java, home).setup().get()
}

/** The Bridge that MainActivity registered for the page. */
val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("JRLnative") as Bridge

/** What the page would get for url, through the activity's own WebViewClient. */
fun MainActivity.page(url: String = MainActivity.PAGE): String? =
    shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })?.data?.use { String(it.readBytes()) }

fun idle() = shadowOf(Looper.getMainLooper()).idle()
