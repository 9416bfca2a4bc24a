/*
 * A factory function whose each invoke builds a new CacheStore.
 */
package ads.di

import executor.CacheStore

internal object CacheFactory : () -> CacheStore {
    override fun invoke() = CacheStore()
}
