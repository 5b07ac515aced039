package app.rolla.one.socketclient

import app.rolla.one.socketclient.interfaces.RollaHttpClientCallback
import app.rolla.one.util.logError

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import java.io.IOException

/**
 * Sends one HTTP request with OkHttp: json as the body when given, else the params as a form body,
 * with the headers added. The callback gets any response the server gives; a request that gets
 * none is logged.
 */
object RollaHttpClient {
    private val client = OkHttpClient()

    fun request(
        method: String,
        url: String,
        headers: Map<String, String>?,
        json: String?,
        params: Map<String, String?>?,
        synchronous: Boolean,
        callback: RollaHttpClientCallback
    ) {
        val form = FormBody.Builder()
        // Null values are left out of the form, not sent as empty fields.
        params?.forEach { (name, value) -> if (value != null) form.add(name, value) }

        val builder = Request.Builder()
            .url(url)
            .method(method, json?.toRequestBody("application/json".toMediaType()) ?: form.build())
        // header replaces any earlier value of the same name.
        headers?.forEach { (name, value) -> builder.header(name, value) }

        val call = client.newCall(builder.build())
        val responseCallback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                logError("RollaHttpClient", "$method $url failed: $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // Any HTTP status lands here, 4xx and 5xx included. The callback owns the response
                // and must close it.
                callback.onSuccess(response)
            }
        }

        // The synchronous path blocks the caller's thread but shares the same callback handling as
        // enqueue.
        if (synchronous) {
            try {
                responseCallback.onResponse(call, call.execute())
            } catch (e: IOException) {
                responseCallback.onFailure(call, e)
            }
        } else {
            call.enqueue(responseCallback)
        }
    }
}
