package gg.dorvaza.app

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import androidx.appcompat.app.AlertDialog
import gg.dorvaza.stubs.Device
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val app = RuntimeEnvironment.getApplication()
    private var capture: ServiceController<CaptureService>? = null
    private var shift: ServiceController<ShiftService>? = null

    @Before fun setUp() = Backend.reset()

    @After fun tearDown() { capture?.destroy(); shift?.destroy() }

    private fun order(status: String, mode: String, perms: String = "") =
        Backend.on("GET /pedidos/abc123", """{"order":{"status":"$status","watch_mode":"$mode","perms":[$perms]}}""")

    private fun intent(id: String = "abc123") = Intent(app, CaptureService::class.java).putExtra("order", id)
        .putExtra("code", Activity.RESULT_OK).putExtra("data", Device.consent())

    private fun start(): CaptureService {
        capture?.destroy()
        Device.surface = null
        return Robolectric.buildService(CaptureService::class.java, intent()).create().startCommand(0, 1).also { capture = it }.get()
    }

    private fun frame() { Device.frame(); Thread.sleep(150) }
    private fun mark() = JSONObject(Backend.expect("/pedidos/abc123/gravacao/marca").body.readUtf8())

    @Test fun consentStartsTheCapture() {
        val c = Robolectric.buildActivity(CaptureActivity::class.java, Intent().putExtra("order", "abc123")).setup()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue("Mostrar só o Roblox" in Backend.texts(dialog.window!!.decorView))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val ask = shadowOf(c.get()).nextStartedActivityForResult
        shadowOf(c.get()).receiveResult(ask.intent, Activity.RESULT_OK, Device.consent())
        val svc = shadowOf(app).nextStartedService
        assertEquals(CaptureService::class.java.name, svc.component!!.className)
        assertEquals("abc123" to Activity.RESULT_OK, svc.getStringExtra("order") to svc.getIntExtra("code", 0))
        assertTrue(c.get().isFinishing)
    }

    @Test fun liveStreamWhileWatched() {
        order("em_andamento", "aovivo")
        val s = start()
        assertEquals(10, JSONObject(Backend.expect("/pedidos/abc123/aovivo").body.readUtf8()).getInt("fps"))
        val card = shadowOf(s).lastForegroundNotification
        assertEquals("Captura ligada", card.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Parar", card.actions.single().title)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, s.foregroundServiceType)
        frame()
        assertNull(Backend.take("/pedidos/abc123/aovivo/quadro", 300))
        // The viewer opens the live view; another order's viewer leaves.
        Backend.on("GET /trabalhos", """[{"id":"abc123","status":"em_andamento","game":"Roblox","number":12,"meter":{}}]""")
        Backend.on("GET /stream", Backend.events("""{"t":"live","order":"abc123","watch":true}""",
            """{"t":"live","order":"other1","watch":false}""", """{"t":"hello"}"""))
        shift = Robolectric.buildService(ShiftService::class.java).create()
        Backend.expect("/trabalhos")
        frame()
        assertTrue(JSONObject(Backend.expect("/pedidos/abc123/aovivo/quadro").body.readUtf8()).getString("jpeg").isNotEmpty())
        // The viewer leaves and the order leaves em_andamento: no more frames, the capture stops.
        Backend.on("GET /trabalhos", "[]")
        Backend.on("GET /stream", Backend.events("""{"t":"live","order":"abc123","watch":false}""", """{"t":"order"}"""))
        Backend.idle(3)
        var stopped: Intent? = null
        assertTrue(Backend.until { stopped = shadowOf(app).nextStoppedService; stopped != null })
        assertEquals(CaptureService::class.java.name, stopped!!.component!!.className)
        frame()
        assertNull(Backend.take("/pedidos/abc123/aovivo/quadro", 300))
        capture!!.destroy(); capture = null
        Backend.expect("/pedidos/abc123/aovivo/parar")
    }

    @Test fun recordsBlocksPrintsAndSendsThem() {
        order("em_andamento", "privado", "\"gravar\"")
        start()
        val inicio = mark()
        assertEquals("inicio", inicio.getString("kind"))
        val rec = inicio.getString("rec")
        // The second of two frames closer than the throttle is dropped.
        frame(); Device.frame(); Thread.sleep(30); frame()
        CaptureService.shot(app, "abc123")
        val proof = Backend.expect("/pedidos/abc123/provas").body.readUtf8()
        assertTrue(proof.contains("Bolinha") && proof.contains("image/jpeg"))
        assertEquals("print", mark().getString("kind"))
        // 30 s later a new block begins; with the image hidden it gets the placeholder and no print goes out.
        Backend.idle(30)
        CaptureService.blackout = true
        frame()
        CaptureService.shot(app, "abc123")
        assertNull(Backend.take("/pedidos/abc123/provas", 300))
        capture!!.destroy(); capture = null
        assertEquals("fim", mark().getString("kind"))
        val dir = File(app.filesDir, "gravacao")
        fun blocks() = dir.listFiles().orEmpty().map { it.name }.sorted()
        assertTrue(Backend.until { blocks() == listOf("abc123.$rec.0.mp4", "abc123.$rec.1.mp4") })
        val (first, second) = blocks().map { File(dir, it).readBytes() }
        assertEquals(2 * second.size, first.size)
        assertNotEquals(first[0], second[0])
        // A failed upload keeps the blocks for the next sync.
        Backend.on("POST /pedidos/abc123/gravacao/enviar", "{}", 500)
        Recorder.sync(app)
        Backend.expect("/pedidos/abc123/gravacao/enviar")
        Thread.sleep(300)
        assertEquals(2, blocks().size)
        Backend.on("POST /pedidos/abc123/gravacao/enviar", "{}")
        Recorder.sync(app)
        for (seq in 0..1) {
            val body = Backend.expect("/pedidos/abc123/gravacao/enviar").body.readUtf8()
            assertTrue(body.contains("\r\n\r\n$rec\r\n") && body.contains("\r\n\r\n$seq\r\n"))
        }
        assertTrue(Backend.until { blocks().isEmpty() })
    }

    @Test fun anotherOrderReplacesTheCapture() {
        order("em_andamento", "aovivo", "\"gravar\"")
        val s = start()
        Backend.expect("/pedidos/abc123/aovivo")
        assertEquals("inicio", mark().getString("kind"))
        Backend.on("GET /pedidos/def456", """{"order":{"status":"em_andamento","watch_mode":"privado","perms":[]}}""")
        capture!!.withIntent(intent("def456")).startCommand(0, 2)
        Backend.expect("/pedidos/abc123/aovivo/parar")
        assertEquals("fim", mark().getString("kind"))
        assertTrue(Backend.until { !CaptureService.recording })
        assertFalse(shadowOf(s).isStoppedBySelf)
    }

    @Test fun orderModeAndGuardsChooseWhatRuns() {
        order("pausado", "aovivo")
        val paused = start()
        assertTrue(Backend.until { shadowOf(paused).isStoppedBySelf })
        order("em_andamento", "economico")
        start()
        assertEquals(5, JSONObject(Backend.expect("/pedidos/abc123/aovivo").body.readUtf8()).getInt("fps"))
        assertFalse(CaptureService.recording)
        // Severe heat ends the recording.
        order("em_andamento", "privado", "\"gravar\"")
        start()
        assertEquals("inicio", mark().getString("kind"))
        assertTrue(Backend.until { CaptureService.recording })
        val pm = shadowOf(app.getSystemService(PowerManager::class.java))
        assertTrue(Backend.until { pm.thermalStatusListeners.isNotEmpty() })
        pm.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        assertEquals("calor", mark().getString("kind"))
        assertTrue(Backend.until { !CaptureService.recording })
        // So does a low battery that is not charging.
        start()
        assertEquals("inicio", mark().getString("kind"))
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 10); setIsCharging(false)
        }
        Backend.idle(15)
        assertEquals("bateria", mark().getString("kind"))
        assertTrue(Backend.until { !CaptureService.recording })
    }
}
