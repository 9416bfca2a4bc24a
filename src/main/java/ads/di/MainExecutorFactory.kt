/*
 * A factory function whose each invoke builds a new UiThreadExecutor.
 */
package ads.di

import app.executor.UiThreadExecutor

internal object MainExecutorFactory : () -> UiThreadExecutor {
    override fun invoke() = UiThreadExecutor()
}
