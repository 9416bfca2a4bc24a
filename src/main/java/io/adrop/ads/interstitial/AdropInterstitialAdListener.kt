/*
 * Callbacks of an interstitial ad: its load succeeded or failed with a code, its impression and
 * click, and its full-screen view presented, dismissed or failing to show with a code.
 */
package io.adrop.ads.interstitial

import io.adrop.ads.model.AdropErrorCode

interface AdropInterstitialAdListener {
    fun onAdReceived(ad: AdropInterstitialAd)

    fun onAdFailedToReceive(ad: AdropInterstitialAd, errorCode: AdropErrorCode)

    fun onAdImpression(ad: AdropInterstitialAd)

    fun onAdClicked(ad: AdropInterstitialAd)

    fun onAdDidPresentFullScreen(ad: AdropInterstitialAd)

    fun onAdDidDismissFullScreen(ad: AdropInterstitialAd)

    fun onAdFailedToShowFullScreen(ad: AdropInterstitialAd, errorCode: AdropErrorCode)
}
