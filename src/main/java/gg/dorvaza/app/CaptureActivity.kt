/*
 * Warns the user about what screen capture will show, with text that depends on the Android
 * version, then starts the system capture consent flow. On consent it starts CaptureService in the
 * foreground with the result code, the consent intent and the order id. Every path, whether
 * accepted, denied, cancelled or dismissed, finishes the activity.
 */
package gg.dorvaza.app

import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Avisa o que a captura vai mostrar, pede a permissão de captura de tela
 * e, se aceita, inicia o serviço de captura.
 */
class CaptureActivity : AppCompatActivity() {

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED.
     */
    private val ask: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            val data = res.data
            // A denied or empty result starts nothing and only closes the screen.
            if (res.resultCode == RESULT_OK && data != null) {
                startForegroundService(
                    Intent(this, CaptureService::class.java)
                        .putExtra("code", res.resultCode)
                        .putExtra("data", data)
                        .putExtra("order", intent.getStringExtra("order")),
                )
            }
            finish()
        }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        Api.init(applicationContext)
        val mp = getSystemService(MediaProjectionManager::class.java)

        // Android 14 (API 34) ou mais permite capturar um único app.
        // Abaixo disso a captura é da tela toda.
        val narrow = Build.VERSION.SDK_INT >= 34
        val why = if (narrow)
            "Na próxima tela, escolha \"Um único app\" e toque no Roblox. Assim o cliente vê só o jogo."
        else
            "Neste Android, a captura mostra a TELA TODA: avisos, conversas e senhas aparecem. " +
                "Ligue o modo Não Perturbe e feche tudo que é pessoal. Use \"Esconder imagem\" na bolinha quando precisar."

        AlertDialog.Builder(this)
            .setTitle(if (narrow) "Mostrar só o Roblox" else "Atenção: tela toda")
            .setMessage("$why\n\nUm aviso fica na barra enquanto estiver ligado.")
            .setPositiveButton(if (narrow) "Continuar" else "Entendi, continuar") { _, _ ->
                ask.launch(
                    if (narrow) mp.createScreenCaptureIntent(MediaProjectionConfig.createConfigForUserChoice())
                    else mp.createScreenCaptureIntent(),
                )
            }
            .setNegativeButton("Cancelar") { _, _ -> finish() }
            // Voltar fecha a tela.
            .setOnCancelListener { finish() }
            .show()
    }
}
