/*
 * Runs a work shift as a foreground service that keeps an event stream open, keeps the list of
 * in-progress jobs current and mirrors the first job in a pinned notification and a draggable
 * overlay bubble. Stream events are posted to the main thread, where most of them trigger load().
 * load() then replaces jobs, stamps loadedAt and calls draw(), which rebuilds the card and shows
 * or hides the bubble. The flag dead is set first in onDestroy and checked by every delayed
 * callback, so that nothing queued earlier redraws or reconnects after shutdown.
 */
package gg.dorvaza.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.view.WindowManager
import androidx.core.app.ServiceCompat
import java.text.NumberFormat
import java.util.Locale
import okhttp3.sse.EventSource
import org.json.JSONObject

// Serviço do turno: mantém o stream de eventos, a notificação fixa e o balão flutuante.
class ShiftService : Service() {
    companion object {
        const val STOP = "parar"
        const val PAUSE = "pausar"
        /**
         * startForegroundService obliges the service to call startForeground soon, which onCreate
         * does before any network work.
         */
        fun start(c: Context) { c.startForegroundService(Intent(c, ShiftService::class.java)) }
    }

    private val nm by lazy { getSystemService(NotificationManager::class.java) }
    private lateinit var wm: WindowManager
    private val ui = Handler(Looper.getMainLooper())
    private var sse: EventSource? = null
    /**
     * Holds only jobs whose status was em_andamento at the last load. Both the card and the panel
     * read from this snapshot.
     */
    private var jobs = emptyList<JSONObject>()
    /**
     * Index into jobs of the job the panel acts on. refresh() resets it to 0 when the list shrinks
     * below it.
     */
    private var sel = 0
    /**
     * Time when jobs was last replaced. worked() adds the time since then to the server's figure,
     * so the clocks keep running between reloads.
     */
    private var loadedAt = 0L
    private var dead = false
    private var bubble: View? = null
    private var panel: LinearLayout? = null
    /**
     * Assigned only in toggle(). refresh() touches it only after checking that panel is non-null.
     */
    private lateinit var head: TextView

    override fun onCreate() {
        super.onCreate()
        Api.init(applicationContext)
        wm = getSystemService(WindowManager::class.java)
        nm.createNotificationChannel(NotificationChannel("turno", "Turno e sessão", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel("avisos", "Avisos", NotificationManager.IMPORTANCE_DEFAULT))
        nm.createNotificationChannel(NotificationChannel("urgente", "Precisa de você", NotificationManager.IMPORTANCE_HIGH))
        // Notification id 1 is reused by draw(), so later card() calls replace this foreground
        // notification rather than adding a second one.
        ServiceCompat.startForeground(this, 1, card(),
            if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0)
        connect()
        tick()
    }

    override fun onStartCommand(i: Intent?, f: Int, id: Int): Int {
        when (i?.action) {
            // A PAUSE intent without an order extra does nothing and keeps the service sticky.
            PAUSE -> pause(i?.getStringExtra("order") ?: return START_STICKY)
            STOP -> { stopSelf(); return START_NOT_STICKY }
        }
        return START_STICKY
    }

    // reabre o stream 3s depois de cair, enquanto o serviço estiver vivo
    private fun connect() {
        // Without a token the service stops itself instead of retrying.
        if (dead || Api.token == null) return stopSelf()
        sse?.cancel()
        // The first callback hops each event to the main thread. The second reschedules connect()
        // unless the service is dead.
        sse = Api.stream({ e -> ui.post { event(e) } }) { if (!dead) ui.postDelayed({ connect() }, 3000) }
    }

    private fun event(e: JSONObject) {
        // order, hello and mural events all lead to a full reload. notif events marked soft raise
        // no notification.
        when (e.optString("t")) {
            "order", "hello", "mural" -> load()
            "live" -> CaptureService.live?.signal(e)
            "notif" -> if (!e.optBoolean("soft")) alert(e)
        }
    }

    private fun load() {
        Api.run {
            // Converts the JSON array into a list of objects so it can be filtered.
            val all = Api.list("/trabalhos").let { a -> List(a.length()) { a.getJSONObject(it) } }
            val fresh = all.filter { it.getString("status") == "em_andamento" }
            // A reload that lands after the shift ended draws nothing.
            ui.post {
                if (dead) return@post
                jobs = fresh
                loadedAt = System.currentTimeMillis()
                draw()
                // o pedido capturado saiu de andamento: a captura para
                if (CaptureService.order != null && fresh.none { it.getString("id") == CaptureService.order })
                    CaptureService.stop(this)
            }
        }
    }

    // pulso a cada 45s para cada trabalho em andamento, depois recarrega a lista
    private fun tick() {
        if (dead) return
        // Sends the pulse for the jobs list as it stands when the timer fires. tick() re-arms
        // itself, and onDestroy ends the chain by clearing all callbacks.
        ui.postDelayed({ jobs.forEach { j -> Api.run { Api.post("/pedidos/${j.getString("id")}/pulso") } }; load(); tick() }, 45_000)
    }

    /**
     * Uses href's hash as the request code, so each destination keeps its own PendingIntent.
     * FLAG_UPDATE_CURRENT refreshes the extras when the same href is reused.
     */
    private fun openIntent(href: String) = PendingIntent.getActivity(this, href.hashCode(),
        Intent(this, MainActivity::class.java).putExtra("href", href).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * The request code combines action and order, so Pausar and Responder for the same order do
     * not overwrite each other.
     */
    private fun action(act: String, order: String, label: String, remoteInput: Boolean = false) =
        Notification.Action.Builder(null, label, PendingIntent.getBroadcast(this, (act + order).hashCode(),
            Intent(this, ActionReceiver::class.java).setAction(act).putExtra("order", order),
            (if (remoteInput && Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE
                else PendingIntent.FLAG_IMMUTABLE) or PendingIntent.FLAG_UPDATE_CURRENT))

    // aviso do servidor vira notificação, com ações conforme o tipo
    private fun alert(e: JSONObject) {
        val href = e.optString("href", "/")
        val kind = e.optString("kind")
        // Takes the order id from the href. For example, /pedidos/ab-12#conversa yields ab-12. If
        // the href has no /pedidos/ segment, order is null and no order actions are added.
        val order = Regex("/pedidos/([\\w-]+)").find(href)?.groupValues?.get(1)
        val loud = e.optInt("urgent") == 1
        // The lock screen shows this generic version in place of the private title and body.
        val mask = Notification.Builder(this, "avisos").setSmallIcon(R.drawable.ic_aviso)
            .setContentTitle("Asgard").setContentText("Você tem um aviso novo.").build()
        val b = Notification.Builder(this, if (loud) "urgente" else "avisos").setSmallIcon(R.drawable.ic_aviso)
            .setContentTitle(e.optString("title")).setContentText(e.optString("body"))
            .setContentIntent(openIntent(href)).setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(mask)
        if (kind == "chat" && order != null)
            b.addAction(action(ActionReceiver.REPLY, order, "Responder", true)
                .addRemoteInput(RemoteInput.Builder("texto").setLabel("Mensagem").build()).build())
        if (kind == "pedido_novo") b.addAction(Notification.Action.Builder(null, "Ver e aceitar", openIntent("/upador")).build())
        // Pausar is offered only when the order is among the jobs currently in progress.
        if (order != null && jobs.any { it.getString("id") == order })
            b.addAction(action(ActionReceiver.PAUSE, order, "Pausar").build())
        // The id comes from kind plus href, so a repeat alert for the same target replaces the
        // earlier one.
        nm.notify((kind + href).hashCode(), b.build())
    }

    private fun card(): Notification {
        val j = jobs.firstOrNull()
        val b = Notification.Builder(this, "turno").setSmallIcon(R.drawable.ic_aviso)
            .setOngoing(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE)
        // With no job, the card only links to the job list. Otherwise it describes
        // jobs.firstOrNull() whatever sel is.
        if (j == null) b.setContentTitle("Em turno").setContentText("Esperando pedido.")
            .setContentIntent(openIntent("/upador"))
        else b.setContentTitle("${j.getString("game")} #${j.getInt("number")}")
            .setContentText("${brl(earned(j))} no taxímetro").setUsesChronometer(true)
            .setWhen(System.currentTimeMillis() - worked(j))
            .setContentIntent(openIntent("/pedidos/${j.getString("id")}"))
            .addAction(action(ActionReceiver.PAUSE, j.getString("id"), "Pausar").build())
        // Request code 9 is fixed, so there is one shared stop intent. Tapping it delivers STOP to
        // onStartCommand.
        b.addAction(Notification.Action.Builder(null, "Encerrar turno",
            PendingIntent.getService(this, 9, Intent(this, ShiftService::class.java).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE)).build())
        return b.build()
    }

    /**
     * Earnings are in cents. brl divides by 100, so 12345 is formatted as 123,45 in Brazilian
     * reais.
     */
    private fun earned(j: JSONObject) = j.getJSONObject("meter").optInt("earned")
    private fun worked(j: JSONObject) = j.getJSONObject("meter").optLong("worked") + (System.currentTimeMillis() - loadedAt)

    private fun brl(c: Int) = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(c / 100.0)

    private fun pause(order: String) { Api.run { Api.post("/pedidos/$order/pausar", JSONObject().put("reason", "Pausa do upador")); load() } }

    // ---- balão flutuante ----
    private fun draw() {
        nm.notify(1, card())
        ui.removeCallbacks(clock)
        // The clock is cancelled before any early return, so at most one one-second loop runs. The
        // overlay needs both jobs and the overlay permission.
        if (jobs.isEmpty() || !Settings.canDrawOverlays(this)) { hide(); return }
        if (bubble == null) show()
        clock.run()
    }

    private val clock = object : Runnable {
        // Re-posts itself every second until dead. draw() removes it before starting it again.
        override fun run() { if (dead) return; refresh(); ui.postDelayed(this, 1000) }
    }

    private fun hide() {
        bubble?.let(wm::removeView); bubble = null
        panel?.let(wm::removeView); panel = null
    }

    private fun params(w: Int, h: Int) = WindowManager.LayoutParams(w, h,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT).apply { gravity = Gravity.TOP or Gravity.START; x = 16; y = 260 }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun round(color: String, r: Int) = GradientDrawable().apply {
        // Accepts #AARRGGBB strings, so the E6 and F2 prefixes make the backgrounds partly
        // transparent.
        setColor(Color.parseColor(color)); cornerRadius = dp(r).toFloat()
        setStroke(dp(2), Color.parseColor("#8B5CF6")) }

    private fun show() {
        val txt = TextView(this).apply { text = "UP"; textSize = 15f; setTextColor(Color.WHITE)
            gravity = Gravity.CENTER; background = round("#E60D0D14", 30)
            contentDescription = "Controles da Asgard"; setTypeface(typeface, Typeface.BOLD) }
        val p = params(dp(58), dp(58))
        var dx = 0f; var dy = 0f; var sx = 0; var sy = 0; var drag = false
        txt.setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> { dx = e.rawX; dy = e.rawY; sx = p.x; sy = p.y; drag = false }
                MotionEvent.ACTION_MOVE -> {
                    val mx = e.rawX - dx; val my = e.rawY - dy
                    // The drag threshold is the sum of both offsets. At density 1, moving 5 px
                    // across and 4 px down gives 9 > 8, which counts as a drag, and a tap that
                    // moves less opens the panel.
                    if (Math.abs(mx) + Math.abs(my) > dp(8)) drag = true
                    if (drag) { p.x = sx + mx.toInt(); p.y = sy + my.toInt(); wm.updateViewLayout(txt, p) }
                }
                MotionEvent.ACTION_UP -> if (!drag) toggle(p)
            }
            // The listener consumes every touch, so the view gets no separate click handling.
            true
        }
        wm.addView(txt, p); bubble = txt
    }

    // abre ou fecha o painel de ações do pedido selecionado, logo abaixo do balão
    private fun toggle(at: WindowManager.LayoutParams) {
        // A second tap on the bubble closes an open panel.
        panel?.let { wm.removeView(it); panel = null; return }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; background = round("#F20D0D14", 20); setPadding(dp(14), dp(12), dp(14), dp(12)) }
        head = TextView(this).apply { setTextColor(Color.WHITE); textSize = 15f
            // Tapping the header cycles the selected job. With three jobs, sel goes 0, 1, 2 and
            // back to 0.
            setOnClickListener { if (jobs.size > 1) { sel = (sel + 1) % jobs.size; refresh() } } }
        box.addView(head)
        // Reads sel when a button is pressed, so every action targets the job currently shown.
        fun cur() = jobs.getOrNull(sel)?.getString("id")
        fun row(vararg b: Pair<String, () -> Unit>) {
            val r = LinearLayout(this)
            b.forEach { (label, act) -> r.addView(Button(this).apply { text = label; textSize = 12f
                isAllCaps = false; minHeight = dp(48); setOnClickListener { act() } },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }
            box.addView(r)
        }
        row("Print" to { cur()?.let { CaptureService.shot(this, it) } },
            "Pausar" to { cur()?.let(::pause); close() })
        row("Atingi a meta" to { cur()?.let { page("/pedidos/$it") } },
            "Conversa" to { cur()?.let { page("/pedidos/$it#conversa") } })
        // The label is fixed when the panel opens and is not updated while the panel stays open.
        row((if (CaptureService.order == null) "Transmitir" else "Parar captura") to {
            if (CaptureService.order != null) CaptureService.stop(this)
            else cur()?.let { startActivity(Intent(this, CaptureActivity::class.java)
                .putExtra("order", it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            close() },
            "Esconder imagem" to { CaptureService.blackout = !CaptureService.blackout })
        val p = params(dp(250), WindowManager.LayoutParams.WRAP_CONTENT)
        // The panel opens 64 dp below where the bubble was at that moment and does not follow
        // later drags.
        p.x = at.x; p.y = at.y + dp(64)
        wm.addView(box, p); panel = box; refresh()
    }

    private fun close() { panel?.let(wm::removeView); panel = null }

    private fun page(h: String) { close(); startActivity(Intent(this, MainActivity::class.java)
        .putExtra("href", h).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)) }

    private fun refresh() {
        if (sel >= jobs.size) sel = 0
        val j = jobs.getOrNull(sel) ?: return
        if (panel == null) return
        val s = worked(j) / 1000
        // Formats the seconds as h:mm:ss. For example, 3725 s prints as 1:02:05.
        head.text = String.format("%s  #%d\n%s   %d:%02d:%02d", j.optString("client_name"),
            j.getInt("number"), brl(earned(j)), s / 3600, s / 60 % 60, s % 60) +
            (if (CaptureService.recording) "   gravando" else "") + (if (CaptureService.blackout) "\nImagem escondida" else "")
    }

    override fun onBind(i: Intent?): IBinder? = null
    /**
     * dead is set before the callbacks are cleared, so any runnable already posted from another
     * thread returns without drawing.
     */
    override fun onDestroy() { dead = true; ui.removeCallbacksAndMessages(null); sse?.cancel(); hide(); super.onDestroy() }
}
