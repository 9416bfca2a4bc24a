package app.webview

import android.app.Activity
import android.graphics.Color
import ads.di.ServiceContainer
import app.ads.ui.InterstitialView
import io.adrop.ads.model.AdropErrorCode
import java.util.WeakHashMap

object AdWebViews {
    /**
     * Keys are held weakly, so an entry can disappear once its txId string is no longer referenced
     * elsewhere.
     */
    internal val webViews = WeakHashMap<String, BaseWebView?>()

    internal fun loadAd(txId: String, webView: BaseWebView, html: String?, runnable: (AdropErrorCode?) -> Unit) {
        // Returns without calling runnable when the hosting activity is finishing.
        if (webView.context is Activity && (webView.context as Activity).isFinishing) {
            return
        }

        if (txId.isEmpty() || html == null) {
            runnable(AdropErrorCode.ERROR_CODE_AD_NO_FILL)
        } else {
            // Any web view already registered under this txId is destroyed; off the main thread
            // this is queued, so it may run after the new view is stored below, which then stays.
            scheduleDestroy(txId)

            webView.settings.apply {
                javaScriptEnabled = true
                mediaPlaybackRequiresUserGesture = false
                domStorageEnabled = true
            }
            webView.webViewClient = TimeoutWebViewClient(runnable)
            webView.webChromeClient = AdWebChromeClient()
            // Clears the background to fully transparent.
            webView.setBackgroundColor(Color.TRANSPARENT)
            webView.loadDataWithBaseURL("https://sdk.example", html, "text/html", "UTF-8", null)
            webViews[txId] = webView
        }
    }

    internal fun scheduleDestroy(txId: String) = webViews[txId].let { view ->
        ServiceContainer.get().mainExecutor.execute {
            destroyWebView(txId, view)
        }
    }

    /** Destroys view, the one registered when it was scheduled; a view stored since stays. */
    private fun destroyWebView(txId: String, view: BaseWebView?) {
        if (webViews[txId] === view) webViews.remove(txId)
        view?.let {
            // InterstitialView subclasses release their own state; other views are destroyed
            // directly.
            if (it is InterstitialView) it.release()
            else it.destroy()
        }
    }
}
