/*
 * Reports one load outcome through its callback: null once the page finishes, or
 * ERROR_CODE_NETWORK if a 5-second timer posted at page start fires first. resultSent makes sure
 * that whichever comes first wins and the other becomes a no-op.
 */
package app.webview

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import ads.di.ServiceContainer
import app.executor.DelayedCommand
import io.adrop.ads.model.AdropErrorCode

class TimeoutWebViewClient(
    private val timeoutCallback: (AdropErrorCode?) -> Unit
) : WebViewClient() {

    private var resultSent = false
    private var pageLoaded = false

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // reports a network error unless the page finishes within 5 seconds
        val executor = ServiceContainer.get().mainExecutor
        // Each page start posts a new timer and none is cancelled; a timer firing after
        // onPageFinished returns early.
        executor.post(DelayedCommand(executor, { handleTimeout(this, timeoutCallback) }, 5000L))
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (resultSent) return

        resultSent = true
        pageLoaded = true

        timeoutCallback(null)
    }

    internal companion object {

        fun handleTimeout(
            client: TimeoutWebViewClient,
            callback: (AdropErrorCode?) -> Unit
        ) = client.run {
            if (resultSent || pageLoaded) return@run

            resultSent = true
            callback(AdropErrorCode.ERROR_CODE_NETWORK)
        }
    }
}
