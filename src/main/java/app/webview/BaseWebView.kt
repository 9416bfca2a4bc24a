/*
 * Abstract transparent WebView that binds a renderer from a subclass to its client. Each
 * setWebViewClient call asks createController for an AdRenderer, keeps it in controller and
 * attaches the client before installing it. Configuration changes are forwarded to that
 * controller.
 */
package app.webview

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient
import app.ads.render.AdRenderer

abstract class BaseWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    init {
        setBackgroundColor(Color.parseColor("#00ffffff"))
    }

    constructor(context: Context) : this(context, null)

    var controller: AdRenderer? = null

    override fun setWebViewClient(client: WebViewClient) {
        // If createController returns null, controller becomes null and nothing is attached, but
        // the client is still installed.
        createController().also { controller = it }?.attachClient(client)
        super.setWebViewClient(client)
    }

    abstract fun createController(): AdRenderer?

    final override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        controller?.onConfigChanged()
    }
}
