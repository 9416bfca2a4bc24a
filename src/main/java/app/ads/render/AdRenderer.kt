package app.ads.render

import android.webkit.WebViewClient

/** The controller that a BaseWebView creates for each client it is given. */
interface AdRenderer {
    fun onReady()

    fun onRelease()

    fun attachClient(client: WebViewClient)

    /**
     * This is optional and does nothing unless overridden.
     */
    fun onConfigChanged() = Unit
}
