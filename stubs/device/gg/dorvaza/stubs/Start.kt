/*
 * The start (bash stubs/start): runs the app in Robolectric, its host, against the server's
 * replacement. It launches MainActivity as the launcher does and taps "Entrar pelo navegador" as
 * the person would, then does the phone's part: it starts and stops the services the app asks for,
 * hands new hrefs to the open MainActivity, keeps the main looper running, and prints what the
 * screen, its dialog, the overlay and the notification bar show whenever that changes. Not a test:
 * surefire runs it only by name (-Dtest=Start).
 */
package gg.dorvaza.stubs

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import gg.dorvaza.app.MainActivity
import java.time.Duration
import java.time.LocalTime
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var shown = ""

    @Test fun run() {
        Device.install()
        ShadowSettings.setCanDrawOverlays(true)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        show(main.get())
        println("Tapping \"Entrar pelo navegador\"")
        views(main.get().window.decorView).filterIsInstance<Button>().first { it.text == "Entrar pelo navegador" }.performClick()
        val end = System.currentTimeMillis() + (System.getProperty("start.minutes") ?: "10").toLong() * 60_000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            // Time on the main looper moves only in these 100 ms steps, unlike a phone, whose main
            // looper runs by itself.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            phone(main)
            show(main.get())
        }
        services.values.forEach { it.destroy() }
    }

    private fun phone(main: ActivityController<MainActivity>) {
        val host = shadowOf(app)
        while (true) {
            val i = host.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST") val cls = Class.forName(i.component!!.className) as Class<Service>
            // Every start gets flags 0 and startId 1, unlike Android, which gives each start
            // request a new startId.
            services.getOrPut(cls.name) { Robolectric.buildService(cls, i).create() }.withIntent(i).startCommand(0, 1)
        }
        while (true) { services.remove((host.nextStoppedService ?: break).component!!.className)?.destroy() }
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        while (true) {
            val i = host.nextStartedActivity ?: break
            // Any intent for MainActivity goes to onNewIntent of the one open activity, whatever
            // its flags. On a phone, the launch mode and the intent flags decide whether a new
            // instance is created instead.
            if (i.component?.className == MainActivity::class.java.name) main.newIntent(i)
            else println("Opens: ${i.action ?: i.component?.className} ${i.data ?: ""}")
        }
    }

    private fun show(a: MainActivity) {
        val lines = mutableListOf("Screen: " + describe(a.window.decorView))
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { lines += "Dialog: " + describe(it.window!!.decorView) }
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
            .forEach { lines += "Overlay: " + describe(it) }
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach { n ->
            lines += "Notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | " +
                "${n.extras.getCharSequence(Notification.EXTRA_TEXT)}" + n.actions.orEmpty().joinToString("") { " [${it.title}]" }
        }
        val now = lines.joinToString("\n")
        if (now != shown) { println("---- ${LocalTime.now().withNano(0)}\n$now"); shown = now }
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun describe(v: View): String = views(v).mapNotNull {
        when (it) {
            is WebView -> "page ${shadowOf(it).lastLoadedUrl}"
            is TextView -> it.text.toString().ifBlank { null }
            else -> null
        }
    }.joinToString(" | ")
}
