package com.example.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The start. Android is the host that starts MainActivity; here Robolectric stands in for it and
 * for the device. `mvn -q test -Dtest=Start` runs it (see README); the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        onWifi()
        val launch = launch()
        launch.statuses.forEach { println("splash: $it") }
        val url = shadowOf(launch.webView).lastLoadedUrl
        println("loaded: $url")
        println(request(launch.webView, url)?.data?.reader()?.readText())
    }
}

/** The device's part: puts it on Wi-Fi, where Robolectric's default network is cellular-only. */
fun onWifi() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** The splash views found when MainActivity was created, each splash status set, and the WebView. */
class Launch(val splash: List<View?>, val statuses: List<String>, val webView: WebView)

/** The host's part: starts MainActivity and runs the main looper until the WebView replaces the splash. */
fun launch(): Launch {
    val controller = Robolectric.buildActivity(MainActivity::class.java).create()
    val activity = controller.get()
    val splash = listOf(R.id.splash_logo, R.id.splash_progress, R.id.splash_status)
        .map { activity.findViewById<View>(it) }
    val statuses = mutableListOf<String>()
    (splash[2] as TextView).addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) { statuses += s.toString() }
    })
    controller.start().postCreate(null).resume().visible()
    val content = activity.findViewById<ViewGroup>(android.R.id.content)
    val deadline = System.currentTimeMillis() + 60_000
    while (content.getChildAt(0) !is WebView) {
        check(System.currentTimeMillis() < deadline) { "the WebView never replaced the splash" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return Launch(splash, statuses, content.getChildAt(0) as WebView)
}

/** The WebView's request for [url], as the app's own WebViewClient answers it. */
fun request(webView: WebView, url: String): WebResourceResponse? =
    webView.webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })
