package app.imageloader

import android.view.View
import app.executor.DelayedCommand

class VisibilityCheck(
    val owner: ViewObserver,
) : Runnable {

    /**
     * Reports a state on every run, not only on change, so the listener may get repeated onVisible
     * or onInvisible calls.
     */
    override fun run() {
        owner.trackedViewRef.get()?.let { targetView ->
            if (isVisible(targetView)) {
                owner.listener?.onVisible()
            } else {
                owner.listener?.onInvisible()
            }
        }

        // Reschedules itself every 200 ms while the view's tree observer is alive; once the view
        // is gone or detached the loop stops. A pending run is dropped first, so the checks that
        // each layout or draw pass starts keep a single loop.
        if (owner.trackedViewRef.get()?.viewTreeObserver?.isAlive == true) {
            owner.uiThreadExecutor.handler.removeCallbacks(this)
            owner.uiThreadExecutor.post(DelayedCommand(owner.uiThreadExecutor, this, 200L))
        }
    }

    /**
     * A view with zero width or height counts as hidden even when shown; visibleRect is reused to
     * avoid allocating per check.
     */
    private fun isVisible(view: View): Boolean {
        return view.isShown &&
                view.width != 0 &&
                view.height != 0 &&
                view.getGlobalVisibleRect(owner.visibleRect)
    }
}
