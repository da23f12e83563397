package gg.dorvaza.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import gg.dorvaza.stubs.Device
import java.net.InetAddress
import java.time.Duration
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertNotNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The server for the tests: MockWebServer at BuildConfig.SERVER, answering by "METHOD /path". */
object Backend {
    private val routes = ConcurrentHashMap<String, Pair<Int, String>>()
    private val seen = mutableListOf<RecordedRequest>()
    /** How long every answer waits, in ms. */
    @Volatile var delay = 0L
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val (code, body) = routes["${request.method} ${request.path!!.removePrefix("/api/v1")}"] ?: (200 to "{}")
                return MockResponse().setResponseCode(code).setBody(body).setHeadersDelay(delay, TimeUnit.MILLISECONDS)
                    .setHeader("Content-Type", if (request.path!!.endsWith("/stream")) "text/event-stream" else "application/json")
            }
        }
        start(InetAddress.getByName("127.0.0.1"), URI(BuildConfig.SERVER).port)
    }

    /** Each test: the device's stand-ins, Api started, a signed-in booster, default answers. */
    fun reset(token: String? = "tok") {
        Device.install()
        Api.init(RuntimeEnvironment.getApplication())
        Api.save(token)
        routes.clear()
        delay = 0
        while (server.takeRequest(0, TimeUnit.SECONDS) != null) {}
        seen.clear()
        on("GET /stream", "")
        on("GET /trabalhos", "[]")
    }

    fun on(route: String, body: String, code: Int = 200) { routes[route] = code to body }

    /** The next request to the path, waiting for it while the main looper keeps running. */
    fun take(path: String, ms: Long = 10_000): RecordedRequest? {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            server.takeRequest(20, TimeUnit.MILLISECONDS)?.let { seen += it }
            seen.firstOrNull { it.path == "/api/v1$path" }?.let { seen.remove(it); return it }
            shadowOf(Looper.getMainLooper()).idle()
        }
        return null
    }

    fun expect(path: String): RecordedRequest = take(path).also { assertNotNull("no request to $path", it) }!!

    /** Lets the given seconds pass on the main looper's clock. */
    fun idle(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    /** Runs the main looper until the condition holds, or 10 s. */
    fun until(what: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle()
        }
        return true
    }

    fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    fun texts(a: Activity) = texts(a.window.decorView)

    fun url(a: Activity) = views(a.window.decorView).filterIsInstance<WebView>().firstOrNull()?.let { shadowOf(it).lastLoadedUrl }

    /** Server-sent events, one data line each. */
    fun events(vararg e: String) = e.joinToString("") { "data: $it\n\n" }
}
