package gg.dorvaza.app

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Before fun setUp() = Backend.reset()

    private fun error(f: () -> Unit) = try { f(); null } catch (e: ApiError) { e }

    @Test fun errorsAndEmptyBodies() {
        Backend.on("POST /a", """{"error":"Pedido fechado"}""", 409)
        Backend.on("POST /b", """{"error":" "}""", 500)
        Backend.on("POST /c", "[1]", 500)
        Backend.on("POST /d", "")
        assertEquals(409 to "Pedido fechado", error { Api.post("/a") }!!.let { it.code to it.message })
        assertEquals("Não foi possível concluir.", error { Api.post("/b") }!!.message)
        assertEquals("Não foi possível concluir.", error { Api.post("/c") }!!.message)
        assertEquals(0, Api.post("/d").length())
        assertEquals("Bearer tok", Backend.expect("/d").getHeader("Authorization"))
        // A 401 clears the saved token.
        Backend.on("GET /eu", """{"error":"Sessão expirada."}""", 401)
        assertEquals(401, error { Api.obj("/eu") }!!.code)
        assertNull(Api.token)
    }

    @Test fun reportsOnlyOurOwnErrors() {
        Api.report(IOException("sem rede"))
        Api.report(ApiError(500, "api"))
        Api.run { throw IllegalStateException("quebrou") }
        val r = JSONObject(Backend.expect("/erros").body.readUtf8())
        assertEquals("android" to "quebrou", r.getString("source") to r.getString("message"))
        assertTrue(r.getString("stack").contains("IllegalStateException"))
        assertNull(Backend.take("/erros", 300))
    }

    @Test fun streamSetsPeerAndDropsJunk() {
        Backend.on("GET /stream", Backend.events("""{"t":"hello","peer":"cliente-7"}""", "oi", """{"t":"order"}"""))
        val got = mutableListOf<String>()
        val end = CountDownLatch(1)
        Api.stream({ got += it.getString("t") + ":" + Api.peer }) { end.countDown() }
        assertTrue(end.await(5, TimeUnit.SECONDS))
        assertEquals(listOf("hello:cliente-7", "order:cliente-7"), got)
        assertNull(Api.peer)
    }
}
