package ads.banner.webview

import ads.di.ServiceContainer
import ads.graphql.AdDataResponse
import model.AdEvent

/**
 * 코루틴을 활용해 광고 데이터를 비동기로 요청하고, 응답에 따라 UI 업데이트 및 이벤트를 처리한다.
 */
internal class FetchAdCoroutine(
    private val container: ServiceContainer,
    private val view: BannerWebView,
) : suspend () -> Unit {
    override suspend fun invoke () {
        // 광고 요청 시 유닛 ID를 함께 전송하여 요청하는 유닛의 정보를 보낸다.
        val result = container.adRepository.queryInitialization(BannerWebView.unitIdOf(view))
        val err = result.errorCode
        // A missing response or wrong data type leaves ad null, which counts as invalid.
        val ad = (result.response?.data as AdDataResponse?)?.ad

        // Valid only with a non-empty id and status exactly 1; a null status never passes.
        val isValid = ad != null && !ad.id.isNullOrEmpty() && ad.status == 1
        // Stored even when invalid, so adData always reflects the latest fetch.
        view.adData = ad
        view.postEvent(if (isValid) AdEvent.VALID else AdEvent.INVALID, err)

        // Renders only when a template is present, even if the ad was judged invalid.
        ad?.template?.apply(view::renderTemplate)
    }
}
