/*
 * Puts a BannerWebView in the banner, filling it. load registers the banner with the shared
 * analytics visibility watcher before the WebView fetches and renders. destroy undoes both: it
 * stops watching first, then removes and destroys the WebView.
 */
package io.adrop.ads.banner

import ads.banner.webview.BannerVisibilityTracker
import ads.banner.webview.BannerWebView
import ads.di.ServiceContainer
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import java.lang.ref.WeakReference

/**
 * The banner an app puts in its layout: set unitId and listener, then load().
 */
class AdropBanner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    constructor(context: Context, unitId: String) : this(context) {
        this.unitId = unitId
    }

    var unitId: String = ""
    var listener: AdropBannerListener? = null

    /**
     * The WebView holds only a weak reference back to this banner, so it does not keep the banner
     * alive.
     */
    internal val host = BannerWebView(context, attrs, WeakReference(this))

    init {
        addView(host, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun load() {
        ServiceContainer.get().analyticsLazy.value.startWatching(this, BannerVisibilityTracker(this))
        host.initAndLoad()
    }

    fun destroy() {
        ServiceContainer.get().analyticsLazy.value.stopWatching(this)
        removeView(host)
        host.destroy()
    }
}
