package ads.di

import ads.graphql.AdData
import java.util.concurrent.ConcurrentHashMap

/**
 * Ads fetched ahead of a load, by unit id; a banner takes its unit's ad from here once.
 */
internal object AdCache {
    /**
     * A concurrent map lets units be read and written from any thread.
     */
    private val ads = ConcurrentHashMap<String, AdData>()

    fun contains(unitId: String) = ads.containsKey(unitId)

    operator fun get(unitId: String): AdData? = ads[unitId]

    fun put(unitId: String, ad: AdData?) {
        // A null ad removes the unit's entry, because a ConcurrentHashMap holds no null values.
        if (ad == null) ads.remove(unitId) else ads[unitId] = ad
    }

    fun remove(unitId: String) = ads.remove(unitId)
}
