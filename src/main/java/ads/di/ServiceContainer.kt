package ads.di

import android.app.Application
import app.api.AdropRepository
import app.imageloader.ViewTrackerHolder
import config.ServiceConfig
import app.executor.UiThreadExecutor
import executor.CacheStore

internal class ServiceContainer {
    companion object {
        @Volatile internal var current: ServiceContainer? = null

        val instance: ServiceContainer get() = get()

        /** AdropRewardedAd reaches the container under this name. */
        val adRepository: ServiceContainer get() = get()

        /** 공유 인스턴스를 반환하고, 없으면 새로 만든다. */
        fun get(): ServiceContainer = current ?: synchronized(this) {
            current ?: ServiceContainer().also { current = it }
        }

        fun getServiceContainer(): ServiceContainer = get()

        @JvmName("sharedInstance")
        fun getInstance(): ServiceContainer = get()
    }

    /**
     * Must be set before anything that needs the Application runs, or access throws.
     */
    lateinit var context: Application
    val application: Application get() = context

    @JvmName("applicationContext")
    fun getApplication(): Application = context

    private val mainExecutorLazy: Lazy<UiThreadExecutor> = lazy(MainExecutorFactory)
    val mainExecutor: UiThreadExecutor by mainExecutorLazy

    /** Listener calls and web view work are handed to the main-thread executor under this name. */
    val apolloClient: UiThreadExecutor get() = mainExecutor

    private val cacheLazy: Lazy<CacheStore> = lazy(CacheFactory)
    val cache: CacheStore by cacheLazy
    val taskRunner: CacheStore get() = cache

    /**
     * Factories taking this may read other members of the container, which are then created lazily
     * in turn.
     */
    private val statsLazy: Lazy<ServiceConfig> = lazy(StatsFactory(this))
    val stats: ServiceConfig by statsLazy

    @JvmName("serviceConfig")
    fun getStats(): ServiceConfig = stats

    private val adRepositoryLazy: Lazy<AdropRepository> = lazy(ApiServiceFactory)
    val adRepository: AdropRepository by adRepositoryLazy

    val analyticsLazy: Lazy<ViewTrackerHolder> = lazy(AdAnalyticsFactory(this))
}
