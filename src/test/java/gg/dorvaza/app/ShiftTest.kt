package gg.dorvaza.app

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ShiftTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private var shift: ServiceController<ShiftService>? = null

    @Before fun setUp() {
        Backend.reset()
        Backend.on("GET /trabalhos", """[
            {"id":"zzz999","status":"pausado","game":"Brookhaven","number":7,"client_name":"Rafa","meter":{"earned":0,"worked":0}},
            {"id":"abc123","status":"em_andamento","game":"Roblox","number":12,"client_name":"Lucas","meter":{"earned":12345,"worked":600000}},
            {"id":"def456","status":"em_andamento","game":"Bedwars","number":13,"client_name":"Marina","meter":{"earned":500,"worked":1000}}]""")
        Backend.on("GET /stream", Backend.events("""{"t":"hello","peer":"p1"}"""))
    }

    @After fun tearDown() { shift?.destroy() }

    private fun start(): ShiftService = Robolectric.buildService(ShiftService::class.java).create().also { shift = it }.get()
    private fun card() = nm.activeNotifications.single { it.id == 1 }.notification
    private fun title(n: Notification) = n.extras.getString(Notification.EXTRA_TITLE)
    private fun actions(n: Notification) = n.actions.orEmpty().map { it.title.toString() }
    private fun loaded() = assertTrue(Backend.until { title(card()) == "Roblox #12" })
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    @Test fun shiftCardForBoosters() {
        Backend.on("GET /eu", """{"roles":{"upador":true}}""")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Backend.until { shadowOf(a).peekNextStartedService() != null })
        assertEquals(ShiftService::class.java.name, shadowOf(a).nextStartedService.component!!.className)
        val s = start()
        assertEquals("Esperando pedido.", shadowOf(s).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, s.foregroundServiceType)
        loaded()
        assertEquals("R$ 123,45 no taxímetro", card().extras.getString(Notification.EXTRA_TEXT)!!.replace('\u00a0', ' '))
        assertEquals(listOf("Pausar", "Encerrar turno"), actions(card()))
    }

    @Test fun streamReloadsAndReconnects() {
        start()
        Backend.expect("/stream"); Backend.expect("/trabalhos")
        Backend.on("GET /stream", Backend.events("not json", """{"t":"mural"}""", """{"t":"order"}"""))
        Backend.idle(3)
        Backend.expect("/stream"); Backend.expect("/trabalhos"); Backend.expect("/trabalhos")
    }

    private fun notices(): Map<String, Notification> {
        start(); loaded()
        Backend.on("GET /stream", Backend.events(
            """{"t":"notif","kind":"chat","href":"/pedidos/abc123","title":"Lucas","body":"Oi","urgent":1}""",
            """{"t":"notif","kind":"pedido_novo","href":"/pedidos/novo01","title":"Pedido novo"}""",
            """{"t":"notif","kind":"chat","href":"/","title":"Suporte"}""",
            """{"t":"notif","kind":"chat","href":"/pedidos/def456","title":"Leve","soft":true}"""))
        Backend.idle(3)
        Backend.until { nm.activeNotifications.size == 4 }
        return nm.activeNotifications.filter { it.id != 1 }.associate { title(it.notification)!! to it.notification }
    }

    @Test fun noticesGetTheirActions() {
        val n = notices()
        assertEquals(setOf("Lucas", "Pedido novo", "Suporte"), n.keys)
        assertEquals(listOf("Responder", "Pausar"), actions(n["Lucas"]!!))
        assertEquals("urgente", n["Lucas"]!!.channelId)
        assertEquals(Notification.VISIBILITY_PRIVATE, n["Lucas"]!!.visibility)
        assertEquals("Você tem um aviso novo.", n["Lucas"]!!.publicVersion.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Ver e aceitar"), actions(n["Pedido novo"]!!))
        assertEquals(emptyList<String>(), actions(n["Suporte"]!!))
    }

    @Test fun notificationActionsPostToTheServer() {
        val chat = notices()["Lucas"]!!
        fun reply(text: String) {
            val r = chat.actions[0]
            val fill = android.content.Intent()
            RemoteInput.addResultsToIntent(r.remoteInputs, fill, Bundle().apply { putCharSequence("texto", text) })
            r.actionIntent.send(app, 0, fill)
        }
        reply("   ")
        assertTrue(Backend.until { nm.activeNotifications.none { title(it.notification) == "Lucas" } })
        reply(" Já volto ")
        assertEquals("""{"body":"Já volto"}""", Backend.expect("/chat/pedido_abc123").body.readUtf8())
        assertNull(Backend.take("/chat/pedido_abc123", 500))
        chat.actions[1].actionIntent.send()
        assertEquals("Pausa do upador", JSONObject(Backend.expect("/pedidos/abc123/pausar").body.readUtf8()).getString("reason"))
    }

    @Test fun heartbeatEvery45Seconds() {
        start(); loaded()
        // The shift ends while the reload after the pulses is still in flight: it draws nothing.
        ShadowSettings.setCanDrawOverlays(true)
        Backend.delay = 300
        Backend.idle(45)
        shift!!.destroy(); shift = null
        Backend.expect("/pedidos/abc123/pulso"); Backend.expect("/pedidos/def456/pulso")
        Backend.expect("/trabalhos")
        assertNull(Backend.take("/pedidos/zzz999/pulso", 600))
        assertEquals(0, overlays().size)
    }

    @Test fun bubbleAndItsPanel() {
        start(); loaded()
        assertEquals(0, overlays().size)
        ShadowSettings.setCanDrawOverlays(true)
        Backend.idle(3)
        assertTrue(Backend.until { overlays().size == 1 })
        val bubble = overlays()[0]
        fun touch(action: Int, at: Float) = bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0))
        fun tap() { touch(MotionEvent.ACTION_DOWN, 10f); touch(MotionEvent.ACTION_UP, 10f) }
        fun panel() = overlays().getOrNull(1)
        fun button(label: String) = Backend.views(panel()!!).filterIsInstance<Button>().single { it.text == label }
        touch(MotionEvent.ACTION_DOWN, 10f); touch(MotionEvent.ACTION_MOVE, 200f); touch(MotionEvent.ACTION_UP, 200f)
        assertNull(panel())
        assertEquals(16 + 190, (bubble.layoutParams as WindowManager.LayoutParams).x)
        tap()
        val head = Backend.texts(panel()!!)[0]
        assertTrue(head, head.startsWith("Lucas  #12"))
        Backend.views(panel()!!)[1].performClick()
        assertTrue(Backend.texts(panel()!!)[0].startsWith("Marina  #13"))
        button("Esconder imagem").performClick()
        assertTrue(CaptureService.blackout)
        CaptureService.blackout = false
        button("Conversa").performClick()
        assertNull(panel())
        assertEquals("/pedidos/def456#conversa", shadowOf(app).nextStartedActivity.getStringExtra("href"))
        tap()
        button("Transmitir").performClick()
        val capture = shadowOf(app).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name to "def456", capture.component!!.className to capture.getStringExtra("order"))
        tap(); tap()
        assertNull(panel())
    }
}
