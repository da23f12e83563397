/*
 * Wraps the backend's HTTP API. Each request goes to the server plus /api/v1, carries the saved
 * bearer token when there is one, and passes through read, which parses the JSON and turns any
 * non-2xx status into ApiError. The token is kept in encrypted shared preferences, so init must
 * run before save or any authorized call. Background work runs on a three-thread pool, and
 * unexpected exceptions are posted to /erros. A second client with no read timeout carries the
 * server-sent event stream, whose hello event sets peer.
 */
package gg.dorvaza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Chamadas à API.
 *
 * Uma resposta 401 apaga o token salvo.
 */
object Api {

    /**
     * Trailing slashes are stripped so that joining with "/api/v1" gives exactly one slash.
     */
    val server = BuildConfig.SERVER.trimEnd('/')

    /**
     * Connect is limited to 12 s, each read to 60 s and each write to 120 s.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    // Separado: leitura sem prazo para o fluxo de eventos não morrer
    // o tempo todo.
    private val streamHttp = http.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()

    /**
     * Calling save before init throws, because the property is still unset.
     */
    private lateinit var store: SharedPreferences

    /**
     * Volatile because pool threads, the event stream and the UI all read it; only init and save
     * change it.
     */
    @Volatile
    var token: String? = null
        private set

    // Quem está do outro lado, recebido no "hello" do fluxo de eventos.
    // Só na memória.
    @Volatile
    var peer: String? = null

    fun init(c: Context) {
        // Makes repeated init calls from activities and the receiver cheap and harmless.
        if (::store.isInitialized) return
        val key = MasterKey.Builder(c).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        store = EncryptedSharedPreferences.create(
            c, "sessao", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        token = store.getString("t", null)
    }

    fun save(t: String?) {
        token = t
        // A null token removes the key instead of storing null; apply writes in the background.
        store.edit().also { e -> if (t == null) e.remove("t") else e.putString("t", t) }.apply()
    }

    // Trabalho fora da interface, em três fios.
    private val pool = Executors.newFixedThreadPool(3)

    fun run(f: () -> Unit) { pool.execute {
        // Only Exception is caught, so an Error still escapes on the pool thread.
        try { f() } catch (e: Exception) { report(e) }
    } }

    // Erro nosso vai para o nosso painel.
    fun report(e: Throwable) {
        // Rede caída e erro da API não são bug nosso.
        if (e is IOException || e is ApiError) return
        // The report runs on the pool, and any failure while sending it is swallowed, so reporting
        // never reports itself.
        pool.execute { try {
            post("/erros", JSONObject()
                .put("source", "android")
                .put("message", (e.message ?: e::class.java.simpleName).take(280))
                .put("stack", e.stackTraceToString().take(2500))
                .put("path", "app"))
        } catch (_: Exception) {} }
    }

    private fun auth(b: Request.Builder): Request.Builder {
        token?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    private fun read(r: Response): Any {
        val s = r.body?.string().orEmpty()
        // A blank body becomes an empty object; otherwise the tokener may return an object, an
        // array or a bare value.
        val j = if (s.isBlank()) JSONObject() else JSONTokener(s).nextValue()
        // The token is cleared before the error is thrown, so the following requests go out with
        // no Authorization header.
        if (r.code == 401 && token != null) save(null)
        if (!r.isSuccessful) {
            // Uses the body's error field when it is a non-blank string; arrays, bare values or a
            // missing field fall back to the generic text.
            val msg = (j as? JSONObject)?.optString("error")?.ifBlank { null }
                ?: "Não foi possível concluir."
            throw ApiError(r.code, msg)
        }
        return j
    }

    fun get(p: String): Any = http.newCall(auth(Request.Builder().url("$server/api/v1$p")).build())
        .execute().use { read(it) }

    /**
     * Both casts throw ClassCastException if the endpoint returns the other JSON shape.
     */
    fun obj(p: String): JSONObject = get(p) as JSONObject
    fun list(p: String): JSONArray = get(p) as JSONArray

    fun post(p: String, b: JSONObject = JSONObject()): JSONObject =
        http.newCall(
            auth(Request.Builder().url("$server/api/v1$p")
                .post(b.toString().toRequestBody(JSON))).build()
        ).execute().use { (read(it) as? JSONObject) ?: JSONObject() }

    /** Envio de prova. A resposta dá o id. */
    fun proof(order: String, bytes: ByteArray, mime: String, kind: String, note: String): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("kind", kind)
            .addFormDataPart("note", note)
            .addFormDataPart("file", "arquivo", bytes.toRequestBody(mime.toMediaType()))
            .build()
        return http.newCall(
            auth(Request.Builder().url("$server/api/v1/pedidos/$order/provas").post(body)).build()
        ).execute().use { read(it) as JSONObject }.getString("id")
    }

    // --- Prova em vídeo: envio de um bloco da gravação -----------

    fun sendBlock(order: String, rec: String, seq: Int, f: File) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("rec", rec)
            .addFormDataPart("seq", seq.toString())
            .addFormDataPart("file", "bloco.mp4", f.asRequestBody("video/mp4".toMediaType()))
            .build()
        http.newCall(
            auth(Request.Builder().url("$server/api/v1/pedidos/$order/gravacao/enviar").post(body)).build()
        ).execute().use { read(it) }
    }

    /** Fluxo de eventos do servidor. Ao fechar ou falhar, esquece o outro lado e chama onEnd. */
    fun stream(onEvent: (JSONObject) -> Unit, onEnd: () -> Unit): EventSource =
        EventSources.createFactory(streamHttp).newEventSource(
            auth(Request.Builder().url("$server/api/v1/stream")).build(),
            object : EventSourceListener() {
                override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                    // Data that is not a JSON object is dropped without reaching onEvent.
                    val e = try { JSONObject(data) } catch (_: Exception) { return }
                    // optString yields an empty string when the hello event has no peer field.
                    if (e.optString("t") == "hello") peer = e.optString("peer")
                    onEvent(e)
                }
                override fun onClosed(eventSource: EventSource) { peer = null; onEnd() }
                override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                    // The failed response is closed to free its connection before onEnd runs.
                    peer = null; response?.close(); onEnd()
                }
            },
        )

    private val JSON = "application/json".toMediaType()
}
