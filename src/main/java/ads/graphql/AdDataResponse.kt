package ads.graphql

import com.apollographql.apollo3.api.Query

/** RequestAd's data: the ad, or null when the server has none for the unit. */
data class AdDataResponse(val ad: AdData?) : Query.Data
