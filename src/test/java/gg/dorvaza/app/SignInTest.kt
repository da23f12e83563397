/*
 * Robolectric tests of the browser sign-in on MainActivity. Backend.on sets a canned reply for
 * each route, Backend.expect reads back a request the app sent, and Backend.until polls for a
 * screen state. Each test starts with no token, taps the screen's one Button, then checks the
 * screen, the browser intent, Api.token and the permission request.
 */
package gg.dorvaza.app

import android.Manifest
import android.content.Intent
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before fun setUp() = Backend.reset(token = null)

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * single() fails when the screen holds no Button or more than one, so adding a button to the
     * login screen breaks this lookup.
     */
    private fun button(a: MainActivity) = Backend.views(a.window.decorView).filterIsInstance<Button>().single()

    @Test fun opensOnLoginScreen() {
        assertTrue(Backend.texts(start()).containsAll(listOf("Asgard", "Entrar pelo navegador")))
    }

    @Test fun signsInByShortCode() {
        Backend.on("POST /launcher/codigo", """{"device_code":"d1","user_code":"K7Q2"}""")
        Backend.on("POST /launcher/token", """{"token":"t9"}""")
        val a = start()
        button(a).performClick()
        Backend.expect("/launcher/codigo")
        assertTrue(Backend.until { "K7Q2" in Backend.texts(a) })
        val browser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("${BuildConfig.SERVER}/launcher/autorizar?codigo=K7Q2", browser.dataString)
        // The poll body carries only the device_code from the codigo reply (d1). The user code
        // K7Q2 goes only into the browser link.
        assertEquals("""{"device_code":"d1"}""", Backend.expect("/launcher/token").body.readUtf8())
        assertTrue(Backend.until { Backend.url(a) == "${BuildConfig.SERVER}/painel" })
        assertEquals("t9", Api.token)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(a).lastRequestedPermission.requestedPermissions)
        assertEquals("Bolinha na tela", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test fun expiredCodeAndErrorsEndTheWait() {
        Backend.on("POST /launcher/codigo", """{"device_code":"d1","user_code":"K7Q2"}""")
        // A 410 on the poll ends the wait: the expiry text shows, K7Q2 leaves the screen and the
        // button is enabled again.
        Backend.on("POST /launcher/token", "{}", 410)
        val a = start()
        button(a).performClick()
        assertTrue(Backend.until { "O código venceu. Tente de novo." in Backend.texts(a) && button(a).isEnabled })
        assertTrue("K7Q2" !in Backend.texts(a))
        // The retry reuses the codigo reply. The 500 reply's error text is shown as it stands, and
        // Api.token stays null.
        Backend.on("POST /launcher/token", """{"error":"Servidor fora do ar"}""", 500)
        button(a).performClick()
        assertTrue(Backend.until { "Servidor fora do ar" in Backend.texts(a) && button(a).isEnabled })
        assertEquals(null, Api.token)
    }
}
