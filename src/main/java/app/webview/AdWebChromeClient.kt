/*
 * Logs each console message as source:line message.
 */
package app.webview

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import app.logging.Logger

/** Passes the ad page's console to the library's log. */
class AdWebChromeClient : WebChromeClient() {
    private val logger = Logger(AdWebChromeClient::class.java)

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        logger.log("${consoleMessage.sourceId()}:${consoleMessage.lineNumber()} ${consoleMessage.message()}")
        // Returning true marks the message handled, so WebView does not log it again itself.
        return true
    }
}
