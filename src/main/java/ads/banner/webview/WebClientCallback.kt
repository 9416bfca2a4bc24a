package ads.banner.webview

import ads.di.ServiceContainer
import app.webview.UrlOpenCallback
import model.AdEvent

/** A link opened in the banner counts as a click on its ad. */
internal class WebClientCallback(private val view: BannerWebView) : UrlOpenCallback {
    override fun onOpened() {
        // Whenever an ad is set, every opened link is tracked and posted as a click.
        val ad = view.adData ?: return
        with(ServiceContainer.get()) {
            cache.launch(TrackClickCoroutine(this, ad, view))
        }
        view.postEvent(AdEvent.AD_CLICK, null)
    }
}
