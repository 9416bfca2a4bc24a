/*
 * Keeps one ViewObserver per watched view in a lock-guarded WeakHashMap whose keys are held
 * weakly. Watching a view again reuses its observer and swaps only the listener.
 */
package app.imageloader

import android.view.View
import app.executor.UiThreadExecutor
import java.lang.ref.WeakReference
import java.util.WeakHashMap

class ViewTrackerHolder(val uiThreadExecutor: UiThreadExecutor) {
    val trackedViews = WeakHashMap<View, ViewObserver>()

    val lock = Any()

    /** Checks view's visibility for listener from now on, replacing any listener it had. */
    fun startWatching(view: View, listener: AdVisibilityListener) = synchronized(lock) {
        trackedViews.getOrPut(view) { ViewObserver(WeakReference(view), uiThreadExecutor) }.listener = listener
    }

    fun stopWatching(view: View) = synchronized(lock) {
        // An unknown view is a no-op. A known view is removed from both callbacks, and its
        // listener gets onViewDetached before it is cleared.
        trackedViews.remove(view)?.let { observer ->
            view.viewTreeObserver.removeOnPreDrawListener(observer)
            view.viewTreeObserver.removeOnGlobalLayoutListener(observer)
            observer.listener?.onViewDetached()
            observer.listener = null
        }
    }
}
