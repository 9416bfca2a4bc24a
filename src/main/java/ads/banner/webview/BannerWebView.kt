package ads.banner.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebViewClient
import ads.di.AdCache
import ads.di.ServiceContainer
import ads.graphql.AdData
import app.webview.BaseWebView
import app.webview.UrlOpenWebViewClient
import config.ConfigFetcher
import io.adrop.ads.Adrop
import io.adrop.ads.banner.AdropBanner
import io.adrop.ads.model.AdropErrorCode
import java.lang.ref.WeakReference
import model.AdEvent
import app.ads.render.AdRenderer

/**
 * WebBanner 의 실제 WebContainer 로 구성된 AdView 이다.
 */
internal class BannerWebView(
    context: Context,
    attrs: AttributeSet?,
    private val parentRef: WeakReference<AdropBanner>
) : BaseWebView(context, attrs) {
    companion object {
        fun loadHtml(view: BannerWebView, client: WebViewClient, tag: String) = with(view) {
            settings.javaScriptEnabled = true  // javascript 실행 가능
            setWebViewClient(client)
            // HTML is loaded from a string under a fixed https base URL, so relative links and
            // origin checks resolve against it.
            loadDataWithBaseURL("https://banner.example", tag, "text/html", "UTF-8", "")
        }

        /**
         * 내부 감지된 조건에 따라 델리게이트 콜백 메소드를 호출한다.
         *
         * @param code  이벤트 타입
         * @param view 배너 WebView
         * @param errorCode 에러 코드
         */
        fun notifyListener(code: AdEvent, view: BannerWebView, errorCode: AdropErrorCode?) = with(view) {
            when (code) {
                // Listeners are reached through the weak parent; a collected or cleared banner
                // gets no callback.
                AdEvent.VALID  -> delegate?.let { it.listener?.onAdReceived(it) }
                // An INVALID event with no error code is reported as no fill.
                AdEvent.INVALID -> delegate?.let { it.listener?.onAdFailedToReceive(it, errorCode ?: AdropErrorCode.ERROR_CODE_AD_NO_FILL) }
                AdEvent.AD_CLICK  -> delegate?.let { it.listener?.onAdClicked(it) }
                else -> {}
            }
        }

        fun unitIdOf(view: BannerWebView): String = view.unitId
    }

    private val unitId: String     // 유닛 아이디
        get() = delegate?.unitId ?: ""

    private val delegate: AdropBanner? get() = parentRef.get()

    var adData: AdData? = null      // 광고 응답 데이터
    private val loggedImpressions = HashMap<String, Boolean>()

    override fun createController(): AdRenderer = BannerWebClientHandler(this)

    fun initAndLoad() = with(ServiceContainer.get()) {
        // 계정 초기화가 안된 경우에 대한 에러 처리
        try {
            // Touching config forces its lazy creation; a failure there is treated as the account
            // not being initialised.
            config
        } catch (e: Exception) {
            postEvent(AdEvent.INVALID, AdropErrorCode.ERROR_CODE_INITIALIZE)
            return@with
        }

        // 실행 시도 데이터 남김
        cache.launch(TrackTryCoroutine(this, view = this@BannerWebView))

        // In production an inactive config blocks every unit except ones whose id contains the
        // public test id.
        if (Adrop.isProduction() && !config.enabled && unitId.contains("PUBLIC_TEST_UNIT_ID").not()) {
            postEvent(AdEvent.INVALID, AdropErrorCode.ERROR_CODE_AD_INACTIVE)
        } else if (AdCache.contains(unitId)) {
            // A cached ad is used once: read, then removed, so the next load fetches again.
            adData = AdCache[unitId]
            AdCache.remove(unitId)
            postEvent(AdEvent.VALID, null)
        } else {
            cache.launch(FetchAdCoroutine(this, this@BannerWebView))

            // 광고 요청 시 최신이 아닌 경우.
            // 최신 정보를 다시 불러와서 기록한다.
            if ((System.currentTimeMillis() - config.updatedAt) >= 1800000L) {
                cache.launch(ConfigFetcher(this, config))
            }
        }
    }

    fun cacheAd() = AdCache.put(unitId, adData)

    /**
     * 노출 추적.
     */
    fun trackImpression() {
        val adData = adData
        val id = adData?.id

        // Each ad id is reported at most once per view, however often visibility is checked.
        if (adData != null && id != null && unitId.isNotEmpty() && loggedImpressions[id] != true) {
            loggedImpressions[id] = true
            with(ServiceContainer.get()) {
                cache.launch(TrackImpressionCoroutine(this, id, view = this@BannerWebView))
            }
        }
    }

    override fun destroy() {
        // Cleared first so no later callback reaches the parent during teardown.
        parentRef.clear()
        super.destroy()
    }

    /**
     * 이벤트 결과를 부모뷰에 전달한다.
     *
     * @param code 이벤트 정의값
     */
    fun postEvent(code: AdEvent, errorCode: AdropErrorCode?) {
        // Listener callbacks always run on the main executor, whatever thread posts the event.
        ServiceContainer.get().mainExecutor.execute { notifyListener(code, view = this@BannerWebView, errorCode) }
    }

    /**
     * 광고 정보를 기반으로 WebView 를 구성한다.
     */
    fun renderTemplate(response: String) = with(ServiceContainer.get()) {
        val client = UrlOpenWebViewClient()
        client.callback = WebClientCallback(this@BannerWebView) // WebView 이벤트를 받을 콜백 설정

        val tag = config.run {
            // Every occurrence of the config's macro in its tag HTML is replaced by the ad
            // response.
            tag.replace(macro, response)
        }

        // WebView calls are made through the main executor, since the fetch may finish on another
        // thread.
        mainExecutor.execute { loadHtml(this@BannerWebView, client = client, tag) }
    }
}
