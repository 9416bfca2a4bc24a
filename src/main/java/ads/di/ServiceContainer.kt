/*
 * Holds the shared services. Each one is built by its factory on first access under Kotlin's
 * default synchronized lazy and then reused, and get() hands out one process-wide container.
 */
package ads.di

import android.app.Application
import app.api.AdropRepository
import app.imageloader.ViewTrackerHolder
import config.ServiceConfig
import app.executor.UiThreadExecutor
import executor.CacheStore

internal class ServiceContainer {
    companion object {
        @Volatile var instance: ServiceContainer? = null

        /** 공유 인스턴스를 반환하고, 없으면 새로 만든다. */
        fun get(): ServiceContainer = instance ?: synchronized(this) {
            // The second null check inside the lock stops two racing threads from each creating a
            // container.
            instance ?: ServiceContainer().also { instance = it }
        }
    }

    /**
     * Must be assigned before it is first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Application

    private val mainExecutorLazy: Lazy<UiThreadExecutor> = lazy(MainExecutorFactory)
    val mainExecutor: UiThreadExecutor by mainExecutorLazy

    private val cacheLazy: Lazy<CacheStore> = lazy(CacheFactory)
    val cache: CacheStore by cacheLazy

    private val configLazy: Lazy<ServiceConfig> = lazy(StatsFactory(this))
    val config: ServiceConfig by configLazy

    private val adRepositoryLazy: Lazy<AdropRepository> = lazy(ApiServiceFactory)
    val adRepository: AdropRepository by adRepositoryLazy

    /**
     * Public as the Lazy itself, unlike the others, so isInitialized can be checked without
     * building it.
     */
    val analyticsLazy: Lazy<ViewTrackerHolder> = lazy(AdAnalyticsFactory(this))
}
