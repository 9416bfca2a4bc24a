/*
 * Moves navigation out of the web view: each URL load request is opened with the application
 * context from ServiceContainer, the callback is told, and returning true stops the WebView from
 * loading the URL.
 */
package app.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import ads.di.ServiceContainer
import app.imageloader.AppUtils

class UrlOpenWebViewClient() : WebViewClient() {
    internal var callback: UrlOpenCallback? = null

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        url?.let {
            AppUtils.openUrl(ServiceContainer.get().context, it)
        }
        // Runs even when url is null and nothing was opened.
        callback?.onOpened()
        return true
    }

    /**
     * Returning null lets the WebView load every resource itself.
     */
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? = null
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? = null

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
    }
}
