package ads.banner.webview

import android.webkit.WebViewClient
import app.webview.BaseWebView
import app.webview.UrlOpenWebViewClient
import app.ads.render.AdRenderer

/**
 * BannerWebView 에 부착되는 배너 광고 전용 컨트롤러 구현체.
 */
internal class BannerWebClientHandler(webView: BaseWebView) : AdRenderer {

    override fun onReady () = Unit

    override fun onRelease () = Unit

    /**
     * 배너 전용 WebViewClient가 부착됐을 때 실행되는 콜백.
     * UrlOpenWebViewClient의 URL 감지 처리는 WebClientCallback이 BannerWebView 내부에서 담당한다.
     */
    override fun attachClient(client: WebViewClient) {
        // Only UrlOpenWebViewClient is matched, and even it needs no work here since BannerWebView
        // handles URL callbacks.
        when (client) {
            is UrlOpenWebViewClient -> run { /*WebClientCallback 이 BannerWebView 내부에서 담당*/ }
        }
    }
}
