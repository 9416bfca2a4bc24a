package ads.graphql

/**
 * One ad as the server answers RequestAd; every field may be missing.
 */
data class AdData(
    val id: String? = null,
    val adId: String? = null,
    val status: Int? = null,
    val html: String? = null,
    val template: String? = null,
    val txId: String? = null,
    val webData: String? = null,
    val webViewKey: String? = null,
    val icon: String? = null,
    val cover: String? = null,
    val headline: String? = null,
    val body: String? = null,
    val advertiser: String? = null,
    val advertiserUrl: String? = null,
    val callToAction: String? = null,
    val destinationUrl: String? = null,
)
