/*
 * Writes debug lines tagged Adrop, each prefixed by the owner class's simple name.
 */
package app.logging

import android.util.Log

class Logger(private val owner: Class<*>) {
    fun log(message: String) {
        Log.d("Adrop", "${owner.simpleName}: $message")
    }
}
