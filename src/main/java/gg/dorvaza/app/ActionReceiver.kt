/*
 * Handles the notification's action buttons without opening the app. A reply posts the typed text
 * to the order's chat and removes that chat's notification, and a pause posts a pause request for
 * the order. goAsync keeps the broadcast alive while the network call runs on the Api pool.
 */
package gg.dorvaza.app

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * Os botões da notificação. Roda em segundo plano, então escreve direto
 * na API: resposta e pausa não precisam abrir o aplicativo.
 */
class ActionReceiver : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        // The receiver can run before any screen has started, so the session store and token are
        // loaded here; a repeated init returns at once.
        Api.init(c.applicationContext)
        val order = i.getStringExtra("order") ?: return
        val pending = goAsync()

        Api.run {
            try {
                when (i.action) {

                    REPLY -> {
                        val typed = RemoteInput.getResultsFromIntent(i)
                            ?.getCharSequence("texto")?.toString()?.trim() ?: ""
                        // A blank or missing reply sends nothing, but the notification is still
                        // cancelled.
                        if (typed.isNotEmpty())
                            Api.post("/chat/pedido_$order", JSONObject().put("body", typed))
                        // A notificação da conversa sai da barra.
                        c.getSystemService(NotificationManager::class.java)
                            .cancel("chat/pedidos/$order".hashCode())
                    }

                    PAUSE -> Api.post(
                        "/pedidos/$order/pausar",
                        JSONObject().put("reason", "Pausa do upador"),
                    )
                }
            } finally {
                // Runs whether the post succeeds or throws, so the broadcast is always released;
                // the exception itself then goes to Api.report through run.
                pending.finish()
            }
        }
    }

    companion object {
        const val PAUSE = "gg.dorvaza.PAUSAR"
        const val REPLY = "gg.dorvaza.RESPONDER"
    }
}
