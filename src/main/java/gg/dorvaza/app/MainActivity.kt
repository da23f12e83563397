/*
 * Signs the user in with a short code that is confirmed in the browser, then shows the server's
 * web panel in a WebView whose session is the saved token, written as a cookie. Api supplies the
 * server address, the token, storage and a runner for network blocks, and those blocks post every
 * view change back through runOnUiThread. login and open each replace the single root child, so
 * either the sign-in form or the WebView is on screen. The page reaches native code through the
 * AsgardApp bridge, its file choosers go to the system picker, and a playing order video moves to
 * picture-in-picture when the user leaves.
 */
package gg.dorvaza.app

import android.Manifest
import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Rational
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Name of the session cookie that open sets to the token on the server's origin.
         */
        const val COOKIE = "uc_s"
    }

    private lateinit var root: FrameLayout
    /**
     * Null while the sign-in form is shown; the back handler and onNewIntent rely on that.
     */
    private var web: WebView? = null
    /**
     * Set while waiting for the token; clearing it ends the wait loop at its next check.
     */
    private var polling = false
    /**
     * Pending chooser callback from the WebView, kept until the picker returns; it is answered
     * once and then cleared.
     */
    private var files: ValueCallback<Array<Uri>>? = null
    /**
     * A cancelled pick arrives as an empty list and is passed on as an empty array.
     */
    private val pickFile: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) {
        files?.onReceiveValue(it.toTypedArray()); files = null
    }
    private val askNotif: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Api must be ready before Api.token is read a few lines below.
        Api.init(applicationContext)
        root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#07070A")); fitsSystemWindows = true }
        setContentView(root)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back walks the WebView history first; on the first page the task goes to the
            // background instead of finishing.
            override fun handleOnBackPressed() { if (web?.canGoBack() == true) web?.goBack() else moveTaskToBack(true) }
        })
        // With a saved token, sign-in is skipped and an "href" extra picks the first page,
        // defaulting to /painel.
        if (Api.token == null) login() else open(intent?.getStringExtra("href") ?: "/painel")
    }

    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        // Without a token the link is ignored; with one, the panel is built on that path or the
        // current WebView navigates.
        i.getStringExtra("href")?.let { if (Api.token != null) { if (web == null) open(it) else go(it) } }
    }

    /**
     * Only server-relative paths load, so "/pedidos/7" becomes Api.server + "/pedidos/7", while
     * "//other.host/x" or full URLs are dropped.
     */
    private fun go(path: String) { if (path.startsWith("/") && !path.startsWith("//")) web?.loadUrl(Api.server + path) }

    // ── Entrada: código curto, sem senha, sem OAuth nativo ───────────────────

    private fun login() {
        // The removed WebView is destroyed, and clearing web keeps the back handler and new intents
        // from using it.
        root.removeAllViews(); web?.destroy(); web = null
        // Stays empty until the server returns a user code.
        val code = label("", 34f, true)
        val step = label("Entre pelo navegador, com Google ou chave de acesso. Sua senha nunca passa pelo app.", 16f)
        val go = Button(this).apply { text = "Entrar pelo navegador" }
        go.setOnClickListener {
            // Disabled so repeated taps can't start parallel waits; the expiry and error paths
            // enable it again.
            go.isEnabled = false
            Api.run {
                try {
                    // device_code stays in the app for polling, and only user_code is shown and
                    // passed to the browser.
                    val r = Api.post("/launcher/codigo")
                    val dev = r.getString("device_code")
                    runOnUiThread {
                        code.text = r.getString("user_code")
                        step.text = "Confirme este código no navegador."
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${Api.server}/launcher/autorizar?codigo=${r.getString("user_code")}")))
                    }
                    polling = true
                    // At most 290 tries two seconds apart: about 580 seconds of sleep, plus
                    // request time.
                    for (attempt in 0 until 290) {
                        // onDestroy clears polling, so this exit skips all UI updates.
                        if (!polling) return@run
                        Thread.sleep(2000)
                        // 410: o código expirou no servidor, sai da espera
                        val t = try { Api.post("/launcher/token", JSONObject().put("device_code", dev)) } catch (e: ApiError) {
                            // Any other ApiError is rethrown to the outer catch, which shows its
                            // message.
                            if (e.code != 410) throw e; break
                        }
                        // A reply without "token" means the code isn't confirmed yet, so the loop
                        // goes on.
                        if (t.has("token")) {
                            // Saved before open runs, because open writes Api.token into the
                            // cookie.
                            Api.save(t.getString("token")); polling = false
                            runOnUiThread { open("/painel"); permissions() }
                            return@run
                        }
                    }
                    // Reached after all tries are used or on a 410.
                    runOnUiThread { step.text = "O código venceu. Tente de novo."; code.text = ""; go.isEnabled = true }
                } catch (e: Exception) { runOnUiThread { step.text = e.message ?: "Sem conexão."; go.isEnabled = true } }
            }
        }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(64, 64, 64, 64)
            addView(label("Asgard", 34f, true)); addView(step); addView(code); addView(go)
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun label(t: String, size: Float, bold: Boolean = false) = TextView(this).apply {
        text = t; textSize = size; setTextColor(Color.parseColor("#EDEDF3")); gravity = Gravity.CENTER
        setPadding(0, 18, 0, 18)
        if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
    }

    // ── Web: a sessão vira um cookie, igualzinho ao navegador ────────────────

    private fun open(path: String) {
        root.removeAllViews()
        val host = Uri.parse(Api.server).host
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Secure is added only for an https server, so the cookie is still sent to a
            // plain-http server.
            setCookie(Api.server, "$COOKIE=${Api.token}; Path=/; HttpOnly; SameSite=Lax" + if (Api.server.startsWith("https")) "; Secure" else "")
            // Flushed so the cookie is stored before the first page load.
            flush()
        }
        web = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#07070A"))
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            // The suffix lets the page detect the app and its version.
            settings.userAgentString = settings.userAgentString + " AsgardApp/${BuildConfig.VERSION_NAME}"
            addJavascriptInterface(Bridge(), "AsgardApp")

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                    val u = r.url
                    // Same host and either https or the server's own scheme counts as ours; an
                    // http link to that host stays inside only when the server is http.
                    val ours = u.host == host && (u.scheme == "https" || u.scheme == Uri.parse(Api.server).scheme)
                    // Foreign https links open in the external browser, while other foreign
                    // schemes are just blocked; returning true cancels the load.
                    if (!ours && u.scheme == "https") startActivity(Intent(Intent.ACTION_VIEW, u))
                    return !ours
                }

                override fun onPageFinished(v: WebView, url: String) {
                    // Chegou em /entrar: a sessão acabou, volta para a entrada.
                    if (Uri.parse(url).path == "/entrar") { Api.save(null); login() }
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean {
                    // Any earlier chooser is answered with null before the new callback is stored,
                    // so no callback is left unanswered.
                    files?.onReceiveValue(null); files = cb
                    pickFile.launch(p.acceptTypes.firstOrNull { it.isNotBlank() } ?: "image/*"); return true
                }
            }
        }
        root.addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Loaded only after the cookie is set, so the first request already carries the session.
        go(path)
        // Não sobe o serviço às cegas: pergunta quem é antes.
        Api.run { if (Api.obj("/eu").optJSONObject("roles")?.optBoolean("upador") == true) runOnUiThread { ShiftService.start(this) } }
    }

    private fun permissions() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33) askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
        // The dialog appears only while the overlay permission is missing, and it opens this app's
        // settings page directly.
        if (!Settings.canDrawOverlays(this)) AlertDialog.Builder(this)
            .setTitle("Bolinha na tela")
            .setMessage(
                "Para pausar, tirar print e falar com o cliente por cima do jogo, o Android pede a permissão " +
                "\"Sobrepor a outros apps\".\n\n1. Toque em Abrir.\n2. Ache Asgard na lista.\n3. Ligue a chave e volte.\n\n" +
                "A bolinha não lê nada da sua tela e não usa acessibilidade.")
            .setPositiveButton("Abrir") { _, _ ->
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            }
            .setNegativeButton("Agora não", null).show()
    }

    // Ao sair de um pedido com vídeo tocando, o vídeo vai para uma janelinha (PiP).
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Only pages under /pedidos/ qualify; a null URL yields null, which isn't true, so it
        // returns.
        if (web?.url?.let { Uri.parse(it).path }?.startsWith("/pedidos/") != true) return
        // The script is true only when a video.vid element has decoded frames and is not paused;
        // the result arrives as the JSON text "true".
        web?.evaluateJavascript("(()=>{const v=document.querySelector('video.vid');return !!v&&v.videoWidth>0&&!v.paused})()") { tocando ->
            if (tocando == "true" && !isFinishing) try {
                // Any failure to enter picture-in-picture is reported instead of crashing.
                enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
            } catch (e: Exception) { Api.report(e) }
        }
    }

    override fun onPictureInPictureModeChanged(on: Boolean, c: Configuration) {
        super.onPictureInPictureModeChanged(on, c)
        // Marca a página com a classe 'pip' enquanto estiver na janelinha.
        web?.evaluateJavascript("document.documentElement.classList.toggle('pip',$on)", null)
    }

    /**
     * Stopping polling first lets the sign-in loop exit at its next check.
     */
    override fun onDestroy() { polling = false; web?.destroy(); super.onDestroy() }

    // Interface que a página chama como window.AsgardApp.
    inner class Bridge {
        /**
         * WebView calls bridge methods off the main thread, so the activity is started through
         * runOnUiThread.
         */
        @JavascriptInterface fun capturar(order: String, modo: String, gravar: Boolean) {
            // The order must be 6 to 40 word characters or hyphens: "A1-b2c3" passes, while
            // "ab/12" is ignored.
            if (!order.matches(Regex("^[\\w-]{6,40}$"))) return
            runOnUiThread {
                startActivity(Intent(this@MainActivity, CaptureActivity::class.java)
                    .putExtra("order", order).putExtra("mode", modo).putExtra("rec", gravar))
            }
        }
        @JavascriptInterface fun permissoes() { runOnUiThread { permissions() } }
        /**
         * Gives the page the same version string that is added to the user agent.
         */
        @JavascriptInterface fun versao() = BuildConfig.VERSION_NAME
    }
}
