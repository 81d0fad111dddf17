/*
 * Checks that a workflow body is resolved once and then served from the shared WorkflowCache, and
 * that a failed resolve caches nothing.
 */
package unnamed

import java.io.FileNotFoundException
import java.nio.file.Files
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class WorkflowJobTest {
    private val folder = Files.createTempDirectory("workflows").toFile()
    private val cache = WorkflowCache()

    private fun run(key: String) =
        runBlocking { async(block = IamTokenSyncCoroutine(WorkflowResolver(folder), cache, key, 2)).await() }

    @Test
    fun resolvesOnceAndCachesNothingOnFailure() {
        folder.resolve("build").writeText("steps")
        run("build")
        folder.resolve("build").writeText("changed")
        // The file has changed, but the cached "steps" is kept, as the next assert shows.
        run("build")
        assertEquals("steps", cache.getOrLoad("build") { "not cached" })
        // A missing file makes readText throw FileNotFoundException, which reaches the caller of
        // run.
        assertThrows(FileNotFoundException::class.java) { run("none") }
        assertEquals("not cached", cache.getOrLoad("none") { "not cached" })
    }
}
