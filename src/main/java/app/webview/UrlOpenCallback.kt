package app.webview

/** Told by UrlOpenWebViewClient after the ad page opened a URL. */
internal interface UrlOpenCallback {
    /**
     * This is called after the URL is opened, and it returns nothing that could stop the open.
     */
    fun onOpened()
}
