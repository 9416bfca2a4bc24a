package app.imageloader

import android.view.View
import app.executor.UiThreadExecutor
import java.util.WeakHashMap

class ViewTrackerHolder(val uiThreadExecutor: UiThreadExecutor) {
    /**
     * Weak keys let tracked views be collected without being removed here.
     */
    val trackedViews = WeakHashMap<View, ViewObserver>()

    val lock = Any()
}
