/*
 * Writes one error line to the Android log under the tag.
 */
package app.rolla.one.util

import android.util.Log

fun logError(tag: String, message: String) {
    Log.e(tag, message)
}
