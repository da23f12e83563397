package gg.dorvaza.app

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PanelTest {
    private val server = BuildConfig.SERVER
    private lateinit var c: ActivityController<MainActivity>
    private val a get() = c.get()
    private val web get() = Backend.views(a.window.decorView).filterIsInstance<WebView>().single()

    @Before fun setUp() {
        Backend.reset()
        c = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("href", "/pedidos/abc123")).setup()
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun opensThePanelWithTheSession() {
        assertEquals("$server/pedidos/abc123", Backend.url(a))
        assertTrue(CookieManager.getInstance().getCookie(server).contains("uc_s=tok"))
        c.newIntent(Intent().putExtra("href", "/painel"))
        assertEquals("$server/painel", Backend.url(a))
        // Back walks the history, then sends the task back instead of closing.
        shadowOf(web).pushEntryToHistory("$server/pedidos/abc123")
        shadowOf(web).pushEntryToHistory("$server/painel")
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        // The page's file chooser gets what the person picked.
        var picked: Array<Uri>? = null
        web.webChromeClient!!.onShowFileChooser(web, ValueCallback { picked = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("", "video/mp4")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        val ask = shadowOf(a).nextStartedActivityForResult
        assertEquals("video/mp4", ask.intent.type)
        val file = Uri.parse("content://fotos/1")
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)
    }

    @Test fun onlyOwnPathsAndLinksStay() {
        c.newIntent(Intent().putExtra("href", "//evil.example/x"))
        assertEquals("$server/pedidos/abc123", Backend.url(a))
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, request("$server/upador")))
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://pagar#Intent;end")))
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://discord.example/convite")))
        assertEquals("https://discord.example/convite", shadowOf(a).nextStartedActivity.dataString)
        // /entrar ends the session; a later href without a token is dropped.
        client.onPageFinished(web, "$server/entrar")
        assertNull(Api.token)
        assertTrue("Entrar pelo navegador" in Backend.texts(a))
        c.newIntent(Intent().putExtra("href", "/painel"))
        assertNull(Backend.url(a))
    }

    @Test fun pageBridgeStartsCapture() {
        val bridge = shadowOf(web).getJavascriptInterface("AsgardApp") as MainActivity.Bridge
        assertEquals("0.3.0", bridge.versao())
        bridge.capturar("../etc", "aovivo", true)
        bridge.capturar("abc123", "aovivo", true)
        Backend.until { shadowOf(a).peekNextStartedActivity() != null }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name, i.component!!.className)
        assertEquals(listOf("abc123", "aovivo", true), listOf(i.getStringExtra("order"), i.getStringExtra("mode"), i.getBooleanExtra("rec", false)))
        assertNull(shadowOf(a).nextStartedActivity)
        bridge.permissoes()
        Backend.until { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Bolinha na tela", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test fun playingVideoGoesToPictureInPicture() {
        c.userLeaving()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("video.vid"))
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertTrue(a.isInPictureInPictureMode)
        a.onPictureInPictureModeChanged(true, Configuration())
        assertEquals("document.documentElement.classList.toggle('pip',true)", shadowOf(web).lastEvaluatedJavascript)
    }
}
