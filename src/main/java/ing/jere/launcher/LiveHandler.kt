package ing.jere.launcher

import android.content.Context
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.InputStream

// Serves index.html from the cache when present, falling back to the asset
// shipped in the APK. Every other path is served from assets.
class LiveHandler(private val ctx: Context) : WebViewAssetLoader.PathHandler {
    override fun handle(path: String): WebResourceResponse? {
        val p = path.trimStart('/').ifEmpty { "index.html" }
        if (p.contains("..")) return null
        val ext = p.substringAfterLast('.', "")
        val mime = when (ext) {
            "html" -> "text/html"
            "js" -> "text/javascript"
            "css" -> "text/css"
            "ttf" -> "font/ttf"
            "png" -> "image/png"
            else -> "application/octet-stream"
        }
        return try {
            val cached = Live.file(ctx)
            val stream: InputStream = if (p == "index.html" && cached.exists())
                cached.inputStream()
            else
                ctx.assets.open("www/$p")
            WebResourceResponse(mime, if (mime.startsWith("text")) "utf-8" else null, stream)
        } catch (e: Exception) {
            null
        }
    }
}
