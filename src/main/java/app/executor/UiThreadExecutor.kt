package app.executor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Runs work on the main thread: execute runs at once when already there, post always queues
 * it behind what the main looper holds.
 */
class UiThreadExecutor : Executor {
    internal val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        // On the main thread the command runs before execute returns, ahead of anything already
        // queued.
        if (Looper.myLooper() == Looper.getMainLooper()) command.run() else post(command)
    }

    fun post(command: Runnable) {
        handler.post(command)
    }
}
