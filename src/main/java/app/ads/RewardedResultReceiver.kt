/*
 * Receives results from the full-screen rewarded activity and turns them into tracking tasks and
 * listener callbacks for the parent AdropRewardedAd. launchActivity puts this receiver in the
 * intent, along with the ad's web data, unit id and txId, and the activity sends results back with
 * code 1001 and an action code in the bundle. Impression and click actions need adData with a
 * txId; they launch ImpressionTask or ClickTask on the container cache and then post an event.
 * postEvent hands each event to the main executor, where dispatchAdEvent looks up the parent ad
 * through its weak reference, so events are dropped once that ad has been collected.
 */
package app.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import ads.di.ServiceContainer
import ads.graphql.AdData
import model.AdEvent
import app.imageloader.AppUtils
import app.webview.AdWebViews
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.rewardedAd.AdropRewardedAd
import io.adrop.ads.rewardedAd.AdropRewardedAdActivity
import java.lang.ref.WeakReference

/**
 * The context and the parent ad are held weakly because this receiver travels inside the activity
 * intent; the main-looper Handler makes onReceiveResult run on the main thread.
 */
internal class RewardedResultReceiver(
    internal val contextRef: WeakReference<Context>,
    internal val unitId: String,
    internal val parentRef: WeakReference<AdropRewardedAd>
) : ResultReceiver(Handler(Looper.getMainLooper())) {

    /**
     * Must be set before launchActivity: its webData and txId go into the intent, and while txId
     * is null, impression and click results are ignored.
     */
    var adData: AdData? = null
    var rewardListener: ((Int, Int) -> Unit)? = null

    internal var isLoading = false
    internal var isShown = false
    /**
     * When true, a click still opens the URL, but ClickTask and AD_CLICK are skipped.
     */
    internal var clickHandled = false

    private val ad get() = parentRef.get()
    private val listener get() = ad?.rewardedAdListener

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        // Results with any other code are dropped without a callback.
        if (resultCode != 1001) {
            return
        }
        when (resultData?.getInt("adrop_rewarded_action")) {
            // impression
            3000 -> {
                val txId = adData?.txId
                if (txId != null) {
                    val container = ServiceContainer.get()
                    container.cache.launch(ImpressionTask(container, this, txId))
                    postEvent(AdEvent.AD_IMPR)
                }
            }
            // reward earned
            3005 -> {
                // resultData cannot be null here, because the when subject was read from it;
                // missing keys yield 0 through Bundle.getInt.
                rewardListener?.invoke(
                    resultData!!.getInt("adrop_rewarded_earn_type"), resultData.getInt(
                        "adrop_rewarded_earn_amount")
                )
            }
            // click with a landing URL
            3001 -> {
                val openUrl = resultData?.getString("adrop_rewarded_open_url")
                val txId = adData?.txId
                if (txId != null) {
                    // The URL is opened even when clickHandled is already true, but only while the
                    // context is still alive.
                    contextRef.get()?.let { AppUtils.openUrl(it, openUrl ?: "") }
                    if (!clickHandled) {
                        val container = ServiceContainer.get()
                        container.cache.launch(ClickTask(container, this, txId))
                        postEvent(AdEvent.AD_CLICK)
                    }
                }
            }
            3004 -> postEvent(AdEvent.OPEN_INVALID)
            3002 -> postEvent(AdEvent.CLOSE)
            3003 -> postEvent(AdEvent.OPEN)
        }
    }

    /**
     * Listener dispatch is handed to mainExecutor.execute rather than run inline here.
     */
    internal fun postEvent(event: AdEvent, errorCode: AdropErrorCode? = null) {
        ServiceContainer.get().mainExecutor.execute {
            dispatchAdEvent(event, this@RewardedResultReceiver, errorCode)
        }
    }

    internal fun launchActivity(activity: Activity) {
        val intent = Intent(activity, AdropRewardedAdActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // ResultReceiver is Parcelable, so the activity gets a handle that routes send calls back
        // to onReceiveResult here.
        intent.putExtra("rewarded_result_receiver", this@RewardedResultReceiver)
        intent.putExtra("rewarded_web_data", adData?.webData)
        intent.putExtra("rewarded_unit_id", unitId)
        intent.putExtra("rewarded_tx_id", adData?.txId)
        activity.startActivity(intent)
    }

    internal companion object {
        /**
         * Each case calls the listener only while the parent ad is reachable; when no errorCode is
         * given, no-fill and invalid fall back to ERROR_CODE_AD_NO_FILL and show failures fall
         * back to ERROR_CODE_INTERNAL.
         */
        fun dispatchAdEvent(
            event: AdEvent, receiver: RewardedResultReceiver, errorCode: AdropErrorCode? = null
        ) = receiver.run {
            when (event) {
                AdEvent.AD_LOAD -> ad?.let { listener?.onAdReceived(it) }
                AdEvent.AD_NO_FILL, AdEvent.INVALID -> ad?.let {
                    listener?.onAdFailedToReceive(it, errorCode ?: AdropErrorCode.ERROR_CODE_AD_NO_FILL)
                }
                AdEvent.AD_IMPR -> ad?.let { listener?.onAdImpression(it) }
                AdEvent.AD_CLICK -> ad?.let { listener?.onAdClicked(it) }
                AdEvent.CLOSE -> ad?.let { listener?.onAdDidDismissFullScreen(it) }
                AdEvent.OPEN -> ad?.let { listener?.onAdDidPresentFullScreen(it) }
                AdEvent.OPEN_FAIL, AdEvent.OPEN_INVALID -> ad?.let {
                    listener?.onAdFailedToShowFullScreen(it, errorCode ?: AdropErrorCode.ERROR_CODE_INTERNAL)
                }
                else -> {}
            }
        }

        /**
         * When the context has been collected, it schedules destruction of the web view registered
         * under the ad's txId and returns false.
         */
        fun checkContextAlive(receiver: RewardedResultReceiver, ad: AdData?): Boolean {
            if (receiver.contextRef.get() == null) {
                AdWebViews.scheduleDestroy(ad?.txId ?: "")
                return false
            }
            return true
        }
    }
}
