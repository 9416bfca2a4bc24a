package executor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The library's background work: each block runs as its own coroutine off the main thread, and a
 * failing one does not cancel the others.
 */
class CacheStore {
    /**
     * Dispatchers.IO allows blocks to wait on network or disk.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun launch(block: suspend () -> Unit): Job = scope.launch { block() }
}
