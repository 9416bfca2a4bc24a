/*
 * Wraps an AdView controller built with a reference back to this object. load and destroy forward
 * to it, and each getter reads one field of the controller's current ad, returning an empty string
 * while no ad is present.
 */
package io.adrop.ads.nativeAd

import android.content.Context
import adrop.nativead.AdView

class AdropNativeAd(context: Context, val unitId: String) {
    internal val adController = AdView(context = context, nativeAd = this)
    var listener: AdropNativeAdListener? = null

    fun isLoaded() : Boolean {
        // A null ad, a null id and an empty id all count as not loaded.
        return adController.ad?.adId?.isNotEmpty() == true
    }

    fun isDestroyed() : Boolean {
        return adController.isNativeAdReleased()
    }

    fun getIcon(): String {
        return adController.ad?.icon ?: ""
    }

    fun getCover(): String {
        return adController.ad?.cover ?: ""
    }

    fun getHeadline(): String {
        return adController.ad?.headline ?: ""
    }

    fun getBody(): String {
        return adController.ad?.body ?: ""
    }

    fun getDestinationURL(): String {
        return adController.ad?.destinationUrl ?: ""
    }

    fun getAdvertiserURL(): String {
        return adController.ad?.advertiserUrl ?: ""
    }

    fun getAdvertiser(): String {
        return adController.ad?.advertiser ?: ""
    }

    fun getCallToAction(): String {
        return adController.ad?.callToAction ?: ""
    }

    fun load() {
        adController.load()
    }

    fun destroy() {
        // The listener is dropped first, so it is cleared even if the controller's destroy throws.
        listener = null
        adController.destroy()
    }
}
