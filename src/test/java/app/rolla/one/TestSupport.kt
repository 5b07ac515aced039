/*
 * Test helpers shared by the Robolectric tests. eventually polls a condition, Recorder captures
 * NetworkCallback calls through a dynamic proxy, and StandIn drives and reads the StandIn server
 * over its control routes. Call StandIn.mark before a test acts, because received and connections
 * only report entries past the counts it stores.
 */
package app.rolla.one

import app.rolla.one.networking.NetworkCallback

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import java.lang.reflect.Proxy
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/** Polls until check gives something other than null or false, for at most 15 s. */
fun <T> eventually(check: () -> T?): T {
    val deadline = System.currentTimeMillis() + 15000
    while (true) {
        val value = check()
        // Both null and false mean "not yet". A Boolean check therefore returns true, and any
        // other check returns its value, such as a found Call.
        if (value != null && value != false) return value
        // Kotlin's check throws IllegalStateException with "timed out" once 15 s have passed.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(50)
    }
}

/** A NetworkCallback that records each call: the method's name, its argument and its time. */
class Recorder {
    class Call(val name: String, val value: Any?, val millis: Long = System.currentTimeMillis())

    val calls = CopyOnWriteArrayList<Call>()
    /**
     * Each call records only its first argument, or null when there is none. The proxy returns the
     * Boolean from add, which is ignored because every NetworkCallback method returns Unit.
     */
    val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NetworkCallback::class.java)) { _, method, args ->
        calls.add(Call(method.name, args?.firstOrNull()))
    } as NetworkCallback

    /**
     * Byte arrays become lists so that assertEquals compares contents, e.g. listOf(0, -1, 42).
     */
    fun values(name: String) = calls.filter { it.name == name }.map { it.value.let { v -> if (v is ByteArray) v.toList() else v } }
    fun await(name: String) = eventually { calls.firstOrNull { it.name == name } }
}

/** The stand-in stream server's control routes (stubs/server.js), as seen since mark(). */
object StandIn {
    private val client = OkHttpClient()
    /**
     * The server's entry counts at mark(); later reads skip that many entries.
     */
    private var receivedMark = 0
    private var connectionsMark = 0

    private fun get(path: String) =
        client.newCall(Request.Builder().url("https://localhost$path").build()).execute().use { it.body!!.string() }

    private fun post(path: String, json: JSONObject) =
        client.newCall(Request.Builder().url("https://localhost$path").post(json.toString().toRequestBody()).build()).execute().close()

    /**
     * Binary arguments come back as objects with a base64 field and are decoded to byte lists;
     * other values pass through unchanged.
     */
    private fun plain(value: Any?): Any? =
        if (value is JSONObject) Base64.getDecoder().decode(value.getString("base64")).toList() else value

    fun mark() {
        receivedMark = JSONArray(get("/control/received")).length()
        connectionsMark = JSONArray(get("/control/connections")).length()
    }

    fun emit(event: String, vararg args: Any) {
        val json = JSONObject().put("event", event).put("args", JSONArray(args.map {
            if (it is ByteArray) JSONObject().put("base64", Base64.getEncoder().encodeToString(it)) else it
        }))
        post("/control/emit", json)
    }

    fun delayNextHandshake(ms: Int) = post("/control/handshake-delay", JSONObject().put("ms", ms))

    /** The events the clients sent since mark(): name and arguments, binary ones as byte lists. */
    fun received(): List<Pair<String, List<Any?>>> {
        val all = JSONArray(get("/control/received"))
        // Starts at receivedMark, so only events received since mark() are returned, in the
        // server's order.
        return (receivedMark until all.length()).map { i ->
            val entry = all.getJSONObject(i)
            val args = entry.getJSONArray("args")
            entry.getString("event") to (0 until args.length()).map { plain(args.get(it)) }
        }
    }

    /**
     * Arguments of the first such event since mark(), waiting up to 15 s for it.
     */
    fun args(event: String) = eventually { received().firstOrNull { it.first == event }?.second }

    /** The handshakes since mark(). */
    fun connections(): List<JSONObject> {
        val all = JSONArray(get("/control/connections"))
        return (connectionsMark until all.length()).map { all.getJSONObject(it) }
    }

    /** The form fields last posted to path with this uuid. */
    fun form(path: String, uuid: String): JSONObject = eventually {
        // lastOrNull gives null until a matching post exists, which keeps eventually polling.
        val posts = JSONArray(get("/control/posts"))
        (0 until posts.length()).map { posts.getJSONObject(it) }
            .lastOrNull { it.getString("path") == path && it.getJSONObject("fields").getString("uuid") == uuid }
    }.getJSONObject("fields")
}
