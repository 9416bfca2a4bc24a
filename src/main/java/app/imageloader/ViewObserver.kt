/*
 * Tracks one view through a weak reference and, on each pre-draw and global-layout callback from
 * its ViewTreeObserver, runs the shared VisibilityCheck, which reports visibility to the current
 * listener. Registration happens once in the constructor and is skipped when the view is already
 * gone or its observer is not alive.
 */
package app.imageloader

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import app.executor.DispatchCommand
import app.executor.UiThreadExecutor
import java.lang.ref.WeakReference

// View 가 화면상에 보이는지 체크하기 위해 ViewTreeObserver 를 등록
// 매 200ms 마다 VisibilityCheck 구동
class ViewObserver(
    val trackedViewRef: WeakReference<View>,
    val uiThreadExecutor: UiThreadExecutor,
) : ViewTreeObserver.OnPreDrawListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Reused by each check as the out parameter of getGlobalVisibleRect, so no Rect is allocated
     * per pass.
     */
    val visibleRect = Rect()
    var listener: AdVisibilityListener? = null
    val checkCommand = VisibilityCheck(this)

    init {
        attachListeners()
    }

    override fun onPreDraw(): Boolean {
        uiThreadExecutor.post(DispatchCommand(uiThreadExecutor, checkCommand))
        uiThreadExecutor.execute(checkCommand)
        // Returning true lets the draw pass go ahead.
        return true
    }

    override fun onGlobalLayout() {
        uiThreadExecutor.post(DispatchCommand(uiThreadExecutor, checkCommand))
        uiThreadExecutor.execute(checkCommand)
    }

    fun attachListeners() {
        if (trackedViewRef.get()?.viewTreeObserver?.isAlive == true) {
            val viewTreeObserver = trackedViewRef.get()?.viewTreeObserver
            viewTreeObserver?.addOnPreDrawListener(this)
            viewTreeObserver?.addOnGlobalLayoutListener(this)
        }
    }
}
