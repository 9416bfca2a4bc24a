package ads.banner.webview

import android.graphics.Rect
import android.view.View
import app.imageloader.AdVisibilityListener
import io.adrop.ads.banner.AdropBanner

/**
 * 배너 노출 측정기(AdVisibilityListener 구현부)
 * WebView 기반 배너(AdropBanner)가 화면에 50% 이상 보이는지 확인한다.
 */
internal class BannerVisibilityTracker(private val banner: AdropBanner) : AdVisibilityListener {

    /**
     * 배너의 화면 노출 비율을 확인하고 50% 이상이면 노출 이벤트(impression)를 전송한다.
     * 뷰가 화면에 보이지 않거나 크기가 0인 경우 가시성을 -1로 처리해 조건을 만족시키지 않는다.
     */
    override fun checkVisibility() {
        // Host view of the banner being measured; trackImpression is sent back to that same host.
        val view = banner.host

        val visibility = when {
            // A hidden view gets -1, so it can never pass the threshold.
            !view.isShown -> -1
            else -> {
                val rect = Rect()
                view.getGlobalVisibleRect(rect)
                // Area in pixels of the on-screen part, e.g. 300x50 visible of 300x100 gives 50.
                val visibleArea = rect.width() * rect.height()
                val viewArea = view.width * view.height
                // Integer percent; a zero-sized view gets -1 instead of dividing by zero.
                if (viewArea != 0) visibleArea * 100 / viewArea else -1
            }
        }

        // Strictly above 50, so exactly half visible does not count.
        if (visibility > 50) {
            banner.host.trackImpression()
        }
    }

    override fun onViewDetached() {}
}
