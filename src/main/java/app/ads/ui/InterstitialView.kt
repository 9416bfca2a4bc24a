package app.ads.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import app.ads.WebViewAdRenderer
import app.ads.render.AdRenderer
import app.webview.BaseWebView
import java.lang.ref.WeakReference

/**
 * The web view of a full-screen ad. Its page asks, through WebViewAdRenderer, to open a URL or to
 * close; the activity showing it listens for those requests.
 */
open class InterstitialView(context: Context, attrs: AttributeSet?) : BaseWebView(context, attrs) {

    internal var _mraidController: WebViewAdRenderer? = null

    var clickRequestListener: ((String) -> Unit)? = null
    var closeRequestListener: (() -> Unit)? = null

    /**
     * The controller is created on the first call and then reused, so every client shares one
     * bridge object.
     */
    override fun createController(): AdRenderer =
        _mraidController ?: WebViewAdRenderer(WeakReference(this)).also { _mraidController = it }

    fun setOnClickRequestedListener(listener: ((String) -> Unit)?) {
        clickRequestListener = listener
    }

    fun setOnCloseRequestedListener(listener: (() -> Unit)?) {
        closeRequestListener = listener
    }

    /**
     * Listeners are cleared and the bridge is removed first, so a page request posted later finds
     * no listener.
     */
    open fun release() {
        clickRequestListener = null
        closeRequestListener = null
        _mraidController?.onRelease()
        (parent as? ViewGroup)?.removeView(this)
        // destroy comes last, after the view has left its parent.
        destroy()
    }
}
