/*
 * Runs a foreground service that mirrors the screen for one order into a small virtual display,
 * turns each throttled frame into a bitmap, and hands it to an optional recorder, an optional live
 * stream and on-demand proof uploads. onStartCommand checks the order, reads its watch mode and
 * permissions, then posts begin to a private handler thread. All frame, resize, heat and battery
 * work runs on that thread. Static flags in the companion let other code see the active order,
 * recording state and blackout, and onDestroy clears them before tearing down on the same thread.
 */
package gg.dorvaza.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.ServiceCompat
import java.io.ByteArrayOutputStream
import org.json.JSONArray

class CaptureService : Service() {
    /**
     * Frames, projection callbacks, thermal changes and the battery guard are all posted to this
     * thread's handler, so the fields below are only touched from it, except during setup and
     * teardown.
     */
    private lateinit var handlerThread: HandlerThread
    private lateinit var handler: Handler
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var rec: Recorder? = null
    /**
     * Most recent processed frame, blacked out if blackout was on, which print compresses and
     * uploads.
     */
    private var last: Bitmap? = null
    /**
     * Time of the last frame that passed the throttle in frame.
     */
    private var lastAt = 0L
    private var thermal: PowerManager.OnThermalStatusChangedListener? = null
    private val pm by lazy { getSystemService(PowerManager::class.java) }
    private var id = ""
    private var mode = "privado"
    private var canRec = false
    private var canLive = false
    private var fps = 10

    override fun onCreate() {
        super.onCreate()
        Api.init(applicationContext)
        handlerThread = HandlerThread("captura").also { it.start() }
        handler = Handler(handlerThread.looper)
        me = this
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("captura", "Captura ligada", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or the notification's "Parar" action ends the service, and
        // START_NOT_STICKY keeps it from being restarted without the projection data.
        if (intent == null || intent.action == STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        val orderId = intent.getStringExtra("order") ?: run {
            stopSelf()
            return START_NOT_STICKY
        }
        val stopIntent = PendingIntent.getService(
            this,
            3,
            Intent(this, CaptureService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, "captura")
            .setSmallIcon(R.drawable.ic_aviso)
            .setContentTitle("Captura ligada")
            .setContentText("O pedido atual está recebendo a imagem.")
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Parar", stopIntent).build())
            .build()
        // The service becomes foreground with the media-projection type before begin asks for the
        // projection, which that service type requires.
        ServiceCompat.startForeground(
            this,
            2,
            notification,
            if (Build.VERSION.SDK_INT >= 29) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            } else {
                0
            },
        )
        val data = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra("data", Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra("data")
        } ?: run {
            stopSelf()
            return START_NOT_STICKY
        }
        id = orderId
        order = orderId
        // Work continues only if the order is still "em_andamento"; otherwise the service stops
        // and begin is never posted.
        Api.run {
            val current = Api.obj("/pedidos/$orderId").getJSONObject("order")
            if (current.getString("status") != "em_andamento") {
                stopSelf()
                return@run
            }
            mode = current.optString("watch_mode", "privado")
            // Live streaming runs in "aovivo" and "economico" modes, and recording needs "gravar"
            // in the perms array; "economico" also halves the frame rate to 5.
            canLive = mode == "aovivo" || mode == "economico"
            canRec = (current.optJSONArray("perms") ?: JSONArray())
                .let { list -> (0 until list.length()).any { list.getString(it) == "gravar" } }
            fps = if (mode == "economico") 5 else 10
            handler.post { begin(intent.getIntExtra("code", 0), data) }
        }
        return START_NOT_STICKY
    }

    private fun begin(code: Int, data: Intent) {
        // Started again while capturing, for example for another order: the earlier capture is
        // released first, and its projection's onStop no longer stops the service.
        handler.removeCallbacks(guard)
        rec?.let {
            it.mark("fim", "Gravação parou")
            it.close()
        }
        rec = null
        recording = false
        live?.close()
        live = null
        if (Build.VERSION.SDK_INT >= 29) {
            thermal?.let(pm::removeThermalStatusListener)
        }
        thermal = null
        virtualDisplay?.release()
        reader?.close()
        try { mediaProjection?.stop() } catch (e: Exception) {}
        val projection = getSystemService(MediaProjectionManager::class.java)
            .getMediaProjection(code, data) ?: run {
                stopSelf()
                return
            }
        mediaProjection = projection
        // The projection stopping from outside stops the service, and a change in captured size
        // rebuilds the reader through resize on the capture thread.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                if (mediaProjection === projection) stopSelf()
            }
            override fun onCapturedContentResize(width: Int, height: Int) {
                handler.post { resize(width, height) }
            }
        }, handler)
        val metrics = resources.displayMetrics
        val (width, height) = size(metrics.widthPixels, metrics.heightPixels)
        val dpi = metrics.densityDpi
        // A separate reader is created and assigned before the virtual display so the display
        // always has a live surface to draw into.
        val imageReader = reader(width, height)
        reader = imageReader
        virtualDisplay = projection.createVirtualDisplay(
            "asgard",
            width,
            height,
            dpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            imageReader.surface,
            null,
            handler,
        )
        if (canRec) {
            rec = Recorder(this, id, width, height, fps).also {
                it.mark("inicio", "Gravação começou")
                // Sets the companion's recording flag only when a Recorder was actually created.
                recording = true
            }
        }
        if (canLive) {
            live = Live(this, id, fps).also(Live::start)
        }
        if (Build.VERSION.SDK_INT >= 29) {
            thermal = PowerManager.OnThermalStatusChangedListener { status ->
                handler.post { heat(status) }
            }.also { pm.addThermalStatusListener(mainExecutor, it) }
        }
        // First battery check runs 15 s after capture starts, then guard reschedules itself.
        handler.postDelayed(guard, 15000)
    }

    /**
     * Rounds down to an even number, never below 2: 481 gives 480, 1 gives 2.
     */
    private fun even(value: Int) = (value / 2 * 2).coerceAtLeast(2)

    // Scales down so the shorter side is at most 480 px, keeping both sides even.
    private fun size(width: Int, height: Int): Pair<Int, Int> {
        // Example: 960x2000 gives scale 0.5 and a 480x1000 frame, while a screen whose shorter
        // side is already 480 or less keeps scale 1.
        val scale = minOf(1f, 480f / minOf(width, height))
        return even((width * scale).toInt()) to even((height * scale).toInt())
    }

    /**
     * Holds up to three images in RGBA_8888; frames arrive on the capture handler.
     */
    private fun reader(width: Int, height: Int) = ImageReader.newInstance(
        width,
        height,
        PixelFormat.RGBA_8888,
        3,
    ).also { imageReader ->
        imageReader.setOnImageAvailableListener({ frame(it) }, handler)
    }

    private fun resize(width: Int, height: Int) {
        val (nextWidth, nextHeight) = size(width, height)
        val oldReader = reader
        // The new reader is attached before the old one is closed, so the display never writes
        // into a closed surface.
        val imageReader = reader(nextWidth, nextHeight)
        reader = imageReader
        virtualDisplay?.resize(nextWidth, nextHeight, resources.displayMetrics.densityDpi)
        virtualDisplay?.setSurface(imageReader.surface)
        oldReader?.close()
    }

    private fun frame(imageReader: ImageReader) {
        // acquireLatestImage can throw IllegalStateException when the reader is closed or out of
        // images, and both that and a null result just skip this callback.
        val image = try {
            imageReader.acquireLatestImage()
        } catch (e: IllegalStateException) {
            null
        } ?: return
        try {
            val now = System.currentTimeMillis()
            // Integer throttle: at 10 fps frames closer than 92 ms apart are dropped, at 5 fps
            // closer than 192 ms, leaving 8 ms slack for callback jitter.
            if (now - lastAt < 1000 / fps - 8) return
            lastAt = now
            val plane = image.planes[0]
            // Rows may be padded, so the bitmap is as wide as the row stride and cropped afterwards.
            var bitmap = Bitmap.createBitmap(
                plane.rowStride / plane.pixelStride,
                image.height,
                Bitmap.Config.ARGB_8888,
            )
            bitmap.copyPixelsFromBuffer(plane.buffer)
            // Example: a row stride of 1984 bytes at 4 bytes per pixel makes a 496-wide bitmap,
            // cropped here to the 480-pixel image width.
            if (bitmap.width != image.width) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, image.width, image.height)
            }
            // With blackout on, the real frame is replaced by a dark placeholder with centered
            // text, so recording, live and last all receive only the placeholder.
            if (blackout) {
                bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.parseColor("#0B0B12"))
                val label = Paint().apply {
                    color = Color.WHITE
                    textSize = image.height / 22f
                    textAlign = Paint.Align.CENTER
                    isAntiAlias = true
                }
                canvas.drawText("Imagem protegida", image.width / 2f, image.height / 2f, label)
            }
            last = bitmap
            rec?.frame(bitmap)
            live?.frame(bitmap)
        } finally {
            // The image goes back to the reader even on early return, otherwise the three-image
            // queue fills and frames stop arriving.
            image.close()
        }
    }

    private fun heat(status: Int) {
        // At severe or worse thermal status, recording ends for the rest of the session and the
        // frame rate drops to 5; nothing here raises it again.
        if (status >= PowerManager.THERMAL_STATUS_SEVERE) {
            rec?.let { current ->
                current.mark("calor", "Aparelho quente, gravação parou")
                current.close()
                rec = null
                recording = false
            }
            fps = 5
        }
    }

    // Stops recording on low battery and syncs recordings, repeating every 30 s.
    private val guard = object : Runnable {
        override fun run() {
            val battery = getSystemService(BatteryManager::class.java)
            val level = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            // Only readings from 1 to 12 while not charging stop recording, so a 0 or negative
            // reading leaves recording on.
            if (level in 1..12 && !battery.isCharging) {
                rec?.let {
                    it.mark("bateria", "Bateria baixa, gravação parou")
                    it.close()
                    rec = null
                    recording = false
                }
            }
            // Sync runs on every pass, whether or not recording is still active.
            Recorder.sync(this@CaptureService)
            handler.postDelayed(this, 30000)
        }
    }

    fun print(note: String, kind: String = "print") {
        // Nothing is uploaded before the first frame arrives or while blackout is on; the last
        // frame is sent as a JPEG at quality 86.
        val bitmap = last ?: return
        if (blackout) return
        val jpeg = ByteArrayOutputStream().also {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 86, it)
        }
        rec?.mark("print", note)
        Api.run {
            Api.proof(id, jpeg.toByteArray(), "image/jpeg", kind, note)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Companion state is cleared first, so shot and other readers stop treating this service
        // as active even while teardown is still queued.
        me = null
        order = null
        recording = false
        blackout = false
        handler.removeCallbacks(guard)
        live?.close()
        live = null
        // Teardown is posted to the capture thread so it runs after frames already queued there
        // and after a begin still running, whose recorder it closes too, and its live stream and
        // recording flag unless a newer capture has started; quitSafely ends the thread once those
        // are done.
        handler.post {
            val activeRec = rec
            rec = null
            if (me == null) {
                live?.close()
                live = null
                recording = false
            }
            activeRec?.mark("fim", "Gravação parou")
            activeRec?.close()
            virtualDisplay?.release()
            reader?.close()
            // Any exception from stopping the projection is ignored so the handler thread still
            // quits.
            try { mediaProjection?.stop() } catch (e: Exception) {}
            handlerThread.quitSafely()
        }
        if (Build.VERSION.SDK_INT >= 29) {
            thermal?.let(pm::removeThermalStatusListener)
        }
        super.onDestroy()
    }

    companion object {
        const val STOP = "parar"
        @Volatile var order: String? = null
        @Volatile var recording = false
        @Volatile var blackout = false
        /**
         * Set by begin when live mode is on, and closed and cleared by the next begin or in onDestroy.
         */
        @Volatile var live: Live? = null
        @Volatile private var me: CaptureService? = null
        fun stop(context: Context) {
            context.stopService(Intent(context, CaptureService::class.java))
        }
        fun shot(context: Context, orderId: String) {
            // print returns Unit, so the activity only starts when no service is running or it
            // belongs to another order; otherwise the last frame is uploaded with the note
            // "Bolinha".
            me?.takeIf { order == orderId }?.print("Bolinha") ?: context.startActivity(
                Intent(context, CaptureActivity::class.java)
                    .putExtra("order", orderId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
