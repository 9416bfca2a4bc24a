/*
 * Connects an interstitial's activity back to its ad object. show passes this ResultReceiver in
 * the intent, and the activity reports its actions back to it. onReceiveResult then sends
 * impressions and clicks to the server on the cache scope and tells the listener through
 * sendEvent. The context and the public ad are held weakly, so once the ad is collected its
 * callbacks are dropped.
 */
package interstitial

import ads.di.ServiceContainer
import ads.graphql.AdData
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import app.imageloader.AppUtils
import io.adrop.ads.interstitial.AdropInterstitialAd
import io.adrop.ads.interstitial.AdropInterstitialAdActivity
import io.adrop.ads.model.AdropErrorCode
import java.lang.ref.WeakReference
import model.AdEvent

/**
 * Holds an interstitial's state and receives what AdropInterstitialAdActivity reports (result
 * code 1000, action under "Adrop_Interstitial_Action"): 2000 impression, 2001 open URL, 2002
 * close, 2003 open, 2004 failure. The listener is told through sendEvent.
 */
internal class InterstitialAdImpl(
    internal val contextRef: WeakReference<Context?>,
    internal val unitId: String,
    internal val adRef: WeakReference<AdropInterstitialAd>,
) : ResultReceiver(Handler(Looper.getMainLooper())) {

    /**
     * Supplies the txId that events are reported under and the webViewKey that show passes on;
     * without it txId is "" and the key extra is null.
     */
    var adData: AdData? = null
    var isLoading = false
    var isShown = false
    /**
     * Stays false until the server accepts a click. After that, later clicks still open their URL
     * but are neither reported nor passed to the listener.
     */
    private var clickHandled = false

    /**
     * Looked up anew on each call, so it picks up a listener set after loading and gives null once
     * the ad is gone.
     */
    private val listener get() = adRef.get()?.interstitialAdListener

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        // Results sent with any other code are ignored.
        if (resultCode != 1000) return
        val txId = adData?.txId ?: ""
        val container = ServiceContainer.get()
        // A null bundle gives null and a missing key gives 0, and neither matches a branch.
        when (resultData?.getInt("Adrop_Interstitial_Action")) {
            2000 -> {
                // The listener is told at once and does not wait for the server's answer.
                container.cache.launch { container.adRepository.sendEvent(AdEvent.AD_IMPR, txId, unitId) }
                sendEvent(AdEvent.AD_IMPR, null)
            }
            2001 -> {
                // The URL opens before the click check, so every request opens it; a missing URL
                // becomes "", which openUrl ignores.
                contextRef.get()?.let { AppUtils.openUrl(it, resultData.getString("Adrop_Interstitial_Open_Url") ?: "") }
                if (!clickHandled) {
                    // Set from the background coroutine with the server's answer. A failed report
                    // leaves it false, so the next click is reported again.
                    container.cache.launch { clickHandled = container.adRepository.sendEvent(AdEvent.AD_CLICK, txId, unitId) }
                    sendEvent(AdEvent.AD_CLICK, null)
                }
            }
            2002 -> sendEvent(AdEvent.CLOSE, null)
            2003 -> sendEvent(AdEvent.OPEN, null)
            2004 -> sendEvent(AdEvent.OPEN_INVALID, AdropErrorCode.ERROR_CODE_INTERNAL)
        }
    }

    /** The listener is called on the main thread, whatever thread reports. */
    fun sendEvent(event: AdEvent, errorCode: AdropErrorCode?) {
        // Runs inline when already on the main thread and posts otherwise. In both cases the
        // listener runs on the main thread.
        ServiceContainer.get().mainExecutor.execute {
            // A collected ad drops the event.
            val ad = adRef.get() ?: return@execute
            when (event) {
                AdEvent.AD_LOAD -> listener?.onAdReceived(ad)
                // With no error code given, a failed load is reported as ERROR_CODE_AD_NO_FILL.
                AdEvent.INVALID -> listener?.onAdFailedToReceive(ad, errorCode ?: AdropErrorCode.ERROR_CODE_AD_NO_FILL)
                AdEvent.AD_IMPR -> listener?.onAdImpression(ad)
                AdEvent.AD_CLICK -> listener?.onAdClicked(ad)
                AdEvent.OPEN -> listener?.onAdDidPresentFullScreen(ad)
                AdEvent.CLOSE -> listener?.onAdDidDismissFullScreen(ad)
                // With no error code given, a failed show is reported as ERROR_CODE_INTERNAL.
                AdEvent.OPEN_INVALID -> listener?.onAdFailedToShowFullScreen(ad, errorCode ?: AdropErrorCode.ERROR_CODE_INTERNAL)
                else -> {}
            }
        }
    }

    /** Starts the activity that shows the web view kept under the ad's webViewKey. */
    fun show(activity: Activity) {
        val intent = Intent(activity, AdropInterstitialAdActivity::class.java)
        // Passes this receiver in the intent, so the activity's results come back to
        // onReceiveResult.
        intent.putExtra("interstitial_result_receiver", this)
        intent.putExtra("interstitial_unit_id", unitId)
        // The extra named tx_id carries the webViewKey, not the txId.
        intent.putExtra("interstitial_tx_id", adData?.webViewKey)
        activity.startActivity(intent)
    }
}
