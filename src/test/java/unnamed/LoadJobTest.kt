/*
 * Checks that the load job returns a map from every requested name to its file bytes, with null
 * for a name that has no file.
 */
package unnamed

import java.nio.file.Files
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class LoadJobTest {
    @Test
    fun loadsEachNameAndNullForAMissingFile() {
        val folder = Files.createTempDirectory("load").toFile()
        folder.resolve("x").writeText("ex")
        folder.resolve("y").writeText("why")
        val job = IamTokenSyncCoroutine(listOf("x", "missing", "y"), ResourceLoader(), LoadSettings(folder), 0)
        val result = runBlocking { async(block = job).await() } as Map<*, *>
        // The bytes are turned back into Strings to compare content, because ByteArray equality is
        // by identity.
        assertEquals(mapOf("x" to "ex", "missing" to null, "y" to "why"), result.mapValues { (it.value as ByteArray?)?.let(::String) })
    }
}
