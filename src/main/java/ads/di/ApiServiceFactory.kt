package ads.di

import app.api.AdRepository

/**
 * Each call builds a new AdRepository; ServiceContainer's lazy makes it one per container.
 */
internal object ApiServiceFactory : () -> AdRepository {
    override fun invoke() = AdRepository()
}
