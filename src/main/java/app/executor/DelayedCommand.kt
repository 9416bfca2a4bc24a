package app.executor

/** Once run, schedules runnable on the executor's main thread delayMillis later. */
class DelayedCommand(
    private val executor: UiThreadExecutor,
    private val runnable: Runnable,
    private val delayMillis: Long,
) : Runnable {
    /**
     * Each run posts again, so running it twice schedules the runnable twice.
     */
    override fun run() {
        executor.handler.postDelayed(runnable, delayMillis)
    }
}
