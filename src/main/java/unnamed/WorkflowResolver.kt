/*
 * Resolves workflow bodies from files named by key and memoizes them in WorkflowCache.
 */
package unnamed

import kotlinx.coroutines.sync.Semaphore
import java.io.File

/** Reads workflow bodies from the files in [folder]. */
class WorkflowResolver(private val folder: File) {
    val workflowLock = Semaphore(1)

    fun resolveWorkflowBody(key: String): String = File(folder, key).readText()
}

/** Used only under the resolver's permit, so it needs no lock of its own. */
class WorkflowCache {
    private val bodies = mutableMapOf<String, String>()

    /**
     * getOrPut stores a body only after load returns, so a load that throws leaves the key absent.
     */
    fun getOrLoad(key: String, load: (String) -> String): String = bodies.getOrPut(key) { load(key) }
}
