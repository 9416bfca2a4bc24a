package app.executor

/** Hands runnable to the executor when it runs. */
class DispatchCommand(
    private val executor: UiThreadExecutor,
    private val runnable: Runnable,
) : Runnable {
    /**
     * On the main thread the runnable runs at once, and otherwise it is posted.
     */
    override fun run() = executor.execute(runnable)
}
