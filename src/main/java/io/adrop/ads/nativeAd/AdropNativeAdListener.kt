/*
 * Callbacks of a native ad: received, failed to receive with a code, or clicked.
 */
package io.adrop.ads.nativeAd

import io.adrop.ads.model.AdropErrorCode

interface AdropNativeAdListener {
    fun onAdReceived(ad: AdropNativeAd)

    fun onAdFailedToReceive(ad: AdropNativeAd, errorCode: AdropErrorCode)

    fun onAdClick(ad: AdropNativeAd)
}
