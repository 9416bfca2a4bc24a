package interstitial

import io.adrop.ads.interstitial.AdropInterstitialAdActivity

/** The page's request to open a URL, reported by the activity. */
internal class ClickListener(private val activity: AdropInterstitialAdActivity) : (String) -> Unit {
    /**
     * The URL is passed to the activity unchanged, including an empty one.
     */
    override fun invoke(url: String) = AdropInterstitialAdActivity.sendOpenUrl(activity, url)
}
