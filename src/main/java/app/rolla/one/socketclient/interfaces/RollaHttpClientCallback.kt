/*
 * RollaHttpClient hands it each response; failed requests are only logged.
 */
package app.rolla.one.socketclient.interfaces

import okhttp3.Response

interface RollaHttpClientCallback {
    fun onSuccess(response: Response)
}
