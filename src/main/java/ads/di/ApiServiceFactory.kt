package ads.di

import app.api.AdropRepository

/**
 * Each call builds a new AdropRepository; ServiceContainer's lazy makes it one per container.
 */
internal object ApiServiceFactory : () -> AdropRepository {
    override fun invoke() = AdropRepository()
}
