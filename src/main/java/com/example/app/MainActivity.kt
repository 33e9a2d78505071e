/*
 * Shows a splash screen with a progress bar while WebAppUpdater checks for and downloads a web
 * bundle, then swaps in a WebView and loads index.html. The WebView's client serves /localweb/
 * requests from the updater's local directory when it reports one, and otherwise defers to a
 * WebViewAssetLoader that maps /localweb/ to filesDir/webapp and /assets/ to the APK assets. The
 * updater's progress callback drives the splash views, and its completion callback attaches the
 * WebView on the UI thread. Both file lookups pass through isInside, so resolved paths must stay
 * under their base directory.
 */
package com.example.app

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewAssetLoader
import java.io.File
import java.io.FileInputStream

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Show splash with progress while checking for updates
        setContentView(R.layout.activity_splash)
        val progress = findViewById<ProgressBar>(R.id.splash_progress)
        val status = findViewById<TextView>(R.id.splash_status)

        // create webview but do not attach until update completes
        val webView = WebView(this)
        // Remote content debugging is switched on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        val updater = WebAppUpdater(this)

        // Asset loader to map assets and files paths to a Context/origin for WebView
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .addPathHandler("/localweb/", object : WebViewAssetLoader.PathHandler {
                // removePrefix leaves the path unchanged when it lacks the prefix, so either form
                // resolves to the same relative file.
                override fun handle(path: String): WebResourceResponse? {
                    // path like /localweb/index.html
                    val rel = path.removePrefix("/localweb/")
                    // A bare directory request yields null, meaning the loader serves nothing for
                    // it.
                    if (rel.isEmpty()) return null
                    val base = File(filesDir, "webapp")
                    val f = File(base, rel)
                    // Rejects relative paths such as "../x" whose canonical form escapes the
                    // webapp directory.
                    if (!isInside(base, f)) return null
                    if (f.exists() && f.isFile) {
                        // The MIME type comes from the file extension only, so "app.min.js" maps
                        // to application/javascript and anything unlisted to
                        // application/octet-stream.
                        val mime = when {
                            f.name.endsWith(".html") -> "text/html"
                            f.name.endsWith(".js") -> "application/javascript"
                            f.name.endsWith(".css") -> "text/css"
                            f.name.endsWith(".png") -> "image/png"
                            f.name.endsWith(".jpg") || f.name.endsWith(".jpeg") -> "image/jpeg"
                            else -> "application/octet-stream"
                        }
                        return WebResourceResponse(mime, "utf-8", FileInputStream(f))
                    }
                    return null
                }
            })
            .build()

        // Interception order: the updater's directory first, then the asset loader for everything
        // else.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                if (request == null) return null
                // The updater path is read on every request, so a directory that becomes available
                // after the update takes effect without rebuilding the client.
                val localBase = updater.getLocalWebAppPath()
                if (localBase != null) {
                    val url = request.url
                    val path = url.path ?: ""
                    if (path.startsWith("/localweb/") && url.host == "appassets.androidplatform.net") {
                        val rel = path.removePrefix("/localweb/")
                        val f = File(localBase, rel)
                        // A missing or escaping file falls through to the asset loader, which
                        // tries filesDir/webapp instead.
                        if (isInside(File(localBase), f) && f.exists() && f.isFile) {
                            val mime = when {
                                f.name.endsWith(".html") -> "text/html"
                                f.name.endsWith(".js") -> "application/javascript"
                                f.name.endsWith(".css") -> "text/css"
                                f.name.endsWith(".png") -> "image/png"
                                f.name.endsWith(".jpg") || f.name.endsWith(".jpeg") -> "image/jpeg"
                                else -> "application/octet-stream"
                            }
                            return WebResourceResponse(mime, "utf-8", FileInputStream(f))
                        }
                    }
                }
                // fallback to asset loader which will serve from APK assets / other handlers
                return assetLoader.shouldInterceptRequest(request.url)
            }
        }

        // Start update check; on completion attach webView and load entrypoint
        updater.checkAndUpdate({
            // View changes are posted to the UI thread because the updater callbacks may run on
            // another thread.
            runOnUiThread {
                // attach webview
                setContentView(webView)
                val local = updater.getLocalWebAppPath()
                if (local != null) {
                    // ensure entry exists before attempting to load
                    val idx = File(local, "index.html")
                    if (idx.exists() && idx.isFile) {
                        // This load is routed through the interceptor above to the updater's
                        // directory.
                        webView.loadUrl("https://appassets.androidplatform.net/localweb/index.html")
                    } else {
                        Log.w("MainActivity", "local webapp index.html missing, falling back to packaged assets")
                        webView.loadUrl("https://appassets.androidplatform.net/assets/index.html")
                    }
                } else {
                    webView.loadUrl("https://appassets.androidplatform.net/assets/index.html")
                }
            }
        }, { downloaded, total ->
            runOnUiThread {
                if (total > 0) {
                    // Multiplying before dividing keeps integer precision: 512000 of 2048000 bytes
                    // gives 51200000 / 2048000 = 25.
                    val pct = ((downloaded * 100) / total).toInt()
                    progress.progress = pct
                    status.text = "Pobieranie: $pct%"
                } else {
                    // With no positive total, whole kilobytes are shown, so 1536 bytes displays as
                    // 1 KB.
                    status.text = "Pobieranie: ${downloaded / 1024} KB"
                }
            }
        })
    }

    /**
     * Canonical paths resolve ".." and symlinks, and requiring the trailing separator rejects both
     * the base itself and siblings such as "webapp2". canonicalPath can throw IOException.
     */
    private fun isInside(base: File, candidate: File): Boolean {
        val basePath = base.canonicalPath
        val path = candidate.canonicalPath
        return path.startsWith(basePath + File.separator)
    }
}
