package ads.di

import config.ServiceConfig

/**
 * Reads the container's context, so it throws until the app has started the library.
 */
internal class StatsFactory(private val container: ServiceContainer) : () -> ServiceConfig {
    /**
     * Each call builds a new ServiceConfig from the container's context.
     */
    override fun invoke() = ServiceConfig(container.context)
}
