/*
 * Small helpers: SHA-256 as lowercase hex, and opening a URL in an outside app.
 */
package app.imageloader

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.logging.Logger
import java.security.MessageDigest

object AppUtils {
    val log = Logger(AppUtils::class.java)

    /**
     * toByteArray encodes the text as UTF-8. The digest has 32 bytes, so the result is always 64
     * hex characters.
     */
    fun sha256(text: String): String = toHex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))

    /**
     * %02x pads each byte to two digits and treats it as unsigned, so 10 gives "0a" and -1 gives
     * "ff".
     */
    fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /** Opens url outside the app, in whatever the device has for it. */
    fun openUrl(context: Context, url: String) {
        // An empty URL starts nothing.
        if (url.isEmpty()) return
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            log.log("no app opens $url. $e")
        }
    }
}
