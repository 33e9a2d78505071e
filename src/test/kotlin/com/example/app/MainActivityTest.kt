/*
 * Tests MainActivity's launch and its web-app update against an HTTP server on the loopback
 * address. A test may call serve to start that server and set the update URL, and may call onWifi
 * to change the network from cellular. It then calls launch, which runs the activity until a
 * WebView replaces the splash. Assertions check the URL the WebView last loaded, the files under
 * filesDir/webapp, the HTTP methods the server recorded and the splash statuses. They also check
 * what the app's WebViewClient returns for a request.
 */
package com.example.app

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val packaged = "https://appassets.androidplatform.net/assets/index.html"
    private val local = "https://appassets.androidplatform.net/localweb/index.html"
    private val index = "<script src=\"app.js\"></script>"
    /**
     * The server's handler thread appends to this list while the test thread reads it, so the list
     * is synchronized.
     */
    private val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private var server: HttpServer? = null

    /** Serves [zip] as the update, with ETag "v2", or [code] in place of 200; [chunked] leaves out the length. */
    private fun serve(zip: ByteArray, code: Int = 200, chunked: Boolean = false) {
        // Port 0 lets the system choose a free port, which is read back below for the URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/releases/latest.zip") { exchange ->
                requests += exchange.requestMethod
                exchange.responseHeaders.add("ETag", "v2")
                // A body is sent only for a GET answered with 200, so HEAD requests and error
                // codes get an empty body.
                val body = if (exchange.requestMethod == "GET" && code == 200) zip else ByteArray(0)
                // With HttpServer, -1 means no body and 0 means chunked with no Content-Length.
                // For example, a chunked 3000-byte zip is sent with length 0.
                val length = if (body.isEmpty()) -1 else if (chunked) 0 else body.size.toLong()
                exchange.sendResponseHeaders(code, length)
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // The URL points at this run's port, so it is only valid while this server runs.
        System.setProperty("webapp.update.url", "http://127.0.0.1:${server!!.address.port}/releases/latest.zip")
    }

    /**
     * Stops the server at once and clears the property, so a later test does not use a stale URL.
     */
    @After
    fun stop() {
        server?.stop(0)
        System.clearProperty("webapp.update.url")
    }

    private fun zip(vararg entries: Pair<String, String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
        return bytes.toByteArray()
    }

    @Test
    @Config(shadows = [DebuggingShadowWebView::class])
    fun launchOnCellularShowsSplashThenServesPackagedPageWithoutAskingServer() {
        // No onWifi call here, so the network stays cellular and the empty request list below
        // shows that the server was never contacted.
        serve(zip("index.html" to index))
        val launch = launch()
        assertTrue(launch.splash.all { it != null })
        assertEquals(packaged, shadowOf(launch.webView).lastLoadedUrl)
        val html = request(launch.webView, packaged)!!.data.reader().readText()
        assertEquals(File("src/main/assets/index.html").readText(), html)
        assertEquals(emptyList<String>(), requests)
        // The value is null unless the app called setWebContentsDebuggingEnabled, so false means
        // it was called with false.
        assertEquals(false, DebuggingShadowWebView.debugging)
    }

    @Test
    fun updateOnWifiInstallsZipShowsPercentAndServesItsFiles() {
        serve(zip("index.html" to index, "app.js" to "var a = 1;", "../escape.txt" to "out"))
        onWifi()
        val launch = launch()
        assertEquals("v2", File(app.filesDir, "webapp/.version").readText())
        assertTrue(File(app.filesDir, "webapp/app.js").isFile)
        assertFalse(File(app.cacheDir, "escape.txt").exists())
        assertEquals("Pobieranie: 100%", launch.statuses.last())
        assertEquals(local, shadowOf(launch.webView).lastLoadedUrl)
        val html = request(launch.webView, local)!!
        assertEquals("text/html" to index, html.mimeType to html.data.reader().readText())
        val js = request(launch.webView, local.replace("index.html", "app.js"))!!
        assertEquals("application/javascript", js.mimeType)
    }

    @Test
    fun sameVersionSkipsDownloadOpensInstalledAppAndRefusesPathsOutOfIt() {
        File(app.filesDir, "webapp").mkdirs()
        // The installed version already equals the server's ETag.
        File(app.filesDir, "webapp/.version").writeText("v2")
        File(app.filesDir, "webapp/index.html").writeText(index)
        File(app.filesDir, "secret.txt").writeText("secret")
        serve(zip("index.html" to "new"))
        onWifi()
        val launch = launch()
        // Only HEAD was recorded, so the matching version skipped the GET.
        assertEquals(listOf("HEAD"), requests)
        assertEquals(local, shadowOf(launch.webView).lastLoadedUrl)
        assertEquals(index, File(app.filesDir, "webapp/index.html").readText())
        // A path that climbs out of the installed folder gets no response, even though the file
        // exists.
        assertNull(request(launch.webView, local.replace("index.html", "../secret.txt")))
    }

    @Test
    fun failingServerStillOpensPackagedPage() {
        serve(ByteArray(0), code = 500)
        onWifi()
        assertEquals(packaged, shadowOf(launch().webView).lastLoadedUrl)
        // After the failure, both methods are recorded and the page still comes from the packaged
        // assets.
        assertEquals(listOf("HEAD", "GET"), requests)
    }

    @Test
    fun updateWithoutIndexOrLengthShowsKilobytesAndOpensPackagedPage() {
        serve(zip("app.js" to "x".repeat(3000)), chunked = true)
        onWifi()
        val launch = launch()
        assertTrue(File(app.filesDir, "webapp/app.js").isFile)
        assertTrue(launch.statuses.isNotEmpty() && launch.statuses.all { it.matches(Regex("Pobieranie: \\d+ KB")) })
        // The zip has no index.html, so the app opens the packaged page even though app.js was
        // installed.
        assertEquals(packaged, shadowOf(launch.webView).lastLoadedUrl)
    }
}
