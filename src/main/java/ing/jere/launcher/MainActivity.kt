package ing.jere.launcher

import android.Manifest
import android.app.Activity
import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewAssetLoader
import org.json.JSONObject

/** The home screen: one WebView showing the page, which reaches native code through Bridge. */
class MainActivity : Activity() {
    lateinit var web: WebView

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        Live.dropIfStale(this)
        // Every request, the page included, goes through LiveHandler: the cached live copy, else the asset.
        val loader = WebViewAssetLoader.Builder().addPathHandler("/", LiveHandler(this)).build()
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.addJavascriptInterface(Bridge(this), "JRLnative")
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? =
                loader.shouldInterceptRequest(req.url)
        }
        setContentView(web)
        web.loadUrl(PAGE)
    }

    override fun onResume() {
        super.onResume()
        checkForUi(manual = false)
    }

    /** Starts the app behind a key of apps(), "pkg/activity", scaling up from the tapped bounds when given. */
    fun launch(key: String, r: Rect?) {
        val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(key.substringBefore('/'), key.substringAfter('/')))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        i.sourceBounds = r
        start(i, r?.let { ActivityOptions.makeScaleUpAnimation(web, it.left, it.top, it.width(), it.height()).toBundle() })
    }

    /** Starts the intent; false when no activity takes it or the start is refused. */
    fun start(i: Intent, options: Bundle? = null): Boolean = try {
        startActivity(i, options)
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }

    fun openExternal(uri: Uri) = start(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    private fun bars() = WindowCompat.getInsetsController(window, web)

    fun setDarkBarIcons(dark: Boolean) = bars().run {
        isAppearanceLightStatusBars = dark
        isAppearanceLightNavigationBars = dark
    }

    fun setStatusBarVisible(visible: Boolean) =
        if (visible) bars().show(WindowInsetsCompat.Type.statusBars()) else bars().hide(WindowInsetsCompat.Type.statusBars())

    fun showKeyboard() {
        web.requestFocus()
        getSystemService(InputMethodManager::class.java)?.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT)
    }

    fun requestCalendar() = requestPermissions(arrayOf(Manifest.permission.READ_CALENDAR), REQ_CALENDAR)

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        if (code == REQ_CALENDAR)
            emit("calendar", (results.firstOrNull() == PackageManager.PERMISSION_GRANTED).toString())
    }

    /** Tells the page about an event; payload is already a JavaScript value. Main thread only. */
    fun emit(name: String, payload: String) =
        web.evaluateJavascript("window.onNative&&window.onNative(${jsString(name)},$payload)", null)

    /** Fetches a newer page off the main thread when asked or due, and shows it once cached. */
    fun checkForUi(manual: Boolean) {
        if (!manual && !Live.due(this)) return
        Thread {
            val result = Live.fetch(this)
            runOnUiThread {
                if (result == Live.UPDATED) web.reload()
                if (manual) emit("update", jsString(result))
            }
        }.start()
    }

    companion object {
        const val PAGE = "https://${WebViewAssetLoader.DEFAULT_DOMAIN}/index.html"
        private const val REQ_CALENDAR = 1

        /** s as a quoted, escaped JavaScript string literal. */
        fun jsString(s: String): String = JSONObject.quote(s)
    }
}
