package gg.dorvaza.app

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Transmissão ao vivo da captura de um pedido. Só manda quadro enquanto alguém assiste, e um por
 * vez: com a rede lenta, os quadros que chegam no meio do envio são descartados.
 */
class Live(context: Context, private val order: String, private val fps: Int) {
    @Volatile private var watched = false
    @Volatile private var closed = false
    private val sending = AtomicBoolean(false)

    fun start() { Api.run { Api.post("/pedidos/$order/aovivo", JSONObject().put("fps", fps)) } }

    // Evento "live" do fluxo: alguém abriu ou fechou a tela ao vivo deste pedido.
    fun signal(e: JSONObject) { if (e.optString("order") == order) watched = e.optBoolean("watch") }

    fun frame(b: Bitmap) {
        if (closed || !watched || !sending.compareAndSet(false, true)) return
        val out = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 70, it) }
        val jpeg = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        Api.run {
            try { if (!closed) Api.post("/pedidos/$order/aovivo/quadro", JSONObject().put("jpeg", jpeg)) }
            finally { sending.set(false) }
        }
    }

    fun close() { closed = true; Api.run { Api.post("/pedidos/$order/aovivo/parar") } }
}
