/*
 * Callbacks of a rewarded ad, the same seven as the interstitial's: load result, impression,
 * click, and full-screen present, dismiss or show failure.
 */
package io.adrop.ads.rewardedAd

import io.adrop.ads.model.AdropErrorCode

interface AdropRewardedAdListener {
    fun onAdReceived(ad: AdropRewardedAd)

    fun onAdFailedToReceive(ad: AdropRewardedAd, errorCode: AdropErrorCode)

    fun onAdImpression(ad: AdropRewardedAd)

    fun onAdClicked(ad: AdropRewardedAd)

    fun onAdDidPresentFullScreen(ad: AdropRewardedAd)

    fun onAdDidDismissFullScreen(ad: AdropRewardedAd)

    fun onAdFailedToShowFullScreen(ad: AdropRewardedAd, errorCode: AdropErrorCode)
}
