/*
 * Rewarded variant of InterstitialView that renders through a WebViewAdRenderer and holds reward
 * and mute callbacks, both of which release clears before the parent teardown.
 */
package app.ads

import android.content.Context
import android.util.AttributeSet
import app.ads.render.AdRenderer
import app.ads.ui.InterstitialView
import java.lang.ref.WeakReference

class RewardedWebView(context: Context, attrs: AttributeSet?) : InterstitialView(context, attrs) {

    var rewardRequestListener: ((Int, Int) -> Unit)? = null
    var muteRequestListener: ((Boolean) -> Unit)? = null

    init {
        // Set in init so that createController, reached from setWebViewClient, returns this
        // renderer instead of building a second one.
        _mraidController = WebViewAdRenderer(WeakReference(this))
    }

    override fun createController(): AdRenderer = _mraidController ?: WebViewAdRenderer(WeakReference(this))

    fun setOnRewardRequestedListener(listener: ((Int, Int) -> Unit)?) {
        rewardRequestListener = listener
    }

    fun setOnMuteRequestedListener(listener: ((Boolean) -> Unit)?) {
        muteRequestListener = listener
    }

    override fun release() {
        rewardRequestListener = null
        muteRequestListener = null
        super.release()
    }
}
