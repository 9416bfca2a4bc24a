/*
 * Builds a new ViewTrackerHolder on the container's main executor each time it is invoked.
 */
package ads.di

import app.imageloader.ViewTrackerHolder

internal class AdAnalyticsFactory(private val container: ServiceContainer) : () -> ViewTrackerHolder {
    override fun invoke () = ViewTrackerHolder(container.mainExecutor)
}
