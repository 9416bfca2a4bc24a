package interstitial

import io.adrop.ads.interstitial.AdropInterstitialAdActivity

/** The page's request to close, which closes the activity. */
internal class CloseListener(private val activity: AdropInterstitialAdActivity) : () -> Unit {
    /**
     * The activity is closed for every close request from the page.
     */
    override fun invoke() = activity.close()
}
