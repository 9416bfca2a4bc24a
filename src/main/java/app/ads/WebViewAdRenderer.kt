package app.ads

import ads.di.ServiceContainer
import android.webkit.JavascriptInterface
import android.webkit.WebViewClient
import app.ads.render.AdRenderer
import app.ads.ui.InterstitialView
import java.lang.ref.WeakReference

/**
 * The controller of a full-screen ad view and the bridge its page calls, as `AdropBridge`:
 * open(url), close(), reward(type, amount) and mute(muted). Each request reaches the view's
 * listener on the main thread.
 */
class WebViewAdRenderer(private val viewRef: WeakReference<InterstitialView>) : AdRenderer {

    /**
     * Once the view has been collected, no bridge is added.
     */
    override fun onReady() {
        viewRef.get()?.addJavascriptInterface(this, BRIDGE)
    }

    override fun onRelease() {
        viewRef.get()?.removeJavascriptInterface(BRIDGE)
    }

    /**
     * Attaching a client also installs the bridge.
     */
    override fun attachClient(client: WebViewClient) = onReady()

    /**
     * WebView calls bridge methods on a background thread, which is why each request is posted to
     * the main thread.
     */
    @JavascriptInterface
    fun open(url: String) = request { it.clickRequestListener?.invoke(url) }

    @JavascriptInterface
    fun close() = request { it.closeRequestListener?.invoke() }

    @JavascriptInterface
    fun reward(type: Int, amount: Int) = request { (it as? RewardedWebView)?.rewardRequestListener?.invoke(type, amount) }

    @JavascriptInterface
    fun mute(muted: Boolean) = request { (it as? RewardedWebView)?.muteRequestListener?.invoke(muted) }

    private fun request(action: (InterstitialView) -> Unit) {
        // If the view has been collected by the time this runs, the request is dropped.
        ServiceContainer.get().mainExecutor.execute { viewRef.get()?.let(action) }
    }

    companion object {
        const val BRIDGE = "AdropBridge"
    }
}
